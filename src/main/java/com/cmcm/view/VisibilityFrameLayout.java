/*
 * A frame layout that adds a full-size, center-cropped LowMemImageView at construction and may
 * later hold a KewlPlayerVideoHolder above it. When the layout is detached from the window, the
 * first player holder among its children is released and removed. The same happens when the layout
 * stops being visible, unless stopVisible is set. Visibility arrives by two routes, the
 * framework's onVisibilityChanged and OnVisibleChangeListener.onVisibleChanged, and both are gated
 * the same way. Removing the player also shows videoResume, hides progressBar and notifies the
 * progress callback, each only if it has been set.
 */
package com.cmcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.view.utils.OnVisibleChangeListener;

public class VisibilityFrameLayout extends FrameLayout implements IKewlPlayerCallback, OnVisibleChangeListener
 {

  private static final String TAG = VisibilityFrameLayout.class
      .getCanonicalName();
  private LowMemImageView imageView;
  private PlayerProgressCallBack progressCallBack;
  public DetachedImageView videoResume;
  public ProgressBar progressBar;
  /**
   * When true, a change to a non-visible state keeps the player in place, but detaching from the
   * window still removes it.
   */
  public boolean stopVisible ;

  public interface PlayerProgressCallBack {
    void onPlayProgress();
  }

  public void setVideoResum(DetachedImageView videoResum) {
    this.videoResume = videoResum;
  }

  public void setPlayerProgressCallBack(PlayerProgressCallBack progressCallBack) {
    this.progressCallBack = progressCallBack;
  }

  public void setVideoProgress(ProgressBar progressBar) {
    this.progressBar = progressBar;
  }

  public void setStopVisible(boolean flag) {
    stopVisible = flag;
  }

  public VisibilityFrameLayout(Context context) {
    this(context, null);
  }

  public VisibilityFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  public VisibilityFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The image view receives the layout's own attrs and defStyle, so XML attributes given to the
    // layout are applied to the image as well.
    imageView = new LowMemImageView(context, attrs, defStyle);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    imageView.setLayoutParams(params);
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The image is added during construction, so a player holder added later is drawn over it,
    // because FrameLayout draws later children on top.
    addView(imageView);
  }


  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // This runs whatever stopVisible is set to, so a detached layout never keeps its player.
    removePlayerView();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  private static IKewlPlayerConfiguration playerConfiguration = new KewlPlayerConfiguration();

  /**
   * The children are scanned in index order, and only the first KewlPlayerVideoHolder found is
   * handled. The return right after removeView stops the loop before the shifted indices are read.
   */
  private void removePlayerView() {
    if (getChildCount() > 0) {
      for (int index = 0; index < getChildCount(); index++) {
        View view = getChildAt(index);
        if (view != null && view instanceof KewlPlayerVideoHolder) {
          KewlPlayerVideoHolder holder = (KewlPlayerVideoHolder) view;
          // The holder's player is released before the holder is taken out of the layout.
          holder.release((Runnable) null);
          if (null != videoResume) {
            // These UI resets happen only when a player holder was actually found and removed.
            videoResume.setVisibility(VISIBLE);
          }
          if (progressBar != null) {
            progressBar.setVisibility(GONE);
          }
          if (progressCallBack != null) {
            progressCallBack.onPlayProgress() ;
          }
          removeView(view);
          return;
        }
      }
    }
  }

  @Override
  public final void onVisibleChanged(int newVisibility) {
    // Any state other than VISIBLE, that is INVISIBLE or GONE, counts as hidden here.
    if (newVisibility != View.VISIBLE) {
      if (!stopVisible) {
        removePlayerView();
      }
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility != View.VISIBLE) {
      if (!stopVisible) {
        removePlayerView();
      }
    }
  }

  public final void loadImage(String url) {
    imageView.loadImage(url);
  }

  public LowMemImageView getImageView() {
    return imageView;
  }

  public void setScaleType(ImageView.ScaleType scaleType) {
    imageView.setScaleType(scaleType);
  }

  /**
   * The player callbacks are empty; the layout reacts only to visibility and window detach.
   */
  @Override
  public void onPlayerEnd() {

  }

  @Override
  public void onPlayerPrepared() {

  }

  @Override
  public void onPlayerPlayingTick(long curMilliseconds, long totalMilliseconds) {

  }

  @Override
  public void onPlayerError(int what, int extra) {

  }

  @Override
  public void onPlayerInfo(int what, int extra) {

  }

}
