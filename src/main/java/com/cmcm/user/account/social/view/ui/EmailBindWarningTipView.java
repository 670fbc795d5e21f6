/*
 * Banner view that slides down into place to show a warning message, then slides back up and is
 * set to GONE after a delay. It inflates the register_invalid_tip layout, sets a warning icon and
 * a pink-red background, and reads text colour and size from the RegisterInvalidTipView styleable.
 * Each show stores the current time in lastShowTime and posts a delayed HideHandler carrying that
 * time, so only the latest show's timer hides the banner.
 */
package com.cmcm.user.account.social.view.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class EmailBindWarningTipView extends LinearLayout {

  private static final String TAG = "EmailBindWarningTipView";
  private TextView tipTv;
  private ImageView warningImg;
  private LinearLayout containerLayout;
  /**
   * Milliseconds before the banner hides itself: 5000 for NORMAL and 8000 for PHONE_VERTIFY, as
   * set by setTipType.
   */
  private int hideDelay = 5000;

  private TipType tipType = TipType.NORMAL;
  private long lastShowTime;

  public enum TipType {
    NORMAL, PHONE_VERTIFY
  }

  public enum From {
    EMAIL_BIND,
    OTHER
  }


  private int textColor;
  private float textSize;



  public EmailBindWarningTipView(Context context) {
    this(context, null);
  }

  public EmailBindWarningTipView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EmailBindWarningTipView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RegisterInvalidTipView);
    // Indices 1 and 2 of the styleable give the colour and size, defaulting to white and 20;
    // textSize is kept so that NORMAL can restore it after PHONE_VERTIFY's fixed size of 14.
    textColor = ta.getColor(1, Color.parseColor("#FFFFFF"));
    textSize = ta.getDimension(2, 20);
    ta.recycle();

    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.register_invalid_tip, this);
    tipTv = (TextView) findViewById(R.id.register_invalid_tip_tv);
    warningImg  = (ImageView) findViewById(R.id.warning_img);
    warningImg.setImageResource(R.drawable.email_bind_warning);
    containerLayout = (LinearLayout)findViewById(R.id.containerLayout);
    tipTv.setTextColor(textColor);
    tipTv.setTextSize(textSize);
    containerLayout.setBackgroundColor(Color.parseColor("#FFFF2267"));

  }

  public TextView getTipTv() {
    return tipTv;
  }

  /**
   * Returns early when the type is unchanged, so size and delay are reapplied only on a real
   * change.
   */
  private void setTipType(TipType newType) {

    if (tipType == newType) {
      return;
    }

    // Apply new attributes for this tip type
    tipType = newType;
    switch (tipType) {
    case NORMAL:
      tipTv.setTextSize(textSize);
      hideDelay = 5000;
      break;
    case PHONE_VERTIFY:
      tipTv.setTextSize(14);
      hideDelay = 8000;
      break;
    }
  }

  /**
   * Always switches to NORMAL, so a message shown this way hides after 5000 ms.
   */
  public final void showMessage(String message) {
    setTipType(TipType.NORMAL);
    tipTv.setText(message);
    showWithAnimation();
  }

  /**
   * 展示
   */
  private void showWithAnimation() {

    clearAnimation();
    setVisibility(View.VISIBLE);

    // Starts one full view height above its resting place and slides down in 500 ms; if the view
    // has no height yet, getHeight is 0 and it appears without sliding.
    TranslateAnimation animation = new TranslateAnimation(0f, 0f, -getHeight(), 0f);
    animation.setDuration(500);
    setAnimation(animation);
    animation.startNow();

    // hide after the delay of the current tip type
    lastShowTime = System.currentTimeMillis();
    // Example: a show at time T1 and another two seconds later at T2. The first handler fires at
    // T1 + 5000 but finds lastShowTime equal to T2 and does nothing, so the banner hides at T2 +
    // 5000.
    new HideHandler(lastShowTime).sendEmptyMessageDelayed(1, hideDelay);
  }

  final class HideHandler extends Handler {

    private long shownAt;

    public HideHandler(long shownAt) {
      this.shownAt = shownAt;
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        if (lastShowTime == shownAt) {
          hideWithAnimation();
        }
      }
    }
  }

  /**
   * hide 的时候用的动画
   */
  public final void hideWithAnimation() {

    // Nothing to animate when the banner is not visible, so a second hide after the first has
    // finished does nothing.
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
        // The view becomes GONE only when the slide-up ends, so it stays visible while the 500 ms
        // animation plays.
        setVisibility(GONE);
      }
    });
    setAnimation(animation);
    animation.startNow();
  }
}
