/*
 * Gathers an adapter, a layout manager, a mode, an optional loading footer, a span lookup and
 * listeners through chained setters, then wires them into a RefreshRecyclerView in attachTo. There
 * the adapter is wrapped with the footer added, and a grid's span lookup is replaced so rows
 * outside the adapter's own items take the full width. The listeners, layout manager, adapter,
 * load-more listener and mode are then set on the view, in that order. release later clears the
 * listeners from the view it attached to.
 */
package com.cmcm.recyclelibrary.manager;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.adapter.RefreshRecyclerViewAdapter;
import com.cmcm.recyclelibrary.listener.LoadMoreRecyclerListener;
import com.cmcm.recyclelibrary.listener.OnBothRefreshListener;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.listener.OnPullDownListener;
import com.cmcm.recyclelibrary.widget.RefreshLoadingLayout;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;

/**
 * Collects an adapter, a layout manager, a mode, a loading footer and the listeners, and puts them
 * on a RefreshRecyclerView in attachTo. The adapter is wrapped so the footer follows its items.
 */
public class RefreshRecyclerAdapterManager {

  /**
   * These fields are read at attach time, so changing a listener field after attachTo does not
   * reach the view.
   */
  public RecyclerMode mode = RecyclerMode.NONE;
  public OnLoadMoreListener onLoadMoreListener;
  public OnPullDownListener pullDownListener;
  public OnBothRefreshListener refreshListener;

  private final RecyclerView.Adapter adapter;
  private final RecyclerView.LayoutManager layoutManager;
  private RefreshLoadingLayout loadingLayout;
  private GridLayoutManager.SpanSizeLookup spanSizeLookup;
  private RefreshRecyclerView refreshView;
  private RefreshRecyclerViewAdapter wrapAdapter;

  public RefreshRecyclerAdapterManager(RecyclerView.Adapter adapter,
      RecyclerView.LayoutManager layoutManager) {
    this.adapter = adapter;
    this.layoutManager = layoutManager;
  }

  /** Changes the mode, also on the list already attached. */
  public RefreshRecyclerAdapterManager setMode(RecyclerMode mode) {
    // The footer is chosen at attach time, so switching to BOTTOM after attachTo adds no footer.
    this.mode = mode;
    if (refreshView != null) {
      refreshView.setMode(mode);
    }
    return this;
  }

  /** The footer shown while more items load. */
  public RefreshRecyclerAdapterManager setLoadingLayout(RefreshLoadingLayout loadingLayout) {
    this.loadingLayout = loadingLayout;
    return this;
  }

  /** Span sizes of the adapter's own items, for a GridLayoutManager; the footer spans the row. */
  public RefreshRecyclerAdapterManager setSpanSizeLookup(GridLayoutManager.SpanSizeLookup lookup) {
    this.spanSizeLookup = lookup;
    return this;
  }

  public void into(RefreshRecyclerView view) {
    attachTo(view);
  }

  public void attachTo(final RefreshRecyclerView view) {
    refreshView = view;
    // Each attachTo builds a new wrapper around the same adapter.
    wrapAdapter = new RefreshRecyclerViewAdapter(adapter);
    wrapAdapter.layoutManager = layoutManager;
    // A default footer is made only when the mode loads at the end; with TOP or NONE and no footer
    // set, none is added.
    if (loadingLayout == null && (mode == RecyclerMode.BOTTOM || mode == RecyclerMode.BOTH)) {
      loadingLayout = new RotateLoadingLayout(view.getContext(), mode);
    }
    if (loadingLayout != null) {
      wrapAdapter.addFooterView(loadingLayout);
    }
    if (layoutManager instanceof GridLayoutManager) {
      final GridLayoutManager grid = (GridLayoutManager) layoutManager;
      wrapAdapter.spanSizeLookup = spanSizeLookup;
      grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          // Wrapper positions count headers first. With one header and 10 items, position 0 and
          // position 11 (the footer) take the full row. Position 5 asks the caller's lookup about
          // item 4, or takes 1 span when no lookup is set.
          int inner = position - wrapAdapter.getHeaderCount();
          if (inner < 0 || inner >= adapter.getItemCount()) {
            return grid.getSpanCount();
          }
          return spanSizeLookup != null ? spanSizeLookup.getSpanSize(inner) : 1;
        }
      });
    }

    // The load-more listener gets the manager's listeners as they are now; later changes to
    // onLoadMoreListener or refreshListener are not copied.
    LoadMoreRecyclerListener loadMore = new LoadMoreRecyclerListener(mode);
    loadMore.loadMoreListener = onLoadMoreListener;
    loadMore.bothRefreshListener = refreshListener;
    view.pullDownListener = pullDownListener;
    view.refreshListener = refreshListener;
    view.recyclerView.setLayoutManager(layoutManager);
    view.recyclerView.setAdapter(wrapAdapter);
    view.setLoadMoreRecyclerListener(loadMore);
    // setMode comes last, so the new load-more listener receives this mode and the pull is enabled
    // or disabled to match.
    view.setMode(mode);
  }

  /** Drops the listeners from the attached list. */
  void release() {
    // Only the listeners are dropped; the adapter, footer and layout manager stay on the list.
    if (refreshView != null) {
      refreshView.pullDownListener = null;
      refreshView.refreshListener = null;
      if (refreshView.loadMoreRecyclerListener != null) {
        refreshView.loadMoreRecyclerListener.loadMoreListener = null;
        refreshView.loadMoreRecyclerListener.bothRefreshListener = null;
      }
      refreshView = null;
    }
  }
}
