/*
 * Supplies a fixed header row for the list-adapter path: getView inflates item_live_record_top
 * once, keeps an ItemHolder in the view's tag, and returns a reused view untouched, while the
 * RecyclerView methods build and bind nothing.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.shorts.R;

public class PersonalRecordTopItemCard extends BaseCard {
    @Override
    public final View getView(final int position, View convertView, final String dataKey, final Context context) {
       ItemHolder itemHolder;
        // The instanceof check makes sure a recycled view built by another card type is not reused
        // here; such a view is replaced by a fresh inflation.
        if (convertView != null && convertView.getTag() instanceof ItemHolder) {
            itemHolder = (ItemHolder) convertView.getTag();
        } else {
            itemHolder = new ItemHolder();
            // The view is inflated without a parent, so no layout parameters come from a
            // container.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_live_record_top, null);
            itemHolder.replayTopView = convertView.findViewById(R.id.txt_replay_top);
            convertView.setTag(itemHolder);
        }
        return convertView;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String key) {
        return null;
    }

    @Override
    public final void bindViewHolder(final RecyclerView.ViewHolder holder, final int position, final Context context, final String dataKey) {
    }

    static final class ItemHolder{
        View replayTopView;
    }
}
