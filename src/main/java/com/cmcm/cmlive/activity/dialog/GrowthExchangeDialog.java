/*
 * Shows a centered, untitled dialog whose OK button opens the growth introduction page and then
 * closes the dialog. createAndShow builds and shows it in one call. Showing runs onCreate, so the
 * title and description views are ready for the caller to fill as soon as that call returns.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.user.personal.fragment.MyAttributeFragment;

public class GrowthExchangeDialog extends Dialog implements View.OnClickListener {
    public Context context;
    public TextView titleView;
    public TextView descView;
    public String extraText;
    public int extraCode;
    private TextView okButton;

    private GrowthExchangeDialog(Context context) {
        super(context, R.style.TransparentBgDialog);
        this.context = context;
    }

    /**
     * The no-title feature is requested before show(), because show() runs onCreate and its
     * setContentView, and window features can no longer be requested after that.
     */
    public static GrowthExchangeDialog createAndShow(Context context) {
        GrowthExchangeDialog growthExchangeDialog = new GrowthExchangeDialog(context);
        growthExchangeDialog.setCanceledOnTouchOutside(true);
        growthExchangeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        growthExchangeDialog.show();
        return growthExchangeDialog;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_growth_exchange);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        window.setWindowAnimations(R.style.anchor_dialog_anim);
        window.setAttributes(attributes);
        this.titleView = (TextView) findViewById(R.id.tv_title);
        this.descView = (TextView) findViewById(R.id.tv_desc);
        this.okButton = (TextView) findViewById(R.id.tv_exch_ok);
        this.okButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        // The page opens in the context the dialog was built with, using an empty third argument,
        // and the dialog closes right after.
        ActivityAct.openUrl(this.context, MyAttributeFragment.GROWTH_INTRO_URL, "");
        dismiss();
    }
}
