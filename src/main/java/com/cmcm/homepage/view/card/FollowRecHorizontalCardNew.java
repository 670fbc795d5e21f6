/*
 * Renders the newer follow-recommendation card with a FollowRecommendViewNew in list mode and in
 * RecyclerView mode. In list mode, views are reused only for the same dataKey, and their height
 * follows the data's isExpanded flag. Both modes fetch the CardDataBO for a position from
 * HomePageDataMgr and pass it, along with the position, to bindRecommendViewNew. That method
 * scrolls expanded cards back to the top before binding.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.recommend.view.view.FollowRecommendViewNew;

public class FollowRecHorizontalCardNew  extends BaseCard {
    FollowRecHorizontalCardNew() {
    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        // Reuse the existing view if we can.
        View v = convertView;
        // The data is fetched first, because its isExpanded flag sets the layout params in both
        // the new-view and the reuse branch.
        CardDataBO data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        if (v == null) {
            v = new FollowRecommendViewNew(context);
            if (data.isExpanded) {
                // 卡片隐藏时，高度设为1
                v.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 1));
            } else {
                // A new view wraps its content when not hidden and gets height 1 when hidden.
                v.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // 记录当前dataKey，确保View被复用时不错乱
            v.setTag(R.layout.card_follow_rec_new_item, dataKey);
        } else {
            // 判断当前View与dataKey是否一致
            Object tag = v.getTag(R.layout.card_follow_rec_new_item);
            // A stored dataKey that matches under the card_follow_rec_new_item key means the view
            // was built for this data set and can be reused; anything else, including a missing
            // tag, gets a new view.
            if (tag != null && tag instanceof String && TextUtils.equals(dataKey, (String) tag)) {
                // 相等 do nothing
            } else {
                // dataKey变化，创建新实例
                v = new FollowRecommendViewNew(context);
                // 更新当前dataKey
                v.setTag(R.layout.card_follow_rec_new_item, dataKey);
            }
            // On reuse, the layout params follow whether the data is hidden.
            if (data.isExpanded) {
                // 卡片隐藏时，高度设为1
                v.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 1));
            } else {
                v.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // The list position is passed through to the view's bindData together with the card data.
        bindRecommendViewNew(v, data, position);
        return v;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        FollowRecommendViewNew recommendView = new FollowRecommendViewNew(context);
        recommendView.setTag(R.id.card_id, this);
        return new FollowRecHorizontalCardNewHolder(recommendView);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos, Context context, String dataKey) {
        if (holder == null || holder.itemView == null) return;
        if (context == null) return;
        int maxSize;
        maxSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size() - 1;
        // Out-of-range positions are ignored. For example, with 3 cards maxSize is 2, so pos 3
        // returns without binding.
        if (pos < 0 || (pos > maxSize)) {
            return;
        }
        CardDataBO cardDataBO;
        cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(pos);

        bindRecommendViewNew(holder.itemView, cardDataBO, pos);
    }

    private void bindRecommendViewNew(View view, CardDataBO cardDataBO, int pos) {
        this.cardData = cardDataBO;
        FollowRecommendViewNew recommendView = (FollowRecommendViewNew) view;
        // An expanded card is scrolled to the top before the new data is bound, so a reused view
        // does not keep an old scroll offset.
        if (cardDataBO.isExpanded) {
            recommendView.scrollToTop();
        }
        recommendView.bindData(cardDataBO, pos);
    }

    /**
     * The holder stores itself as its item view's plain tag; the card itself sits under
     * R.id.card_id, so the two tags do not overwrite each other.
     */
    final class FollowRecHorizontalCardNewHolder extends RecyclerView.ViewHolder {
        public FollowRecHorizontalCardNewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }
}
