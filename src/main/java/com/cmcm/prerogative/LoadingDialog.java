package com.cmcm.prerogative;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.login.view.ui.FrameRotateAnimationView;
import com.cmcm.user.login.view.ui.LoginProgressBar;

public class LoadingDialog extends Dialog {
    View rootView;
    FrameRotateAnimationView rotateIconView;
    ImageView iconView;
    LoginProgressBar progressBar;
    TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photostrim_tag_activity_phototrim_loading);
        rootView = findViewById(R.id.dialog_root);
        rotateIconView = (FrameRotateAnimationView) rootView.findViewById(R.id.img_icon1);
        iconView = (ImageView) rootView.findViewById(R.id.img_icon2);
        titleText = (TextView) rootView.findViewById(R.id.tv_under_title);
        progressBar = (LoginProgressBar) rootView.findViewById(R.id.Loading_progress_bar);


        // Returning true consumes every touch on the root, so taps do nothing while loading shows.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        // Only the rotating icon and loading text are shown; the static icon and progress bar stay
        // hidden.
        rotateIconView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        titleText.setText(R.string.photostrim_tag_str_loading);

        // Centered, transparent and filling the whole screen with no offset.
        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(R.drawable.transparent_drawable);
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(lp);
        }
    }

    protected LoadingDialog(Context context) {
        super(context);
    }
}
