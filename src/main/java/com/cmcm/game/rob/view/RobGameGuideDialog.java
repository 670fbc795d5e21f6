/*
 * Guide dialog with a button that closes it and a detail button that opens a web page through
 * ActivityAct.openPage. The page address is picked once, when the class loads, by
 * CommonConflict.hasConflictA. The current country code fills its %s when the button is tapped.
 */
package com.cmcm.game.rob.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cmcm.GlobalEnv;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;

public class RobGameGuideDialog extends Dialog implements View.OnClickListener {

private View gotItButton;

private View rootView;

private TextView contentText;

private View detailButton;

/**
 * The %s is filled with GlobalEnv.getCountryCode() in onClick. Which address is used is fixed for
 * the life of the process.
 */
public static final String GUIDE_URL = CommonConflict.hasConflictA
	? "http://qa.www.app.example/activity/2017/cakeslice/index.html?countrycode=%s"
	: "http://www.app.example/activity/2017/cakeslice/index.html?countrycode=%s";

private RobGameGuideDialog(Context context) {
	super(context, R.style.christmasResultDialog);
}

public static RobGameGuideDialog create(Context context) {
	RobGameGuideDialog dialog = new RobGameGuideDialog(context);
	dialog.setCanceledOnTouchOutside(true);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	return dialog;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.dialog_robgame_guide);

	rootView = findViewById(R.id.dialog_root);
	contentText = (TextView) findViewById(R.id.guide_content);
	gotItButton = findViewById(R.id.guide_got_it);
	detailButton = findViewById(R.id.guide_detail);

	// Both buttons are made visible in code, whatever visibility the layout gives them.
	gotItButton.setVisibility(View.VISIBLE);
	detailButton.setVisibility(View.VISIBLE);

	gotItButton.setOnClickListener(this);
	detailButton.setOnClickListener(this);
}

@Override
public void dismiss() {
	super.dismiss();
}


@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.guide_got_it:
		dismiss();
		break;
	case R.id.guide_detail:
		// This needs an owner activity, which RobGameView sets after create. The guide stays open
		// after the page opens.
		ActivityAct.openPage(getOwnerActivity(),
			String.format(GUIDE_URL, GlobalEnv.getCountryCode()), false);
		break;
	}
}
}
