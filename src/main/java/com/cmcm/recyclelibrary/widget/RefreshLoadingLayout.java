/*
 * Abstract base for loading views: each subclass keeps the mode it was built with and decides how
 * startLoading and stopLoading show and hide its indicator.
 */
package com.cmcm.recyclelibrary.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.cmcm.recyclelibrary.manager.RecyclerMode;

/**
 * A footer (or header) shown while a RefreshRecyclerView loads.
 */
public abstract class RefreshLoadingLayout extends FrameLayout {

  /**
   * Public and mutable; the constructor sets it from its argument.
   */
  public RecyclerMode mode;

  public RefreshLoadingLayout(Context context, RecyclerMode mode) {
    super(context);
    this.mode = mode;
  }

  public abstract void startLoading();

  public abstract void stopLoading();
}
