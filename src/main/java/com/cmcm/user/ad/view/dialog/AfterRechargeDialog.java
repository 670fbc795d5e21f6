/*
 * Shows what an ad watch earned: the coins gained and the chances left today, with the chance
 * count highlighted in yellow. The close icon and the OK text both dismiss it, and touches outside
 * the dialog do not.
 */
package com.cmcm.user.ad.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.ad.presenter.bo.EndAdBO;

public class AfterRechargeDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private EndAdBO endAdInfo = null;

    private TextView coinsText = null;
    private TextView hintText = null;
    private TextView okText = null;
    private ImageView closeButton = null;

    public AfterRechargeDialog(Context context, EndAdBO endAdInfo) {
        super(context, R.style.PhoneEmailDialog);
        this.context = context;
        this.endAdInfo = endAdInfo;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_after_recharge);
        this.setCanceledOnTouchOutside(false);

        final Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Fixed size of 288 by 250 dp, converted to pixels for the window.
        params.width = DimenUtils.dp2px(288);
        params.height = DimenUtils.dp2px(250);
        window.setAttributes(params);

        this.coinsText = (TextView)findViewById(R.id.txt_coins_num);
        // For example, 20 coins display as "+20".
        this.coinsText.setText("+" + this.endAdInfo.coins);

        this.hintText = (TextView)findViewById(R.id.txt_after_recharge_hint);
        String theHint;
        // The plural string is used only above 1, so 0 and 1 use the singular: 1 chance shows "1 "
        // followed by the chance string.
        if (this.endAdInfo.chances > 1) {
            theHint = this.endAdInfo.chances + " " + this.context.getString(R.string.chances);
        } else {
            theHint = this.endAdInfo.chances + " " + this.context.getString(R.string.chance);
        }

        String leftToday = this.context.getString(R.string.left_today);
        // The span covers only theHint, such as "2 " plus the chances string, and leaves the
        // left-today text uncolored. Exclusive bounds keep text inserted at its edges uncolored.
        SpannableString ss = new SpannableString(theHint + " " + leftToday);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FFFFDE00"));
        ss.setSpan(span, 0, theHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.hintText.setText(ss);

        this.closeButton = (ImageView)findViewById(R.id.btn_dialog_close);
        this.closeButton.setOnClickListener(this);

        this.okText = (TextView)findViewById(R.id.txt_ok);
        this.okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_close:
            case R.id.txt_ok:
                // The isShowing guard skips dismiss when the dialog is already hidden.
                if (this.isShowing()) {
                    this.dismiss();
                }
                break;
        }
    }
}
