/*
 * Shared base for the gallery's RecyclerView adapters. It holds the item list, the context, an
 * inflater built from that context, an optional image display listener and an optional click
 * listener. Each subclass overrides both holder creation and binding, and reads these protected
 * fields directly.
 */
package com.cmcm.letter.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cmcm.letter.gallery.core.AnimateFirstDisplayListener;
import com.cmcm.letter.gallery.listener.OnRecyclerViewClickListener;

import java.util.List;

public class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	protected List<T> items;
	protected Context context;
	protected LayoutInflater inflater;

	protected AnimateFirstDisplayListener imageDisplayListener;

	protected BaseRecyclerAdapter(Context context, List<T> list) {
		this.context = context;
		this.items = list;
		this.inflater = LayoutInflater.from(this.context);
	}

	protected OnRecyclerViewClickListener itemClickListener;

	@Override
	public int getItemCount() {
		// A null list counts as empty, so no rows are shown instead of failing.
		return items == null ? 0 : items.size();
	}

	public final void setItemClickListener(OnRecyclerViewClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		return null;
	}

}
