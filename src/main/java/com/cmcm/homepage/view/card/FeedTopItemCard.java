/*
 * Provides the header card at the top of feed lists in one of four layouts chosen by layoutType:
 * 1, 3 and 2 each have their own layout, and any other value uses the personal layout. layoutType
 * is read when views and holders are created, so it must be set before then; the holder also uses
 * it to decide which optional views to find. bindItem then adjusts the view per layout: type 2
 * takes the height field as its height, type 3 shows the count field, and the rest hide the more
 * container and route top item clicks to onClick. hideItem hides the top item in any layout.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;

/**
 * 动态列表顶部卡片
 */
public class FeedTopItemCard extends BaseCard implements View.OnClickListener {

    /**
     * Video count shown by layout 3, starting at 0.
     */
    private int count = 0;

    private RotateAnimation rotateAnimation;

    /**
     * Height in pixels applied to the root of layout 2.
     */
    public int height = 0;
    /**
     * Key for the ref count. It is separate from the dataKey parameters, which select the card
     * list.
     */
    public String dataKey;
    public boolean hideItem = false;

    public int layoutType = 1;
    private boolean animating = false;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, Context context, String
            dataKey) {
        LayoutInflater inflater;
        int layout;
        if (layoutType == 1) {
            inflater = LayoutInflater.from(context);
            layout = R.layout.card_feed_top_item_follow;
        } else if (layoutType == 3) {
            inflater = LayoutInflater.from(context);
            layout = R.layout.card_feed_top_item_other;
        } else if (layoutType == 2) {
            inflater = LayoutInflater.from(context);
            layout = R.layout.card_feed_top_item_user_info;
        } else {
            inflater = LayoutInflater.from(context);
            layout = R.layout.card_feed_top_item_personal;
        }

        View view = inflater.inflate(layout, viewGroup, false);
        view.setTag(R.id.card_id, this);
        FeedTopItemViewHolder holder = new FeedTopItemViewHolder(view);
        return holder;

    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context,
                               String dataKey) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        int curSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                dataKey).size();
        if (position < 0 || position > (curSize - 1)) {
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        View view = viewHolder.itemView;

        // The field is used here, not the parameter. With an empty field, or on the getView path,
        // count keeps its previous value.
        if (!TextUtils.isEmpty(this.dataKey)) {
            count = HomePageDataMgr.getInstance().getRefCount(this.dataKey);
        }

        bindItem(view, cardDataBO, context);
    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {

        FeedTopItemViewHolder holder;
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        if (convertView != null && convertView.getTag() instanceof FeedTopItemViewHolder) {
            holder = (FeedTopItemViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater;
            int layout;
            if (layoutType == 1) {
                inflater = LayoutInflater.from(context);
                layout = R.layout.card_feed_top_item_follow;
            } else if (layoutType == 3) {
                inflater = LayoutInflater.from(context);
                layout = R.layout.card_feed_top_item_other;
            } else if (layoutType == 2) {
                inflater = LayoutInflater.from(context);
                layout = R.layout.card_feed_top_item_user_info;
            } else {
                inflater = LayoutInflater.from(context);
                layout = R.layout.card_feed_top_item_personal;
            }

            convertView = inflater.inflate(layout, null);
            holder = new FeedTopItemViewHolder(convertView);
        }
        bindItem(convertView, cardDataBO, context);
        return convertView;
    }

    private void bindItem(View view, CardDataBO cardDataBO, Context context) {
        cardData = cardDataBO;
        final FeedTopItemViewHolder holder = (FeedTopItemViewHolder) view.getTag();
        if (layoutType == 2) {
            // Params are null for a view inflated without a parent, as getView does, so the height
            // is applied only once they exist.
            if (holder.itemView.getLayoutParams() != null) {
                holder.itemView.getLayoutParams().height = height;
            }
        } else if (layoutType == 3) {
            if (count <= 1) {
                holder.videoCountText.setText(count + " " + context.getResources().getString(R
                        .string.cheez));
            } else {
                holder.videoCountText.setText(count + " " + context.getResources().getString(R
                        .string.cheez));
            }
        } else {
            holder.moreContainer.setVisibility(View.GONE);
            holder.topItemView.setOnClickListener(this);
        }
        // This only ever hides the top item; clearing hideItem later does not make an already
        // hidden view visible again.
        if (hideItem && holder.topItemView != null) {
            holder.topItemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the ins_item_more_container id is handled, and it sends action 18 with no payload.
        // Any other view id does nothing.
        switch (view.getId()) {
            case R.id.ins_item_more_container:
                if (listener != null) {
                    listener.onCardAction((byte) 18, (Object) null);
                }
                break;
        }
    }

    /**
     * Turning animating off cancels and releases any held rotation; turning it on only records the
     * flag.
     */
    public final void setAnimating(boolean val) {
        animating = val;
        if (!val) {
            if (this.rotateAnimation != null) {
                this.rotateAnimation.cancel();
                this.rotateAnimation = null;
            }
        }
    }

    /**
     * An inner class, so it can read the card's layoutType at construction. refreshView is found
     * only for layout 1 and videoCountText only for layout 3; otherwise they stay null. It stores
     * itself as the root's plain tag for bindItem.
     */
    final class FeedTopItemViewHolder extends RecyclerView.ViewHolder {
        View topItemView;
        View moreContainer;
        View refreshView;
        TextView videoCountText;

        public FeedTopItemViewHolder(View view) {
            super(view);
            this.topItemView = view.findViewById(R.id.feed_top_item);
            this.moreContainer = view.findViewById(R.id.ins_item_more_container);
            if (FeedTopItemCard.this.layoutType == 1) {
                this.refreshView = view.findViewById(R.id.img_refresh_moments);
            }
            if (FeedTopItemCard.this.layoutType == 3) {
                this.videoCountText = (TextView) view.findViewById(R.id
                        .anchor_feed_top_video_count);
            }
            view.setTag(this);
        }
    }
}
