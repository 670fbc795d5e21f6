/*
 * Places a RecyclerView, built in the constructor, inside a SwipeRefreshLayout. The layout's pull
 * gesture drives refresh, and a scroll listener supplied by the caller drives loading at the end.
 * A pull calls the pull-down listener and then the refresh listener; both are public fields that
 * the adapter manager fills. setMode gates the pull by enabling this layout and copies the mode
 * into the load-more listener. Touch events pass an on/off switch and an optional interceptor
 * before they reach the list.
 */
package com.cmcm.recyclelibrary;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.cmcm.recyclelibrary.listener.LoadMoreRecyclerListener;
import com.cmcm.recyclelibrary.listener.OnBothRefreshListener;
import com.cmcm.recyclelibrary.listener.OnPullDownListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;

/**
 * A RecyclerView that refreshes when pulled down (TOP, BOTH) and loads more when scrolled to its
 * end (BOTTOM, BOTH). A RefreshRecyclerAdapterManager attaches the adapter and the listeners.
 */
public class RefreshRecyclerView extends SwipeRefreshLayout {

  public RecyclerView recyclerView;
  public RecyclerMode mode = RecyclerMode.NONE;
  public OnPullDownListener pullDownListener;
  public OnBothRefreshListener refreshListener;
  /**
   * Also added to recyclerView as a scroll listener; setLoadMoreRecyclerListener keeps at most one
   * attached.
   */
  public LoadMoreRecyclerListener loadMoreRecyclerListener;

  private boolean enabledTouch = true;
  private TouchMoveListener touchListener;
  private IOnHeaderViewonPositionChange positionChangeListener;

  public RefreshRecyclerView(Context context) {
    this(context, null);
  }

  public RefreshRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    recyclerView = new RecyclerView(context);
    addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // Both listeners run on the same pull, pull-down first, and either may be null.
    setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh() {
        if (pullDownListener != null) {
          pullDownListener.onPullDown();
        }
        if (refreshListener != null) {
          refreshListener.onRefresh();
        }
      }
    });
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView view, int dx, int dy) {
        if (positionChangeListener != null) {
          // Reports on every scroll callback, even when the first visible position is unchanged,
          // and gives NO_POSITION for other layout managers.
          positionChangeListener.onPositionChange(firstVisiblePosition());
        }
      }
    });
    // Starts with the pull gesture off, so the list never refreshes until a mode turns it on.
    setMode(RecyclerMode.NONE);
  }

  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  /** TOP and BOTH turn pull-to-refresh on; BOTTOM and BOTH turn loading more on. */
  public void setMode(RecyclerMode mode) {
    this.mode = mode;
    // Disabling this SwipeRefreshLayout turns off only the pull gesture; the list still scrolls.
    setEnabled(mode == RecyclerMode.TOP || mode == RecyclerMode.BOTH);
    if (loadMoreRecyclerListener != null) {
      // Copies the mode, so the load-more listener holds the same setting as this view.
      loadMoreRecyclerListener.mode = mode;
    }
  }

  public void setLoadMoreRecyclerListener(LoadMoreRecyclerListener listener) {
    // Removes the old listener first, so only the newest one stays on the list. The new listener
    // must not be null, because it is used at once.
    if (loadMoreRecyclerListener != null) {
      recyclerView.removeOnScrollListener(loadMoreRecyclerListener);
    }
    loadMoreRecyclerListener = listener;
    listener.mode = mode;
    recyclerView.addOnScrollListener(listener);
  }

  /** Shows the pull-down spinner; the caller starts the request itself. */
  public void startRefresh() {
    // When the mode has turned the pull off, no spinner shows.
    if (isEnabled()) {
      setRefreshing(true);
    }
  }

  /** Ends a pull-down refresh and a load at the end, hiding both indicators. */
  public void onRefreshComplete() {
    setRefreshing(false);
    if (loadMoreRecyclerListener != null) {
      loadMoreRecyclerListener.finishLoadingMore();
    }
  }

  /**
   * finishLoading, stopRefresh, completeLoading and onLoadComplete all do exactly what
   * onRefreshComplete does.
   */
  public void finishLoading() {
    onRefreshComplete();
  }

  public void stopRefresh() {
    onRefreshComplete();
  }

  public void completeLoading() {
    onRefreshComplete();
  }

  public void onLoadComplete() {
    onRefreshComplete();
  }

  public boolean isAtTop() {
    // True when the list cannot scroll further up, which also holds for an empty list or one too
    // short to scroll.
    return !recyclerView.canScrollVertically(-1);
  }

  public void setNestedScroll(boolean enabled) {
    recyclerView.setNestedScrollingEnabled(enabled);
  }

  /** With touch turned off, the list takes no touch at all (no scroll, no pull). */
  public void setEnabledTouch(boolean enabledTouch) {
    this.enabledTouch = enabledTouch;
  }

  public void setTouchListener(TouchMoveListener touchListener) {
    this.touchListener = touchListener;
  }

  public void setOnHeaderViewonPositionChange(IOnHeaderViewonPositionChange listener) {
    this.positionChangeListener = listener;
  }

  public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
    recyclerView.addItemDecoration(decoration);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (!enabledTouch) {
      // Returning true claims the event without passing it to the pull gesture or the list.
      return true;
    }
    // The interceptor sees every event, including down and up as well as moves, and a true return
    // swallows that event.
    if (touchListener != null && touchListener.onTouchMove(ev)) {
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  private int firstVisiblePosition() {
    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
    if (lm instanceof LinearLayoutManager) {
      return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
    }
    if (lm instanceof StaggeredGridLayoutManager) {
      int[] positions = ((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null);
      // Each span reports its own first visible item, and the smallest one is the first visible
      // overall; an empty array gives NO_POSITION.
      int first = positions.length > 0 ? positions[0] : RecyclerView.NO_POSITION;
      for (int position : positions) {
        first = Math.min(first, position);
      }
      return first;
    }
    return RecyclerView.NO_POSITION;
  }

  /** Told the first visible item position as the list scrolls. */
  public interface IOnHeaderViewonPositionChange {
    void onPositionChange(int position);
  }

  /** Sees each touch event first; returning true keeps it from the list. */
  public interface TouchMoveListener {
    boolean onTouchMove(MotionEvent ev);
  }
}
