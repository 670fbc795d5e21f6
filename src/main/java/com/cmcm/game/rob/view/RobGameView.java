/*
 * Controller that turns taps on the game's root layout into one of four dialogs, chosen by the
 * state its RobGameViewInterface callback reports. It passes the award dialog's confirm back to
 * that callback. Each show path first calls onBeforeDialog. dismissDialogs and release close any
 * dialog that is showing. context must be an Activity, because it is cast to set dialog owners.
 */
package com.cmcm.game.rob.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.game.rob.message.RobGameRobMessage;
import com.cmcm.shorts.R;

public class RobGameView implements View.OnClickListener, RobGameAwardDialog.RobDialogInterface {

private ImageView background;

private AnimationDrawable animation;

private RobGameViewInterface viewCallback;

public Context context;

private RobGameResultDialog resultDialog;

public RobGameAwardDialog awardDialog;

private RobGameGuideDialog guideDialog;

private RobGameGreedDialog greedDialog;

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.robgame_root_layout:
		if (viewCallback != null) {
			// States: -1 opens the guide, 0 the award dialog, 1 the greed dialog with
			// robgame_greed text, and 2 the result dialog with a locally built status "2". Any
			// other value does nothing.
			int state = viewCallback.getState();
			switch (state) {
			case -1:
				showGuide();
				break;
			case 0:
				if (viewCallback != null) {
					viewCallback.onBeforeDialog();
				}
				// The award dialog is rebuilt on every tap. Dismissing the old one runs its
				// onDismiss, which stops its spin.
				if (awardDialog != null) {
					awardDialog.dismiss();
					awardDialog = null;
				}
				awardDialog = RobGameAwardDialog.create(context, this);
				awardDialog.show();
				break;
			case 1:
				showGreed(BloodEyeApplication.getInstance().getString(R.string.robgame_greed));
				break;
			case 2:
				RobGameRobMessage.RobGameResult result = new RobGameRobMessage.RobGameResult();
				result.status = "2";
				showResult(result);
				break;
			}
		}
		break;
	}
}

public final void showGreed(String text) {
	if (viewCallback != null) {
		viewCallback.onBeforeDialog();
	}
	// Greed and guide dialogs are built once and reused. A showing instance is dismissed first so
	// that show() runs again in full, which makes onShow apply the new greed text.
	if (greedDialog == null) {
		greedDialog = RobGameGreedDialog.create(context);
		greedDialog.setOwnerActivity((Activity) context);
	} else {
		if (greedDialog.isShowing()) {
			greedDialog.dismiss();
		}
	}
	// The text must be set before show, because onShow copies it into the view.
	greedDialog.text = text;
	greedDialog.show();
}

public final void showGuide() {
	if (viewCallback != null) {
		viewCallback.onBeforeDialog();
	}
	if (guideDialog == null) {
		guideDialog = RobGameGuideDialog.create(context);
		guideDialog.setOwnerActivity((Activity) context);
	} else {
		if (guideDialog.isShowing()) {
			guideDialog.dismiss();
		}
	}
	guideDialog.show();
}

public final void showResult(RobGameRobMessage.RobGameResult result) {
	if (viewCallback != null) {
		viewCallback.onBeforeDialog();
	}
	// Result dialogs are rebuilt each time, because the result is bound when the dialog is built
	// and read only in onCreate.
	if (resultDialog != null) {
		resultDialog.dismiss();
		resultDialog = null;
	}
	resultDialog = RobGameResultDialog.create(context, result);
	resultDialog.setOwnerActivity((Activity) context);
	resultDialog.show();
}

@Override
public final void onConfirm() {
	if (viewCallback != null) {
		viewCallback.onAwardConfirmed();
	}

}

public final void release() {
	// background must not be null here. Clearing viewCallback makes later root taps do nothing and
	// makes show methods skip onBeforeDialog.
	if (animation != null && animation.isRunning()) {
		animation.stop();
	}
	background.setBackground(null);
	viewCallback = null;

	dismissDialogs();

}

/**
 * Only dismisses; the references are kept, so the guide and greed dialogs can be reused.
 */
public final void dismissDialogs() {

	if (guideDialog != null && guideDialog.isShowing()) {
		guideDialog.dismiss();
	}

	if (awardDialog != null && awardDialog.isShowing()) {
		awardDialog.dismiss();
	}

	if (resultDialog != null && resultDialog.isShowing()) {
		resultDialog.dismiss();
	}
	if (greedDialog != null && greedDialog.isShowing()) {
		greedDialog.dismiss();
	}

}

public interface RobGameViewInterface {

	public int getState();

	public void onBeforeDialog();

	public void onAwardConfirmed();
}
}
