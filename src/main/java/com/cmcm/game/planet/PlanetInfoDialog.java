/*
 * Shows a dialog with the planet level, a progress bar and two links that open web pages. onCreate
 * binds the views and registers the dialog as its own show and click listener. onShow applies
 * level, progress and button visibility from the fields, so those fields need values before the
 * dialog appears. Each link formats its URL template with the area language parameters, opens the
 * page and closes the dialog.
 */
package com.cmcm.game.planet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.GlobalEnv;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;

public class PlanetInfoDialog extends Dialog implements DialogInterface.OnShowListener,
														View.OnClickListener
														{
	private TextView levelText;
	private TextView progressNumText;
	private ProgressBar progressBar;
	private ViewGroup progressLayout;
	private TextView seeButton;
	private TextView seeOtherText;
	private String ownerId;
	private String seeUrl;
	private String seeOtherUrl;
	private boolean mHideButtons;
	/**
	 * A value of -1 in level, progress or maxProgress marks that value as unknown and hides the
	 * progress row.
	 */
	private int level;
	private int progress;
	private int maxProgress;

	protected PlanetInfoDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_planet_info);
		setOnShowListener(this);
		ImageView closeButton = (ImageView) findViewById(R.id.info_close);
		progressLayout = (ViewGroup) findViewById(R.id.info_pg_layout);
		levelText = (TextView) findViewById(R.id.info_level);
		progressNumText = (TextView) findViewById(R.id.info_progress_num);
		progressBar = (ProgressBar) findViewById(R.id.info_progress);
		seeButton = (TextView) findViewById(R.id.info_btn_see);
		seeOtherText = (TextView) findViewById(R.id.info_see_other);
		// setFlags replaces all existing paint flags with underline alone, so anti-aliasing is
		// switched back on in the next line.
		seeOtherText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		seeOtherText.getPaint().setAntiAlias(true);
		closeButton.setOnClickListener(this);
		seeButton.setOnClickListener(this);
		seeOtherText.setOnClickListener(this);
	}

	 @Override
	 public void onClick(View v) {
	 switch (v.getId()) {
		 case R.id.info_close:
			 this.dismiss();
		 break;
		 case R.id.info_btn_see:
			 // seeUrl is a format template that takes one argument, the area language parameters.
			 ActivityAct.openPage(this.getContext(), String.format(this.seeUrl, Commons.getAreaLanguageParams()), false);
			 this.dismiss();
		 break;
		 case R.id.info_see_other:
			 // seeOtherUrl takes two arguments, in order: the area language parameters, then the
			 // owner id.
			 ActivityAct.openPage(this.getContext(), String.format(this.seeOtherUrl, Commons.getAreaLanguageParams(), this.ownerId), false);
			 this.dismiss();
	 }

	 }


	@Override
	public void onShow(DialogInterface dialog) {
		if(this.progressLayout != null) {
			// The row appears only when all three values are set and maxProgress is nonzero, which
			// also rules out a zero maximum for the bar. For example, level 2 with 300 of 800
			// shows "LV2" and "300/800".
			if(this.level != -1 && this.progress != -1 && this.maxProgress != -1 && this.maxProgress != 0) {
				this.progressLayout.setVisibility(View.VISIBLE);
				this.progressBar.setMax(this.maxProgress);
				this.progressBar.setProgress(this.progress);
				this.levelText.setText("LV" + this.level);
				this.progressNumText.setText(this.progress + "/" + this.maxProgress);
			} else {
				this.progressLayout.setVisibility(View.GONE);
			}
		}

		if(this.seeButton != null && this.seeOtherText != null) {
			// Both link views are shown or hidden together, driven by mHideButtons alone.
			if(this.mHideButtons) {
				this.seeButton.setVisibility(View.GONE);
				this.seeOtherText.setVisibility(View.GONE);
			} else {
				this.seeButton.setVisibility(View.VISIBLE);
				this.seeOtherText.setVisibility(View.VISIBLE);
			}
		}
	}
}
