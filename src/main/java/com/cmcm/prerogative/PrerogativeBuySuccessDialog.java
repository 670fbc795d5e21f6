package com.cmcm.prerogative;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;

public class PrerogativeBuySuccessDialog extends Dialog {
    private View lightView;
    private View starView;
    private View crownView;
    private ObjectAnimator crownAnimator;

    private PrerogativeBuySuccessDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * The dialog is built and shown at once. The title feature is requested before show, because
     * show runs onCreate, which sets the content view.
     */
    public static PrerogativeBuySuccessDialog create(Context context) {
        PrerogativeBuySuccessDialog dialog = new PrerogativeBuySuccessDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prerogative_buy_success);

        Window window = getWindow();
        if (null != window) {
            window.setWindowAnimations(R.style.prerogative_buy_success_dialog_anim);

            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(R.drawable.transparent_drawable);
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        starView = findViewById(R.id.star);
        lightView = findViewById(R.id.light);
        crownView = findViewById(R.id.crown);

        AnimationDrawable starAnim = (AnimationDrawable) getContext()
                .getResources().getDrawable(R.drawable.prerogative_star_anim);
        starView.setBackground(starAnim);

        // Crown wobble: rotation swings between -10 and 10 degrees, then damps through -8 and 2 to
        // 0. Fractions are of the 800 ms duration, so keyframes fall 40 ms apart.
        PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe(
                View.ROTATION,
                Keyframe.ofFloat(.0f, 0f),
                Keyframe.ofFloat(.05f, -5f),
                Keyframe.ofFloat(.1f, -10f),
                Keyframe.ofFloat(.15f, -5f),
                Keyframe.ofFloat(.2f, 0f),
                Keyframe.ofFloat(.25f, 5f),
                Keyframe.ofFloat(.3f, 10f),
                Keyframe.ofFloat(.35f, 5f),
                Keyframe.ofFloat(.4f, -5f),
                Keyframe.ofFloat(.45f, -10f),
                Keyframe.ofFloat(.5f, -5f),
                Keyframe.ofFloat(.55f, 0f),
                Keyframe.ofFloat(.6f, 5f),
                Keyframe.ofFloat(.65f, 10f),
                Keyframe.ofFloat(.7f, 5f),
                Keyframe.ofFloat(.75f, 0f),
                Keyframe.ofFloat(.8f, -5f),
                Keyframe.ofFloat(.85f, -8f),
                Keyframe.ofFloat(.9f, -5f),
                Keyframe.ofFloat(.95f, 2f),
                Keyframe.ofFloat(1f, 0f)
        );
        crownAnimator = ObjectAnimator.ofPropertyValuesHolder(crownView, holder);
        crownAnimator.setDuration(800);
        // The wobble begins 300 ms after onCreate starts it.
        crownAnimator.setStartDelay(300);

        // One full linear turn every 3000 ms, repeating until dismiss clears it.
        RotateAnimation lightAnim = new RotateAnimation(0, 360,
                Animation.RESTART, 0.5f,
                Animation.RESTART, 0.5f);
        lightAnim.setInterpolator(new LinearInterpolator());
        lightAnim.setDuration(3000);
        lightAnim.setRepeatCount(Animation.INFINITE);
        lightAnim.setRepeatMode(Animation.RESTART);

        // All three animations start together once the views and animators are set up.
        starAnim.start();
        crownAnimator.start();
        lightView.startAnimation(lightAnim);

        dismissTask = new DismissRunnable();
        // Auto-dismiss after 3000 ms; dismiss removes this task, so a manual close leaves nothing
        // pending.
        MainThreadHandler.postDelayed(dismissTask, 3000);
    }

    private DismissRunnable dismissTask;

    final class DismissRunnable implements Runnable {

        @Override
        public final void run() {
            // The dialog may already be closed when the task fires.
            if (isShowing()) {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The light loop, crown animator and pending task are stopped here so nothing runs after
        // close. This relies on onCreate having set the views, which create ensures through show.
        lightView.clearAnimation();
        starView.clearAnimation();
        crownAnimator.cancel();
        MainThreadHandler.removeCallbacks(dismissTask);
    }
}
