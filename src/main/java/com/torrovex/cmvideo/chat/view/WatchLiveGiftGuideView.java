/*
 * Guide overlay for gifts. A click on the gift icon or the close button removes the overlay. A
 * click on the box hides the box, its text and arrow, and the guide image, then fades the
 * container back in with the remaining children. That sequence waits 500 ms (posted on giftIcon),
 * runs a 300 ms linear alpha animation, then seeks fadeAnimator to its midpoint and starts it.
 * setGiftIconRect positions giftIcon from a rect given by the caller.
 */
package com.torrovex.cmvideo.chat.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class WatchLiveGiftGuideView extends RelativeLayout implements View.OnClickListener {

	private GiftGuideListener listener;

	private TouchRelativeLayout container;

	private ImageView boxImage;

	private DownArrowImageView boxArrow;

	private ImageView guideImage;

	ImageView giftIcon;

	DownArrowImageView giftArrow;

	private ObjectAnimator fadeAnimator;

	private TextView boxText;

	TextView giftText;

	private boolean hidden;

	/**
	 * Sets GONE first, then detaches from the parent, so the overlay and its touch-eating
	 * container are gone for good.
	 */
	private void hide() {
		setVisibility(View.GONE);

		if (getParent() != null && getParent() instanceof ViewGroup) {
			((ViewGroup)getParent()).removeView(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.gift_iv:
			hide();
			break;
		
		case R.id.guide_close_iv:
			hide();
			break;

		// Needs boxImage, boxText, boxArrow, guideImage, container and fadeAnimator to be set
		// before the box is clicked.
		case R.id.box_iv:
			boxImage.setVisibility(View.GONE);
			boxText.setVisibility(View.GONE);
			boxArrow.setVisibility(GONE);
			guideImage.setVisibility(View.GONE);

			// Alpha 0 hides the container during the delay; end() jumps fadeAnimator to its final
			// value so it is not still animating.
			container.setAlpha(0);
			fadeAnimator.end();

			giftIcon.postDelayed(new Runnable() {
				@Override
				public void run() {

					hidden = true;
					ObjectAnimator animator = ObjectAnimator.ofFloat(container, View.ALPHA, 0, 1);
					animator.setDuration(300);
					animator.setInterpolator(new LinearInterpolator());
					animator.removeAllListeners();
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							fadeAnimator.setCurrentPlayTime(fadeAnimator.getDuration() / 2);
							fadeAnimator.start();
						}
					});
					animator.start();
				}
			}, 500);
		default:
			break;
		}
	}

	public void setGiftIconRect(Rect rect) {
		if (rect != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) giftIcon.getLayoutParams();
			// Top and bottom margins move up by the status bar height and down by 4 dp: rect.top
			// 300, status bar 60 px and 4 dp = 12 px give a top margin of 252. Left and right
			// margins are rect.left and rect.right as given.
			params.setMargins(rect.left, rect.top - DimenUtils.getStatusBarHeight()
					+ DimenUtils.dpToPx(4.0F), rect.right, rect.bottom - DimenUtils.getStatusBarHeight() + DimenUtils
					.dpToPx(4.0F));
			giftIcon.setLayoutParams(params);
		}
	}

	public interface GiftGuideListener {
	}

	public void setGiftGuideListener(GiftGuideListener listener) {
		this.listener = listener;
	}
	protected WatchLiveGiftGuideView() {
		super(null);
	}
}
