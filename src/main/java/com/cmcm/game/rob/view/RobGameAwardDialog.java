/*
 * Full-screen dialog for the award step. Tapping its button spins the button about its Y axis and
 * reports the tap to a RobDialogInterface listener. Dismissing the dialog stops the spin and makes
 * the button clickable again. create registers the dialog as its own dismiss listener, so
 * onDismiss runs on every dismissal.
 */
package com.cmcm.game.rob.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.SingleLineTextView;

public class RobGameAwardDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
private ImageView rewardImage;
private SingleLineTextView button;
private RobDialogInterface listener;
private ObjectAnimator animator;

private RobGameAwardDialog(Context context, RobDialogInterface listener) {
	super(context, R.style.christmasResultDialog);
	this.listener = listener;
}

/**
 * Instances come only from this factory. requestWindowFeature has to run before onCreate calls
 * setContentView, which happens when the dialog is first shown.
 */
public static RobGameAwardDialog create(Context context, RobDialogInterface listener) {
	RobGameAwardDialog dialog = new RobGameAwardDialog(context, listener);
	dialog.setCanceledOnTouchOutside(false);
	dialog.setOnDismissListener(dialog);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	return dialog;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.dialog_robgame_reward);
	rewardImage = (ImageView) findViewById(R.id.rewardImage);
	button = (SingleLineTextView) findViewById(R.id.sntch_btn);
	button.setOnClickListener(this);

	Window window = getWindow();
	WindowManager.LayoutParams lp = window.getAttributes();
	// Sizing the window after setContentView makes the layout fill the whole screen instead of
	// wrapping its content.
	lp.width = DimenUtils.getScreenWidth();
	lp.height = DimenUtils.getScreenHeight();
	window.setAttributes(lp);

}

@Override
public void onClick(View v) {
        if (listener != null) {
                // The button stays unclickable until onDismiss, so further taps cannot start
                // another animator or call onConfirm again. With a null listener a tap does
                // nothing.
                button.setClickable(false);
                // With the pivot at half the width, the button spins about its own centre line;
                // for example, a 200 px button pivots at x = 100.
                button.setPivotX((float) (button.getWidth() / 2));
                animator = ObjectAnimator.ofFloat(button, "rotationY", 0, 360);
                animator.setDuration(550);// 设置时间
                // It repeats forever at 550 ms per turn. It stops only through end() in onDismiss.
                animator.setRepeatCount(ValueAnimator.INFINITE);// 设置重复次数
                animator.setRepeatMode(ValueAnimator.RESTART);// 设置重复模式
                animator.start();
                listener.onConfirm();
        }
}

/**
 * Called once per accepted tap, after the spin has started.
 */
public interface RobDialogInterface {
        public void onConfirm();
}

@Override
public void onDismiss(DialogInterface dialog) {
        // end() jumps the endless spin to its final value of 360, which looks the same as 0, so
        // the button is left flat for the next show.
        button.setClickable(true);
        if (animator != null && animator.isRunning()) {
                animator.end();
        }
}
}
