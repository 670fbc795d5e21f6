/*
 * Collects list items that have been at least partly on screen. Each run walks the children of a
 * GridLayoutManager, keeps those whose position lies in the visible range and whose local visible
 * rectangle has height, and adds the element at that position from getCurrentItems() to
 * reportedItems. Other layout managers are ignored, and the HashSet keeps each item once across
 * runs.
 */
package com.cmcm.util;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashSet;
import java.util.List;

/**
 * 记录列表页已显示的item
 * 
 * @param <T>
 */
public abstract class ReportViewRunnable<T>  implements Runnable {

	private RecyclerView.LayoutManager layoutManager;
	private List<T> currentItems;
	private Activity activity;

	public abstract List<T> getCurrentItems();

	public HashSet<T> reportedItems = new HashSet<T>();

	public ReportViewRunnable(RecyclerView.LayoutManager mLayoutManager,Activity activity) {
		this.layoutManager = mLayoutManager;
		this.activity = activity;
	}


	@Override
	public void run() {
		// Nothing is recorded once the activity is finishing or destroyed.
		if(activity == null || activity.isFinishing() || activity.isDestroyed() || layoutManager == null)
			return;
		
		try {
			if (layoutManager instanceof GridLayoutManager) {
				GridLayoutManager layoutManagerL = (GridLayoutManager) layoutManager;
				int startPos = layoutManagerL.findFirstVisibleItemPosition();
				int endPos = layoutManagerL.findLastVisibleItemPosition();
				StringBuilder builder = new StringBuilder();
				builder.append("startPos ").append(startPos).append(" endPos ").append(endPos)
						.append(" layoutManager.getChildCount() ").append(layoutManagerL.getChildCount());
				// Negative positions mean no item is laid out yet.
				if (startPos < 0 || endPos < 0 || layoutManagerL.getChildCount() <= 0) {
					return;
				}
				for (int i = 0; i < layoutManagerL.getChildCount(); ++i) {
					View currView = layoutManager.getChildAt(i);
					int pos = layoutManager.getPosition(currView);
					if (pos < startPos) {
						continue;
					} else if (pos > endPos) {
						continue;
					}
					Rect rect = new Rect();
					currView.getLocalVisibleRect(rect);
					if (rect.bottom - rect.top > 0) {
						currentItems = getCurrentItems();
						// pos indexes getCurrentItems(), so that list must follow adapter order;
						// positions beyond its size are skipped.
						if (currentItems != null && currentItems.size() > 0 && pos < currentItems.size()) {
							reportedItems.add(currentItems.get(pos));
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
