/*
 * Drives a gift-combo badge: each showCombo call makes the container visible, writes the count,
 * refills the progress ring, picks a tier look from the count, replays pop animations and restarts
 * a countdown. Each countdown tick shrinks the ring and updates its seconds label. When the
 * countdown finishes it calls reset, which hides the badge, stops the timer and animations,
 * reports the combo to a tracer and clears the count and gift id. comboCount and giftId are the
 * state that showCombo, reset and reportCombo share, and a change of gift in the middle of a combo
 * reports the earlier combo first.
 */
package com.torrovex.cmvideo.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.MyCountDownTimer;
import com.cmcm.util.UIUtil;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.RoundProgressBar;
import com.torrovex.cmvideo.chat.view.StrokeTextView;

public class ComboViewManager {

    private ViewGroup container;
    private StrokeTextView countText;
    private RoundProgressBar progressBar;
    private LowMemImageView iconView;
    /**
     * Countdown length in milliseconds; it also sets the initial seconds label by integer division
     * (5000 gives "5 S") and is the denominator for progress on each tick.
     */
    private int countdownDuration = 5 * 1000;
	private String giftId;
	private boolean isColorStyle = false;//是否是颜色的tab

	private AnimatorSet iconScaleAnimator;
	private AnimatorSet countAnimator;
	private AnimatorSet progressAnimator;
	private String hostId = "";

	public ComboViewManager(ViewGroup container, StrokeTextView countText,
							RoundProgressBar progressBar
,					String hostId) {
		// Passes a null icon, no timer listener and the non-color style, so this path builds only
		// the count and progress animators.
		this(container, countText, progressBar, null, 5 * 1000, hostId, null, false);
	}
    private ComboViewManager(ViewGroup container, StrokeTextView countText,
                             RoundProgressBar progressBar, LowMemImageView iconView, int duration,
							 String hostId, ComboTimerListener timerListener, boolean isColorStyle) {
        this.container = container;
        this.countText = countText;
        this.progressBar = progressBar;
        this.countdownDuration = duration;
        this.iconView = iconView;
		this.hostId = hostId;
		this.timerListener = timerListener;
		this.isColorStyle = isColorStyle;

		// The icon pulse exists only in color style with an icon present; over 200 ms it
		// overshoots to 1.2 and dips to 0.8 before settling.
		if (isColorStyle && iconView != null) {
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(iconView, View.SCALE_X, 1.0f, 1.2f, 0.8f, 1.0f);
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(iconView, View.SCALE_Y, 1.0f, 1.2f, 0.8f, 1.0f);
			iconScaleAnimator = new AnimatorSet();
			iconScaleAnimator.playTogether(scaleX, scaleY);
			iconScaleAnimator.setDuration(200);
		}

		if (!isColorStyle) {
			//非颜色 tab.
			if (!UIUtil.hasNullView(new View[]{countText})) {
				// Each animator is built only for a non-null view, so a missing view leaves its
				// animator null, and showCombo checks for null before starting it.
				countAnimator = new AnimatorSet();
				ObjectAnimator scaleX = ObjectAnimator.ofFloat(countText, View.SCALE_X, 1.0f, 1.4f, 0.8f, 1.0f);
				ObjectAnimator scaleY = ObjectAnimator.ofFloat(countText, View.SCALE_Y, 1.0f, 1.4f, 0.8f, 1.0f);
				AnimatorSet scaleAnimator = new AnimatorSet();
				scaleAnimator.addListener(new AnimatorListenerAdapter() {
					// Restores opacity and position at each start, because the fade-and-rise step
					// of the previous run leaves the text transparent and 16dp up, and a restarted
					// pop would otherwise be invisible.
					@Override
					public void onAnimationStart(Animator animation) {
						countText.setAlpha(1.0f);
						countText.setTranslationY(0f);
					}
				});
				scaleAnimator.playTogether(scaleX, scaleY);

				float offset = DimenUtils.dp2px(16.0f);
				ObjectAnimator transY = ObjectAnimator.ofFloat(countText, View.TRANSLATION_Y, 0, -offset);
				ObjectAnimator alpha = ObjectAnimator.ofFloat(countText, View.ALPHA, 1.0f, 0f);
				AnimatorSet transAnimator = new AnimatorSet();
				transAnimator.playTogether(transY, alpha);
				countAnimator.playSequentially(scaleAnimator, transAnimator);
				// AnimatorSet.setDuration applies to each child, so the pop and the fade-rise each
				// take 300 ms and run one after the other, 600 ms in total.
				countAnimator.setDuration(300);
				countAnimator.setInterpolator(new DecelerateInterpolator());
			}

			if (!UIUtil.hasNullView(new View[]{progressBar})) {
				progressAnimator = new AnimatorSet();
				ObjectAnimator scale1X = ObjectAnimator.ofFloat(progressBar, View.SCALE_X, 1.0f, 1.3f, 0.8f, 1.0f);
				ObjectAnimator scale1Y = ObjectAnimator.ofFloat(progressBar, View.SCALE_Y, 1.0f, 1.3f, 0.8f, 1.0f);
				progressAnimator.playTogether(scale1X, scale1Y);
				progressAnimator.setInterpolator(new LinearInterpolator());
				progressAnimator.setDuration(150);
			}
		}
    }

	public final void showCombo(int count, String giftId) {
		// The earlier combo is reported before giftId and comboCount are overwritten; e.g. gift A
		// at count 7 followed by showCombo(1, "B") reports A with 7.
		if (!isColorStyle && !TextUtils.isEmpty(giftId) && !TextUtils.isEmpty(this.giftId)) {
			if (!giftId.equals(this.giftId) && comboCount > 0) {
				reportCombo();
			}
		}
		this.giftId = giftId;

		this.comboCount = count;
		container.setVisibility(View.VISIBLE);
        countText.setText(" x" + count + " ");
        // Each call refills the ring to its maximum, so the countdown visibly starts over.
        progressBar.setProgress(progressBar.getMax());
        progressBar.setTextStr(countdownDuration/1000 + " S");
		// A count of zero or less keeps the badge's layout but hides the number.
		countText.setVisibility(count > 0? View.VISIBLE : View.INVISIBLE);
		// The tiers are up to 5, 6–10, 11–15, 16–20 and above 20, so a count of 12 takes the third
		// color or drawable; zero and negative counts fall into the first tier.
		if (isColorStyle) {
		    // 颜色 tab.
			if (count <= 5) {
				progressBar.setCircle1ProgressColor(0xFF2BD5FC);
			} else if (count > 5 && count <= 10) {
				progressBar.setCircle1ProgressColor(0xFF44DB78);
			} else if (count > 10 && count <= 15) {
				progressBar.setCircle1ProgressColor(0xFFFFAB00);
			} else if (count > 15 && count <= 20) {
				progressBar.setCircle1ProgressColor(0xFFFF4296);
			} else if (count > 20) {
				progressBar.setCircle1ProgressColor(0xFF7C13FF);
			}
		} else {
			//图标 tab.
			if (count <= 5) {
				progressBar.setCentreDrawableId(R.drawable.combo_lv1);
			} else if (count > 5 && count <= 10) {
				progressBar.setCentreDrawableId(R.drawable.combo_lv2);
			} else if (count > 10 && count <= 15) {
				progressBar.setCentreDrawableId(R.drawable.combo_lv3);
			} else if (count > 15 && count <= 20) {
				progressBar.setCentreDrawableId(R.drawable.combo_lv4);
			} else if (count > 20) {
				progressBar.setCentreDrawableId(R.drawable.combo_lv5);
			}

			if (countAnimator != null) {
				// Cancel followed by start replays the animation from the beginning on every call,
				// even mid-run.
				countAnimator.cancel();
				countAnimator.start();
			}
			if (progressAnimator != null) {
				progressAnimator.cancel();
				progressAnimator.start();
			}

		}
		if (isColorStyle && iconScaleAnimator != null && count > 0) {
			iconScaleAnimator.cancel();
			iconScaleAnimator.start();
		}
        // The single timer is reused: cancel then start gives a full countdownDuration after the
        // latest call, and it is created lazily with a 50 ms tick.
        if (countDownTimer != null) {
            countDownTimer.cancel();
			countDownTimer.start();
        } else {
            countDownTimer = new MyCountDownTimer(countdownDuration, 50);
            countDownTimer.listener = countDownListener;
			countDownTimer.start();
        }
	}

	public final void setPosition(float x, float y) {
		container.setX(x);
		container.setY(y);
	}

	public final void reset() {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		cancelAnimations();
		// The report runs before comboCount is zeroed so that it carries the final count; a second
		// reset reports nothing because the count is then 0.
		reportCombo();
		comboCount = 0;

		giftId = "";
	}

	public final void cancelAnimations() {
		if (iconScaleAnimator != null) {
			iconScaleAnimator.cancel();
		}
		if (countAnimator != null) {
			countAnimator.cancel();
		}
		if (progressAnimator != null) {
			progressAnimator.cancel();
		}
	}

	/**
	 * A public field written by showCombo and reset and read by reportCombo.
	 */
	public int comboCount;

    public interface ComboTimerListener {
    }

    public MyCountDownTimer countDownTimer;

    private MyCountDownTimer.CountDownLitener countDownListener = new MyCountDownTimer.CountDownLitener(){

        @Override
        public void onCountdownFinished() {
			// When the countdown expires, the combo ends through the same path as an explicit
			// reset.
			ComboViewManager.this.reset();
            if (timerListener != null) {
                // ComboTimerListener declares no callback to invoke
            }
        }

        @Override
        public void onCountdownTick(long millisUntilFinished) {
            if (progressBar != null) {
                // The label rounds up (4300 ms gives "5 S", 800 ms gives "1 S"), and progress is a
                // 0–100 share of the duration (2500 of 5000 gives 50).
                progressBar.setTextStr((millisUntilFinished / 1000 + 1) +" S");
                progressBar.setProgress((int) (100.0f * millisUntilFinished / countdownDuration));
            }
        }
    };
    private ComboTimerListener timerListener;

    public final void reportCombo() {
		// Only a positive count is reported; kid is 2 for the color style and 1 for the icon
		// style.
		if (comboCount > 0) {
			new StringBuilder("kewl_gift_comobo comboGiftid ").append(this.giftId).append(" comboCount ").append(this.comboCount);
			new BaseTracerImpl("shorts_gift_comobo").set("userid2", AccountManager.getInstance().getUid())
					.set("giftid", this.giftId)
					.set("number", comboCount)
					.set("kid", isColorStyle ? 2 : 1)
					.set("hostid2", hostId)
					.report();
		}
    }
}
