/*
 * Shows the outcome of a rob attempt from the RobGameResult given to create. In onCreate, status
 * "1" shows the reward image, a "+count" value, the luck icon and a robgame_result text built from
 * robCount. Any other status shows the no-value image with the robgame_result_no text and hides
 * the rest. Close and OK dismiss the dialog; the underlined link opens RobGameMoreDialog.
 */
package com.cmcm.game.rob.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.game.rob.message.RobGameRobMessage;
import com.cmcm.shorts.R;

public class RobGameResultDialog extends Dialog implements View.OnClickListener {

/**
 * Read only in onCreate, so it must be passed at create time. A null result leaves every view as
 * the layout sets it.
 */
private RobGameRobMessage.RobGameResult result;
private ImageView resultImage;
private TextView resultValue;
private ImageView noValueImage;
private TextView resultContent;
private View luckIcon;

private RobGameResultDialog(Context context, RobGameRobMessage.RobGameResult result) {
	super(context, R.style.christmasResultDialog);
	this.result = result;
}

public static RobGameResultDialog create(Context context, RobGameRobMessage.RobGameResult result) {
	RobGameResultDialog dialog = new RobGameResultDialog(context, result);
	dialog.setCanceledOnTouchOutside(true);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	return dialog;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_robgame_result);

	View btnClose = findViewById(R.id.camera_share_close);
	btnClose.setOnClickListener(this);
	findViewById(R.id.btn_ok).setOnClickListener(this);
	TextView moreTv = (TextView) findViewById(R.id.see_other_tv);
	moreTv.setOnClickListener(this);
	moreTv.getPaint().setFlags(moreTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

	resultImage = (ImageView) findViewById(R.id.result_image);
	resultValue = (TextView) findViewById(R.id.result_value);
	noValueImage = (ImageView) findViewById(R.id.result_novalue_image);
	resultContent = (TextView) findViewById(R.id.result_content);
	luckIcon = findViewById(R.id.luck_icon);
	if (result != null) {
		// status is compared as a string and must not be null when a result is given.
		// RobGameView's locally built status "2" takes the else branch.
		if (result.status.equals("1")) {// 成功
			noValueImage.setVisibility(View.GONE);
			luckIcon.setVisibility(View.VISIBLE);
			resultImage.setVisibility(View.VISIBLE);
			resultValue.setVisibility(View.VISIBLE);
			// For example, robCount 15 shows "+15" and is passed as "15" to the robgame_result
			// format.
			resultValue.setText("+" + result.robCount);
			resultContent.setText(BloodEyeApplication.getInstance().getString(R.string.robgame_result, result.robCount + ""));
		} else {
			noValueImage.setVisibility(View.VISIBLE);
			resultContent.setText(R.string.robgame_result_no);
			resultImage.setVisibility(View.GONE);
			resultValue.setVisibility(View.GONE);
			luckIcon.setVisibility(View.GONE);
		}
	}
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.camera_share_close:
	// Close and OK share the same dismiss.
	case R.id.btn_ok:
		dismiss();
		break;
	case R.id.see_other_tv:
		RobGameMoreDialog dialog = new RobGameMoreDialog();
		// This needs the owner activity, which RobGameView sets before show.
		dialog.show(getOwnerActivity().getFragmentManager(), "more");
		break;
	}
}
}
