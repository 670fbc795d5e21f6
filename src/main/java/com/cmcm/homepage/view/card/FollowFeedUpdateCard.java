/*
 * A placeholder card with no content: getView and createViewHolder both return null and
 * bindViewHolder does nothing, so whatever hosts this card must cope with a null view or holder.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FollowFeedUpdateCard extends BaseCard {
    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        return null;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        return null;
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos, Context context, String dataKey) {
    }
}
