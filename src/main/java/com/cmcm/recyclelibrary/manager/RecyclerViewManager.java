package com.cmcm.recyclelibrary.manager;

import android.support.v7.widget.RecyclerView;

/**
 * Starts a RefreshRecyclerAdapterManager and holds the last one, until release.
 */
public class RecyclerViewManager {

  private static RefreshRecyclerAdapterManager manager;

  public static RefreshRecyclerAdapterManager create(RecyclerView.Adapter adapter,
      RecyclerView.LayoutManager layoutManager) {
    manager = new RefreshRecyclerAdapterManager(adapter, layoutManager);
    return manager;
  }

  /** Drops the last manager and the listeners it put on its list. */
  public static void release() {
    if (manager != null) {
      manager.release();
      manager = null;
    }
  }
}
