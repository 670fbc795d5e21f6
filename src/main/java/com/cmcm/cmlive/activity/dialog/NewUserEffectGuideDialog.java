/*
 * Shows a full-screen, centered guide dialog with a description, an image and two actions, and
 * reports "try" and "close" taps to an optional Callback. createAndShow builds the dialog, turns
 * off the title and outside-touch cancel, then shows it. Showing runs onCreate, which inflates the
 * layout, sizes the window and looks up the views. The setters write into those views, so they
 * only take effect after createAndShow has returned. The dialog never dismisses itself and leaves
 * that to the callback.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class NewUserEffectGuideDialog extends Dialog implements View.OnClickListener {
    private TextView descText;
    private ImageView guideImage;

    /**
     * While this is null, taps do nothing, so without a callback neither button closes the dialog.
     */
    public Callback callback;

    private NewUserEffectGuideDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_effect_guide);

        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.live_choice_dialog_anim);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(R.drawable.transparent_drawable);
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }

        descText = (TextView) findViewById(R.id.tv_desc);
        guideImage = (ImageView) findViewById(R.id.iv_guide);

        View tryButton = findViewById(R.id.tv_try);
        View closeView = findViewById(R.id.iv_close);

        tryButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    public static NewUserEffectGuideDialog createAndShow(Context context) {
        NewUserEffectGuideDialog dialog = new NewUserEffectGuideDialog(context);
        dialog.setCanceledOnTouchOutside(false);

        // This has to come before show, because show triggers onCreate and setContentView, and
        // window features can no longer be requested after that.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_try:
                if (callback != null) {
                    callback.onTry();
                }
                break;
            case R.id.iv_close:
                if (callback != null) {
                    callback.onClose();
                }
                break;
        }
    }

    /**
     * Before onCreate has run, descText is still null and the text is dropped rather than stored
     * for later.
     */
    public final void setDescText(String text) {
        if (descText != null) {
            descText.setText(text);
        }
    }

    /**
     * Has the same precondition as setDescText; the scale type is set again on each call, so the
     * image is always fitted and centered.
     */
    public final void setGuideImage(int resId) {
        if (guideImage != null) {
            guideImage.setImageResource(resId);
            guideImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public interface Callback {
        void onTry();
        void onClose();
    }
}
