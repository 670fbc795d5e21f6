/*
 * Wraps a layout view that may be null; every method checks for null, so without a layout all
 * calls do nothing. init must run before setTexts or setContent can change anything, because the
 * text, button and picture views are only looked up there, and it leaves the view hidden. The
 * retry button forwards to whatever listener is set at click time, so that listener may be set
 * before or after init. Several setters and the show and hide methods are plain aliases of
 * setTexts, setOnRetryClickListener, show and hide.
 */
package com.cmcm.view.presenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * Drives a "no network" view (layout layout_no_net_view: a picture, a line of text and a retry
 * button): shows and hides it, sets its words and picture, and hands retry taps to a listener.
 */
public class NoNetViewPresenter {

  private final View layout;
  private TextView tipsView;
  private TextView retryView;
  private ImageView imageView;
  private View.OnClickListener retryListener;

  public NoNetViewPresenter(View layout) {
    this.layout = layout;
  }

  /** Finds the text, button and picture inside the layout and starts hidden. */
  public void init() {
    if (layout == null) {
      return;
    }
    // Any of the three may be missing from the layout; each later use checks for null.
    tipsView = (TextView) layout.findViewById(R.id.no_net_tips);
    retryView = (TextView) layout.findViewById(R.id.no_net_retry);
    imageView = (ImageView) layout.findViewById(R.id.no_net_image);
    if (retryView != null) {
      retryView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Read on each click, so a listener set later still gets taps.
          if (retryListener != null) {
            retryListener.onClick(v);
          }
        }
      });
    }
    hide();
  }

  public View getLayout() {
    return layout;
  }

  public void setOnRetryClickListener(View.OnClickListener listener) {
    this.retryListener = listener;
  }

  public void setTexts(String tips, String buttonText) {
    if (tipsView != null) {
      tipsView.setText(tips);
    }
    if (retryView != null) {
      retryView.setText(buttonText);
    }
  }

  public void setOnRetryListener(View.OnClickListener listener) {
    setOnRetryClickListener(listener);
  }

  public void setErrorText(String tips, String buttonText) {
    setTexts(tips, buttonText);
  }

  public void setText(String tips, String buttonText) {
    setTexts(tips, buttonText);
  }

  public void setTips(String tips, String buttonText) {
    setTexts(tips, buttonText);
  }

  public void setContent(int tipsRes, int buttonRes, int imageRes) {
    if (tipsView != null) {
      tipsView.setText(tipsRes);
    }
    if (retryView != null) {
      retryView.setText(buttonRes);
    }
    if (imageView != null) {
      imageView.setImageResource(imageRes);
    }
  }

  public void show() {
    if (layout != null) {
      layout.setVisibility(View.VISIBLE);
    }
  }

  public void hide() {
    if (layout != null) {
      layout.setVisibility(View.GONE);
    }
  }

  public void showNoNet() {
    show();
  }

  public void hideNoNet() {
    hide();
  }

  /**
   * False for a missing layout and for both INVISIBLE and GONE.
   */
  public boolean isShowing() {
    return layout != null && layout.getVisibility() == View.VISIBLE;
  }
}
