/*
 * Banner that slides down from above its own top edge when a tip is shown and back up when hidden,
 * ending GONE. Text size and hide delay follow the TipType: NORMAL uses the styled size and 5000
 * ms, PHONE_VERTIFY uses 14 sp and 8000 ms. Each show stamps lastShowTime and posts a delayed hide
 * that only acts if no later show has happened since, so a fresh tip restarts the countdown.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * Top banner of the login and register pages that slides in with an error text, then hides on
 * its own after 5000 ms for NORMAL or 8000 ms for PHONE_VERTIFY.
 */
public class RegisterInvalidTipView extends LinearLayout {

  private TextView tipTv;
  /**
   * Milliseconds from showing to the automatic hide, set by setTipType.
   */
  private int hideDelay = 5000;
  private TipType tipType = TipType.NORMAL;
  /**
   * Stamp of the latest show, compared by HideHandler to drop hides posted by earlier shows.
   */
  private long lastShowTime;
  /**
   * Styled text size in pixels, kept so that switching back to NORMAL can restore it.
   */
  private float textSize;

  public enum TipType {
    NORMAL, PHONE_VERTIFY
  }

  public RegisterInvalidTipView(Context context) {
    this(context, null);
  }

  public RegisterInvalidTipView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RegisterInvalidTipView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RegisterInvalidTipView);
    int bgColor = ta.getColor(R.styleable.RegisterInvalidTipView_tipBackground, Color.parseColor("#FFFF2267"));
    int textColor = ta.getColor(R.styleable.RegisterInvalidTipView_tipTextColor, Color.parseColor("#FFFFFF"));
    // Defaults to 20 sp, converted to pixels with the display metrics.
    textSize = ta.getDimension(R.styleable.RegisterInvalidTipView_tipTextSize,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
    ta.recycle();

    LayoutInflater.from(context).inflate(R.layout.register_invalid_tip, this);
    tipTv = (TextView) findViewById(R.id.register_invalid_tip_tv);
    findViewById(R.id.containerLayout).setBackgroundColor(bgColor);
    tipTv.setTextColor(textColor);
    tipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
  }

  public TextView getTipTv() {
    return tipTv;
  }

  private void setTipType(TipType newType) {
    // A repeated type changes nothing; as tipType starts as NORMAL, a first NORMAL show keeps the
    // size the constructor applied.
    if (tipType == newType) {
      return;
    }
    tipType = newType;
    switch (tipType) {
    case NORMAL:
      tipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      hideDelay = 5000;
      break;
    case PHONE_VERTIFY:
      // The one-argument setTextSize takes scaled pixels.
      tipTv.setTextSize(14);
      hideDelay = 8000;
      break;
    }
  }

  /** Shows the text already set on getTipTv(). */
  public final void showTip(TipType type) {
    setTipType(type);
    showWithAnimation();
  }

  public final void showTipRes(int resId) {
    setTipType(TipType.NORMAL);
    tipTv.setText(resId);
    showWithAnimation();
  }

  public final void hideTip() {
    hideWithAnimation();
  }

  private void showWithAnimation() {
    clearAnimation();
    setVisibility(View.VISIBLE);
    // Slides down by the view's own height; before the first layout getHeight() is 0, so the tip
    // appears without sliding.
    TranslateAnimation animation = new TranslateAnimation(0f, 0f, -getHeight(), 0f);
    animation.setDuration(500);
    setAnimation(animation);
    animation.startNow();
    lastShowTime = System.currentTimeMillis();
    // Creating the Handler needs a Looper on the calling thread, so shows must happen on such a
    // thread, such as the main one.
    new HideHandler(lastShowTime).sendEmptyMessageDelayed(1, hideDelay);
  }

  final class HideHandler extends Handler {

    private long shownAt;

    public HideHandler(long shownAt) {
      this.shownAt = shownAt;
    }

    @Override
    public void handleMessage(Message msg) {
      // Example: shown at 1000 and again at 3000 with a 5000 ms delay; the first hide fires at
      // 6000, finds lastShowTime 3000, and skips, and the second hides at 8000.
      if (msg.what == 1 && lastShowTime == shownAt) {
        hideWithAnimation();
      }
    }
  }

  private void hideWithAnimation() {
    // A tip that is not visible is left alone, so a late or repeated hide does not animate.
    if (getVisibility() != View.VISIBLE) {
      return;
    }
    clearAnimation();
    TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, -getHeight());
    animation.setDuration(500);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation arg0) {
      }

      @Override
      public void onAnimationRepeat(Animation arg0) {
      }

      @Override
      public void onAnimationEnd(Animation arg0) {
        // GONE is set only when the slide ends, so the tip stays visible while it moves.
        setVisibility(GONE);
      }
    });
    setAnimation(animation);
    animation.startNow();
  }
}
