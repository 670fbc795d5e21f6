/*
 * Renders a list of BaseItem rows. Each item's layout resource id doubles as its view type, so
 * onCreateViewHolder can inflate that id straight into a BaseHolder, and onBindViewHolder hands
 * the holder back to the item at that position.
 */
package com.cmcm.user.shop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class CustomRecyclerViewAdapter extends RecyclerView.Adapter {

    List<BaseItem> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        BaseHolder holder = (BaseHolder) viewHolder;

        if (items == null) return;
        // Positions past the end of the list are ignored rather than throwing.
        if (items.size() <= i) return;
        BaseItem item = items.get(i);
        if (item != null) {
            item.bindView(holder);
        }
    }

    public CustomRecyclerViewAdapter(List<BaseItem> items) {

        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null) {
            return super.getItemViewType(position);
        }
        if (items.size() > position) {
            return items.get(position).getLayoutId();
        }
        return super.getItemViewType(position);
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        if (items == null) return null;

        // Here i is the layout id returned by getItemViewType, so the row's own layout is
        // inflated.
        return new BaseHolder(LayoutInflater.from(parent.getContext()).inflate(i, parent, false));
    }
}
