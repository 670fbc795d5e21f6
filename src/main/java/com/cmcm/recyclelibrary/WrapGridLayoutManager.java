package com.cmcm.recyclelibrary;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * GridLayoutManager that survives an adapter changed between layout passes: the layout that would
 * throw IndexOutOfBoundsException is skipped, and the next pass lays the items out again.
 */
public class WrapGridLayoutManager extends GridLayoutManager {

  public WrapGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    try {
      super.onLayoutChildren(recycler, state);
    } catch (IndexOutOfBoundsException e) {
      // the next layout pass lays the items out again
    }
  }
}
