/*
 * Displays the recharge ad entry. It inflates its layout, looks up the status icon, hint, ad back
 * layout and free-coins text, and puts a coin icon in front of the free-coins text. All three
 * constructors run the same initView after the superclass setup. getAdStatus reports adStatus,
 * which starts at 0, equal to STATUS_IDLE.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class ChargeUnityView extends RelativeLayout {

	/**
	 * The status values count up from 0: idle is 0, ready is 1 and pending is 2.
	 */
	public static int STATUS_IDLE = 0;
	public static int STATUS_READY = STATUS_IDLE + 1;
	public static int STATUS_PENDING = STATUS_READY + 1;

	private ImageView statusIcon = null;
	private TextView hintText = null;
	private TextView freeCoinsText = null;
	private FrameLayout adBackLayout;

	private int adStatus;

	public ChargeUnityView(Context context) {
		super(context);
		initView(context);
	}

	public ChargeUnityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChargeUnityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.layout_recharge_ad, this);

		statusIcon = (ImageView) findViewById(R.id.img_recharge_status);
		hintText = (TextView) findViewById(R.id.txt_recharge_hint);
		adBackLayout = (FrameLayout) findViewById(R.id.ad_back);
		freeCoinsText = (TextView) findViewById(R.id.free_coins_text);
		decorateFreeCoinsText();
	}

	private void decorateFreeCoinsText() {
		CharSequence charSequence = freeCoinsText.getText();
		StringBuilder stringBuilder = new StringBuilder();
		// Two spaces are prepended. The icon span replaces the first one, over index 0 to 1, and
		// the second stays as a gap before the text.
		stringBuilder.append("  ").append(charSequence);

		Spannable sp = new SpannableStringBuilder(stringBuilder);
		Drawable md = getResources().getDrawable(R.drawable.coins);
		// ImageSpan sizes and draws the icon from its bounds, so the bounds are set to a 14dp
		// square here.
		md.setBounds(0, 0, DimenUtils.dpToPx(14), DimenUtils.dpToPx(14));
		sp.setSpan(new ImageSpan(md), 0, 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		freeCoinsText.setText(sp);
	}

	public int getAdStatus() {
		return adStatus;
	}
}
