/*
 * Dialog shell that shows a fixed base layout as wide as the screen and cannot be dismissed by
 * touching outside it. After the content is set, onCreate widens the window and calls initViews.
 * initViews applies padding to the outer frame, hooks the cancel icon, gives the inner container a
 * white rounded background with a 3dp corner radius and, when layoutId is non-zero, inflates that
 * layout into the container.
 */
package com.cmcm.user.login.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;
import com.cmcm.view.RoundRectShape;

public class BaseDialog extends Dialog {
	
	protected Context context;
	protected OnClickDialogListener clickListener;
	public interface OnClickDialogListener{}
	
	private FrameLayout dialogLayout;
	private FrameLayout container;
	private ImageView cancelButton;
	
	private int padding;
	private int layoutId;	
	
	protected BaseDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_base_layout);
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Only the width is changed through the window attributes; the height keeps the dialog's
		// default.
		lp.width = DimenUtils.getScreenWidth(context);
		window.setAttributes(lp);
		initViews();
	}

	protected void initViews() {
		dialogLayout = (FrameLayout) findViewById(R.id.dialog_layout);
		dialogLayout.setPadding(padding, padding, padding, padding);
		cancelButton = (ImageView) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(clickListener != null && v == cancelButton) {
				}
			}
		});
		container = (FrameLayout) findViewById(R.id.dialog_container);
		container.setBackgroundDrawable(new ShapeDrawable(new RoundRectShape(0xffffffff,0xffffffff,DimenUtils.dp2px(context, 3.0f))));
		// A layoutId of 0 adds no custom content. Otherwise the layout is inflated without a
		// parent, so the container supplies default layout parameters for it.
		if(layoutId != 0) {
			View customView = LayoutInflater.from(context).inflate(layoutId, null);
			if(customView != null) {
				container.addView(customView);
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
