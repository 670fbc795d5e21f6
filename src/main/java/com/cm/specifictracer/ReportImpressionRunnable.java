/*
 * Finds which feed cards in a RecyclerView are more than half on screen and adds an impression
 * event for each to SpecificTracerReport. setCards stores the card list and posts this runnable on
 * the main-thread handler one second later, replacing any run still waiting; cancel drops that
 * waiting run. run reads the visible position range from the layout manager. reportVisible then
 * checks each attached child in that range, turning its adapter position into a list index by
 * subtracting basePosition.
 */
package com.cm.specifictracer;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.bo.CardDataBO;

import java.util.HashSet;
import java.util.List;

/**
 * Runs on the main thread handler and reports an impression for each feed card that is more than
 * half visible.
 */
public class ReportImpressionRunnable implements Runnable {
    public List<CardDataBO> cards;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Adapter position of the first card. It starts at 0, and resetBasePosition makes it 1, so
     * with base 1 position 3 maps to cards index 2.
     */
    public int basePosition;
    /**
     * Every feed reported here is added to this set; nothing in this class reads or clears it.
     */
    public HashSet<FeedBO> reportedFeeds = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ReportImpressionRunnable(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public final void resetBasePosition() {
        this.basePosition = 1;
    }

    @Override
    public void run() {
        try {
            if(this.layoutManager != null) {
                int startPos;
                int endPos;
                // Only staggered and grid managers are handled; any other manager, including a
                // plain LinearLayoutManager, makes run do nothing.
                if(this.layoutManager instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager staggered = (StaggeredGridLayoutManager)this.layoutManager;
                    startPos = -1;
                    endPos = -1;
                    int[] firstPositions = staggered.findFirstVisibleItemPositions(null);
                    int[] lastPositions = staggered.findLastVisibleItemPositions(null);
                    if(firstPositions.length > 0 && lastPositions.length > 0) {
                        // The range takes the smallest first position and the largest last
                        // position over all spans. Empty arrays leave both ends at -1.
                        for(int p : firstPositions) {
                            // For first positions {4, 2} and last positions {7, 9}, the range is 2
                            // to 9; a span reporting -1 is skipped.
                            if(p != -1 && (startPos == -1 || p < startPos)) {
                                startPos = p;
                            }
                        }
                        for(int p : lastPositions) {
                            if(p > endPos) {
                                endPos = p;
                            }
                        }
                    }

                    this.reportVisible(staggered, startPos, endPos);
                } else if(this.layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager grid = (GridLayoutManager)this.layoutManager;
                    startPos = grid.findFirstVisibleItemPosition();
                    endPos = grid.findLastVisibleItemPosition();
                    this.reportVisible(grid, startPos, endPos);
                }
            }
        } catch (Exception e) {
            // Any failure while querying views is printed and swallowed, so a bad scan never
            // propagates into the main looper.
            e.printStackTrace();
        }

    }

    private void reportVisible(RecyclerView.LayoutManager manager, int startPos, int endPos) {
        new StringBuilder("startPos ").append(startPos).append(" endPos ").append(endPos);
        new StringBuilder("getChildCount ").append(manager.getChildCount());
        // Nothing is reported when either end is -1, which the managers return when no item is
        // visible.
        if(startPos != -1 && endPos != -1 && manager.getChildCount() > 0) {
            for(int i = 0; i < manager.getChildCount(); ++i) {
                View childView = this.layoutManager.getChildAt(i);
                int position = this.layoutManager.getPosition(childView);
                if(position >= startPos && position <= endPos) {
                    // Example: a 400-pixel card with a 240-pixel visible rect gives 0.6 and is
                    // reported; with 200 visible it gives exactly 0.5 and is not.
                    float h = childView.getHeight();
                    Rect visibleRect = new Rect();
                    childView.getLocalVisibleRect(visibleRect);
                    float visibleH = visibleRect.bottom - visibleRect.top;
                    new StringBuilder("view h ").append(h).append(" visibleH ").append(visibleH);
                    // a view counts as seen once more than half of it is visible
                    if(visibleH / h > 0.5F) {
                        int index = position - this.basePosition;
                        // Positions that fall outside the card list, such as those before
                        // basePosition, give an out-of-range index and are skipped.
                        if(this.cards != null && this.cards.size() > 0 && index < this.cards.size() && index >= 0) {
                            CardDataBO card = this.cards.get(index);
                            // Only cards whose data is a FeedBO are reported. Repeats of a feed
                            // are filtered by SpecificTracerReport's rid plus resourceId key.
                            if(card != null && card.data != null && card.data instanceof FeedBO) {
                                FeedBO feed = (FeedBO)card.data;
                                SpecificTracerReport.getInstance().addImpressionEvent(feed.rid, feed.resourceId, feed.c, feed.d);
                                this.reportedFeeds.add(feed);
                            }
                        }
                    }
                }
            }
        }

    }

    public final void setCards(List<CardDataBO> cards) {
        this.cards = cards;
        // Removing first keeps at most one run waiting, so a burst of setCards calls gives a
        // single scan one second after the last call.
        this.mainHandler.removeCallbacks(this);
        this.mainHandler.postDelayed(this, 1000L);
    }

    public final void cancel() {
        this.mainHandler.removeCallbacks(this);
    }
}
