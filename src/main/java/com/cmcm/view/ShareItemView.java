/*
 * Builds a vertical tile in code: a square icon sized by the size_54 dimension, centred above a
 * white caption placed size_7 below it. The setters change the icon image, the caption text and
 * the caption colour.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class ShareItemView extends LinearLayout {
	private TextView title;
	private ImageView icon;

	public ShareItemView(Context context){
		super(context,null,0);
		setOrientation(VERTICAL);
		icon = new ImageView(getContext());
		icon.setScaleType(ScaleType.FIT_XY);
		android.widget.LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.size_54), getResources().getDimensionPixelSize(R.dimen.size_54) );
		ll.gravity = Gravity.CENTER_HORIZONTAL;
		icon.setLayoutParams(ll);
	    title = new TextView(getContext());
	    ll = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		ll.gravity = Gravity.CENTER_HORIZONTAL;
		ll.topMargin=getResources().getDimensionPixelSize(R.dimen.size_7);
		title.setLayoutParams(ll);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.WHITE);
		// getDimension already returns pixels, so the size is applied with the pixel unit to avoid
		// a second scaling.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_12));
		// Explicit indexes keep the icon first and the title under it in the vertical order.
		addView(icon,0);
		addView(title,1);
	}
	
	
	public void setTitle(int strId) {
		if(title!=null){
			title.setText(strId);
		}
	}

	public void setIcon(int drawableId) {
		if(icon!=null){
			icon.setImageResource(drawableId);
		}
	}
	
	public void setTitleColor(int color) {
		if(icon!=null){
			title.setTextColor(color);
		}
	}
}
