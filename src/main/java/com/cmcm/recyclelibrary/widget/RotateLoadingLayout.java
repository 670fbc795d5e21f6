/*
 * A full-width loading view holding one centred, indeterminate progress bar. It starts hidden, and
 * startLoading and stopLoading switch the bar and the whole layout together, so both are either
 * shown or gone.
 */
package com.cmcm.recyclelibrary.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cmcm.recyclelibrary.manager.RecyclerMode;

/**
 * Loading footer with a spinning indicator, hidden until a load starts.
 */
public class RotateLoadingLayout extends RefreshLoadingLayout {

  private final ProgressBar progressBar;

  public RotateLoadingLayout(Context context, RecyclerMode mode) {
    super(context, mode);
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // 12 dp in pixels by the screen density, e.g. 36 px at density 3.0; the cast drops any
    // fraction.
    int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
    setPadding(0, padding, 0, padding);
    progressBar = new ProgressBar(context);
    progressBar.setIndeterminate(true);
    addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));
    // GONE rather than INVISIBLE, so the layout takes no space in its parent until a load begins.
    setVisibility(View.GONE);
  }

  @Override
  public void startLoading() {
    progressBar.setVisibility(View.VISIBLE);
    setVisibility(View.VISIBLE);
  }

  @Override
  public void stopLoading() {
    progressBar.setVisibility(View.GONE);
    setVisibility(View.GONE);
  }
}
