/*
 * Caches each findViewById result by id in a SparseArray, so repeated binds of a recycled row skip
 * the lookup; findView casts the view to whatever type the caller expects.
 */
package com.cmcm.user.shop.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class BaseHolder extends RecyclerView.ViewHolder {
	private final SparseArray<View> views;

	public BaseHolder(View itemView) {
		super(itemView);
		views = new SparseArray<>();
	}

	@SuppressWarnings("unchecked")
	public final <T extends View> T findView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = itemView.findViewById(id);
			views.put(id, view);
		}
		return (T) view;
	}
}
