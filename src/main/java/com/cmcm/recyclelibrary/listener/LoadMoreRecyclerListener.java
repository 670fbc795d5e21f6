/*
 * Scroll listener that starts loading more when the list comes to rest at its last item after a
 * downward scroll. onScrolled records the scroll direction and the first and last visible adapter
 * positions for linear, grid and staggered layouts, and onScrollStateChanged reads them once
 * scrolling goes idle. When the mode is BOTH or BOTTOM and the adapter is a
 * RefreshRecyclerViewAdapter, it shows the last footer as a loading view and calls the matching
 * listener's onLoadMore. finishLoadingMore stops that view and sets a flag, so the next idle event
 * without a scroll in between does not load again.
 */
package com.cmcm.recyclelibrary.listener;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.cmcm.recyclelibrary.adapter.RefreshRecyclerViewAdapter;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.widget.RefreshLoadingLayout;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;

/**
 * RecyclerView加载更多
 */
public class LoadMoreRecyclerListener extends RecyclerView.OnScrollListener {

  /**
   * Only BOTH and BOTTOM allow loading more; any other mode makes onScrollStateChanged return at
   * once.
   */
  public RecyclerMode mode;
  private RefreshRecyclerViewAdapter adapter;
  private RefreshLoadingLayout loadingLayout;
  /**
   * Reused buffer for the last visible position in each span, sized on the first staggered scroll;
   * first positions get a fresh array each time.
   */
  private int[] staggeredPositions;
  private int lastItemCount;

  /**
   * Set by showLoadingFooter and cleared by finishLoadingMore; while it is set, reaching the end
   * does not start another load.
   */
  private boolean loadingMore = false;
  public boolean scrollingDown = true;
  /**
   * Set by finishLoadingMore and cleared by the next onScrolled, so the idle event that follows a
   * finished load, while the list still sits at the end, does not start a new one.
   */
  private boolean skipNextLoad = false;

  private int scrollState;
  private int lastVisiblePosition;
  public int firstVisiblePosition;

  public OnBothRefreshListener bothRefreshListener;
  public OnLoadMoreListener loadMoreListener;

  public LoadMoreRecyclerListener(RecyclerMode recyclerMode) {
    mode = recyclerMode;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);

    skipNextLoad = false;
    // A dy of zero counts as downward, so a layout pass with no movement still allows loading
    // more.
    scrollingDown = (dy >= 0);

    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
    if (lm == null) return;

    if (lm instanceof LinearLayoutManager) {
      final LinearLayoutManager llm = (LinearLayoutManager) lm;
      firstVisiblePosition = llm.findFirstVisibleItemPosition();
      lastVisiblePosition = llm.findLastVisibleItemPosition();
    } else if (lm instanceof GridLayoutManager) {
      final GridLayoutManager glm = (GridLayoutManager) lm;
      firstVisiblePosition = glm.findFirstVisibleItemPosition();
      lastVisiblePosition = glm.findLastVisibleItemPosition();
    } else if (lm instanceof StaggeredGridLayoutManager) {
      final StaggeredGridLayoutManager slm = (StaggeredGridLayoutManager) lm;

      if (staggeredPositions == null) {
        staggeredPositions = new int[slm.getSpanCount()];
      }

      int[] firstPositions = slm.findFirstVisibleItemPositions(null);
      slm.findLastVisibleItemPositions(staggeredPositions);

      // The smallest first entry becomes the first visible position and the largest last entry
      // becomes the last.
      int firstPosition = firstPositions[0];
      for (int aStaggeredPosition : firstPositions) {
        if (aStaggeredPosition < firstPosition) {
          firstPosition = aStaggeredPosition;
        }
      }

      firstVisiblePosition = firstPosition;

      // With 2 spans, first positions [4, 3] and last positions [9, 10] give a first visible
      // position of 3 and a last of 10.
      int lastPosition = staggeredPositions[0];
      for (int aStaggeredPosition : staggeredPositions) {
        if (aStaggeredPosition > lastPosition) {
          lastPosition = aStaggeredPosition;
        }
      }

      lastVisiblePosition = lastPosition;
    } else {
      // Thrown for any other layout manager, including custom ones.
      throw new IllegalArgumentException("The layoutManager must be one of " +
          "LinearLayoutManager, GridLayoutManager or StaggeredGridLayoutManager");
    }
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    super.onScrollStateChanged(recyclerView, newState);

    if (RecyclerMode.BOTH != mode && RecyclerMode.BOTTOM != mode) return;

    if (recyclerView.getAdapter() == null) return;

    if (!(recyclerView.getAdapter() instanceof RefreshRecyclerViewAdapter)) return;

    // The adapter is read again on every qualifying state change, so showLoadingFooter and
    // finishLoadingMore work on the one seen most recently.
    adapter = (RefreshRecyclerViewAdapter) recyclerView.getAdapter();
    scrollState = newState;

    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
    // Counts come from the layout manager, so totalItemCount includes headers and footers; with 20
    // items the trigger needs lastVisiblePosition of 19 or more.
    int visibleItemCount = lm.getChildCount();
    int totalItemCount = lm.getItemCount();

    if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
      if (lastVisiblePosition >= totalItemCount - 1 && scrollingDown) {
        if (loadingMore) return;

        // Flipping the flag consumes it, so only one idle event is skipped.
        if (skipNextLoad) {
          skipNextLoad = !skipNextLoad;
          return;
        }

        if (RecyclerMode.BOTH == mode) {
          // A running refresh blocks loading more in BOTH mode.
          if (bothRefreshListener != null && !bothRefreshListener.isRefreshing()) {
            showLoadingFooter(recyclerView);
            bothRefreshListener.onLoadMore();
          }
        } else if (RecyclerMode.BOTTOM == mode) {
          if (loadMoreListener != null && !loadMoreListener.isLoadingMore()) {
            showLoadingFooter(recyclerView);
            loadMoreListener.onLoadMore();
          }
        }
      }
    }
  }

  private void showLoadingFooter(RecyclerView recyclerView){
    loadingMore = true;
    View lastFooterView = adapter.getLastFooterView();
    // The loading layout is taken from the last footer only if it is a RotateLoadingLayout;
    // otherwise the one stored earlier is used.
    if (lastFooterView instanceof RotateLoadingLayout) {
      loadingLayout = (RotateLoadingLayout) lastFooterView;
    }
    lastItemCount = adapter.getItemCount();
    // Scrolling to the last adapter position brings the loading footer into view.
    recyclerView.scrollToPosition(lastItemCount - 1);
    loadingLayout.startLoading();
    loadingLayout.setVisibility(View.VISIBLE);
  }

  public final void finishLoadingMore() {
    if (adapter != null && adapter.getFooterCount() > 0) {
      View lastFooterView = adapter.getLastFooterView();
      // Nothing changes unless the last footer is a RefreshLoadingLayout, so otherwise loadingMore
      // stays set.
      if (lastFooterView instanceof RefreshLoadingLayout) {
        loadingMore = false;
        skipNextLoad = true;
        if (loadingLayout != null) {
          loadingLayout.stopLoading();
        }
      }
    }
  }
}
