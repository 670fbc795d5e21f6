package com.cmcm.prerogative;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

public class PrerogativeBuyDialog extends Dialog implements View.OnClickListener {

    private TextView buyButton;
    private TextView titleView;

    private PrerogativeBuyDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * The dialog is built and shown at once. The title feature is requested before show, because
     * show runs onCreate, which sets the content view.
     */
    public static PrerogativeBuyDialog create(Context context) {
        PrerogativeBuyDialog dialog = new PrerogativeBuyDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prerogative_buy);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        buyButton = (TextView) findViewById(R.id.btnBuy);
        buyButton.setOnClickListener(this);
        // Price and day count are read from the presenter once, when the dialog is created.
        buyButton.setText(getContext().getString(R.string.prerogative_btn_buy,
                PrerogativeTimePresenter.INSTANCE.getFormattedCoc()));

        titleView = (TextView) findViewById(R.id.buyTitle);
        titleView.setText(getContext().getString(R.string.prerogative_title,
                PrerogativeTimePresenter.INSTANCE.getTotalDays()));

        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(R.drawable.transparent_drawable);
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            // Full width, with height wrapped to the content.
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnBuy:
                // Dismissed before the callback runs; the buy event (action 2) is reported only
                // when a callback is set.
                dismiss();
                if (callback != null) {
                    callback.onBuyConfirmed();
                    reportAction(2, "");
                }
                break;
        }
    }

    public Callback callback;

    public interface Callback {
        void onBuyConfirmed();
    }

    @Override
    public void show() {
        super.show();
        reportAction(1, "");
    }

    /**
     * One event per call on the shorts_special_buy tracker: action 1 is shown, 2 is buy confirmed.
     */
    private static void reportAction(int action, String code) {
        new BaseTracerImpl("shorts_special_buy")
                .putInt("action", action).putString("code", code).report();
    }
}
