/*
 * Shows a full-screen, centered prize dialog and routes its invite button and its two closing
 * controls to an optional Callback. createAndShow builds the dialog, requests no title, blocks
 * outside-touch cancel and shows it. Showing runs onCreate, which inflates the layout, makes the
 * window match the parent with a transparent background and binds the views. Callers fill
 * prizeText and toggle the content block only after that, since both views stay null until
 * onCreate.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class PullNewGetPrizeDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout contentLayout;
    /**
     * Public so callers can set the prize wording directly; it is null until the dialog has been
     * shown.
     */
    public TextView prizeText;

    /**
     * Any button needs this to have an effect, because the dialog never dismisses itself.
     */
    public Callback callback;

    private PullNewGetPrizeDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pull_get_prize);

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

        contentLayout = (RelativeLayout) findViewById(R.id.rt_content);
        prizeText = (TextView) findViewById(R.id.tv_prize);
        TextView inviteButton = (TextView) findViewById(R.id.tv_invite);
        ImageView closeButton = (ImageView) findViewById(R.id.iv_close);
        inviteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    public static PullNewGetPrizeDialog createAndShow(Context context) {
        PullNewGetPrizeDialog configRequestDialog = new PullNewGetPrizeDialog(context);
        configRequestDialog.setCanceledOnTouchOutside(false);

        configRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        configRequestDialog.show();

        return configRequestDialog;
    }

    /**
     * Takes a View visibility constant such as View.GONE. contentLayout is read with no guard, so
     * call this only after createAndShow.
     */
    public final void setContentVisibility(int visibility) {
        contentLayout.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_invite:
                if (callback != null) {
                    callback.onInvite();
                }
                break;
            case R.id.iv_close:
            // The close icon and the OK button share one path, so the callback cannot tell which
            // one was tapped.
            case R.id.tv_ok:
                if (callback != null) {
                    callback.onClose();
                }
                break;
        }
    }

    public interface Callback {
        void onInvite();
        void onClose();
    }
}
