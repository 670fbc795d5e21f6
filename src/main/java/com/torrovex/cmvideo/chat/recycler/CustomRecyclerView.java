/*
 * Extends RecyclerView to turn its scroll events into two simpler callbacks: whether a scroll is
 * in progress, and which item positions are visible. Each constructor builds the same inner
 * OnScrollListener, turns off item animations and then calls init, which registers that listener.
 * The single OnCustomScrollListener passed to setOnCustomScrollListener receives the translated
 * events. The scrolling flag is shared by the listener and init.
 */
package com.torrovex.cmvideo.chat.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CustomRecyclerView extends RecyclerView {
    /**
     * True while the list is being dragged or is settling, and false once idle. Only the inner
     * listener and init change it.
     */
    private boolean scrolling;
    /**
     * Holds a single receiver: setting a new one replaces the old one, and null turns off both
     * callbacks.
     */
    private OnCustomScrollListener scrollCallback;
    /**
     * Every constructor assigns this before init runs, because init registers whatever the field
     * holds at that moment.
     */
    RecyclerView.OnScrollListener scrollListener;

    public interface OnCustomScrollListener {
        /**
         * Called on every scroll state change, even when isScrolling stays the same. For example,
         * dragging followed by settling reports true both times.
         */
        void onScrollingChanged(boolean isScrolling, int scrollState);

        /**
         * Called on every scroll step with the positions the LinearLayoutManager reports.
         */
        void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem);
    }

    public CustomRecyclerView(Context context) {
        super(context);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
                super.onScrollStateChanged(recyclerView, i);
                // Dragging and settling both count as scrolling, and idle ends it. Any other state
                // value leaves the flag as it was.
                switch (i) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrolling = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        scrolling = true;
                        break;
                }
                if (scrollCallback != null) {
                    scrollCallback.onScrollingChanged(scrolling, i);
                }
            }

            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView != null) {
                    // The cast requires a LinearLayoutManager or a subclass; any other layout
                    // manager throws ClassCastException here.
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (linearLayoutManager != null) {
                        // Either position can be RecyclerView.NO_POSITION (-1) when nothing is
                        // laid out, and it is passed on unchanged.
                        int findFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                        int findLastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                        if (scrollCallback != null) {
                            scrollCallback.onVisibleRangeChanged(findFirstVisibleItemPosition, findLastVisibleItemPosition);
                        }
                        new StringBuilder("onScrolled firstVisibleItem = ").append(findFirstVisibleItemPosition).append(" lastVisibleItem = ").append(findLastVisibleItemPosition);
                    }
                }
            }
        };
        // With a null item animator, adapter change notifications take effect at once, with no
        // change animations.
        setItemAnimator(null);
        init();
    }

    /**
     * Same setup as the one-argument constructor, used when inflating from XML attributes.
     */
    public CustomRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
                super.onScrollStateChanged(recyclerView, i);
                switch (i) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrolling = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        scrolling = true;
                        break;
                }
                if (scrollCallback != null) {
                    scrollCallback.onScrollingChanged(scrolling, i);
                }
            }

            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView != null) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (linearLayoutManager != null) {
                        int findFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                        int findLastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                        if (scrollCallback != null) {
                            scrollCallback.onVisibleRangeChanged(findFirstVisibleItemPosition, findLastVisibleItemPosition);
                        }
                        new StringBuilder("onScrolled firstVisibleItem = ").append(findFirstVisibleItemPosition).append(" lastVisibleItem = ").append(findLastVisibleItemPosition);
                    }
                }
            }
        };
        setItemAnimator(null);
        init();
    }

    /**
     * Same setup again, with a default style attribute as well.
     */
    public CustomRecyclerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
                super.onScrollStateChanged(recyclerView, i);
                switch (i) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrolling = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        scrolling = true;
                        break;
                }
                if (scrollCallback != null) {
                    scrollCallback.onScrollingChanged(scrolling, i);
                }
            }

            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView != null) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (linearLayoutManager != null) {
                        int findFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                        int findLastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                        if (scrollCallback != null) {
                            scrollCallback.onVisibleRangeChanged(findFirstVisibleItemPosition, findLastVisibleItemPosition);
                        }
                        new StringBuilder("onScrolled firstVisibleItem = ").append(findFirstVisibleItemPosition).append(" lastVisibleItem = ").append(findLastVisibleItemPosition);
                    }
                }
            }
        };
        setItemAnimator(null);
        init();
    }

    /**
     * Resets the flag and attaches the listener. It must run after scrollListener has been
     * assigned.
     */
    private void init() {
        scrolling = false;
        addOnScrollListener(scrollListener);
    }

    /**
     * Can be called at any time. Events that arrive before a receiver is set are dropped, because
     * the inner listener only checks for null.
     */
    public void setOnCustomScrollListener(OnCustomScrollListener onCustomScrollListener) {
        scrollCallback = onCustomScrollListener;
    }
}
