/*
 * Message dialog whose text is put in the text field before show() and copied into the view in
 * onShow, so a reused instance shows new text each time. OK closes the dialog, and an underlined
 * link opens RobGameMoreDialog.
 */
package com.cmcm.game.rob.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class RobGameGreedDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {
private TextView resultContent;
String text;

private RobGameGreedDialog(Context context) {
	super(context, R.style.christmasResultDialog);
}

public static RobGameGreedDialog create(Context context) {
	RobGameGreedDialog dialog = new RobGameGreedDialog(context);
	dialog.setCanceledOnTouchOutside(true);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	return dialog;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_robgame_greed);
	// Registering here still catches the first show, because show() runs onCreate before the show
	// callback is sent.
	setOnShowListener(this);
	resultContent = (TextView) findViewById(R.id.result_content);
	findViewById(R.id.btn_ok).setOnClickListener(this);
	TextView moreTv = (TextView) findViewById(R.id.see_other_tv);
	moreTv.setOnClickListener(this);
	// OR-ing in the underline flag keeps the paint's other flags.
	moreTv.getPaint().setFlags(moreTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_ok:
		dismiss();
		break;
	case R.id.see_other_tv:
		RobGameMoreDialog dialog = new RobGameMoreDialog();
		// getOwnerActivity must be set before this tap, as RobGameView does after create, or this
		// call fails.
		dialog.show(getOwnerActivity().getFragmentManager(), "more");
		break;
	}
}

@Override
public void onShow(DialogInterface dialogInterface) {
	if (resultContent != null) {
		resultContent.setText(text);
	}
}
}
