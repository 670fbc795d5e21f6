package com.cmcm.recyclelibrary;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * StaggeredGridLayoutManager that survives an adapter changed between layout passes: the layout
 * that would throw IndexOutOfBoundsException is skipped, and the next pass lays the items out again.
 */
public class WrapStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

  public WrapStaggeredGridLayoutManager(int spanCount, int orientation) {
    super(spanCount, orientation);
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
