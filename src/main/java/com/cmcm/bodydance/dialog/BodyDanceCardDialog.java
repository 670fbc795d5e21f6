/*
 * Full-screen dialog showing a card image, with a close button and a check button. The check
 * button reports a tracking event, then opens the card's target URL with the user's id, session
 * token and hashed device id appended as query parameters.
 */
package com.cmcm.bodydance.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.common.DimenUtils;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.msg.bean.BodyDanceReportBean;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

public class BodyDanceCardDialog extends Dialog implements View.OnClickListener {
    /**
     * Must be set by the caller before the check button is tapped; onClick reads it without a null
     * check.
     */
    public BodyDanceReportBean reportBean;
    /**
     * The dialog never sets an image here; the caller fills it.
     */
    public ImageView cardImage;
    private View closeView;
    private View checkView;
    private TextView countText;
    public BodyDanceCardDialog(Context context) {
        super(context, R.style.bodyDanceCardStyle);
        // Turns off the window's enter and exit animations; the size set below makes the dialog
        // cover the whole screen.
        getWindow().setWindowAnimations(0);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_body_dance_card);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = DimenUtils.getScreenWidth(getContext());
        lp.height = DimenUtils.getScreenHeight(getContext());
        window.setAttributes(lp);

        cardImage = (ImageView) findViewById(R.id.iv_card);
        closeView = findViewById(R.id.iv_close);
        checkView = findViewById(R.id.tv_check);
        countText = (TextView) findViewById(R.id.tv_count);
        countText.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);

        closeView.setOnClickListener(this);
        checkView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_check:
                // With no target URL the tap does nothing, not even the tracking report.
                if (TextUtils.isEmpty(reportBean.getToUrl())) {
                    return;
                }
                new BaseTracerImpl("shorts_bodydance_toolcard").put("tooltype", reportBean.getCard()).put("action", 1).report();

                // The tracking event is sent before the URL is built, and the query is appended
                // directly to toUrl, starting with ?.
                String url = reportBean.getToUrl()+String.format("?uid=%s&token=%s&deviceid=%s",AccountManager.getInstance().getUid(),
                        SessionManager.getInstance().getToken(), Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
                ActivityAct.openPage(getContext(), url, false);
                break;
        }
    }
}
