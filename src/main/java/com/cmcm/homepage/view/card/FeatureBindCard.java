/*
 * Shows an account-binding prompt in the home page list, using a FeatureBindView built in code.
 * Binding fetches the card data at the given position of the HOME_PAGE list for the data key,
 * reports a show event, passes showType to the view and routes its two callbacks to the card
 * listener. onFacebookClick sends action 26 and onContactClick sends action 27, each with the
 * bound data.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.view.FeatureBindView;

/**
 * 绑定账号卡片
 */

public class FeatureBindCard extends BaseCard {

    /**
     * 显示形式
     */
    public int showType;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, Context context,
            String dataKey) {
        FeatureBindView featureBindView = new FeatureBindView(context);
        featureBindView.setTag(R.id.card_id, this);
        FeatureBindViewHolder holder = new FeatureBindViewHolder(featureBindView);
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
        // The list is read twice, once for the size and once for the item. Since position >
        // curSize - 1 is the same as position >= curSize, an empty list (curSize 0) makes every
        // bind return with the view untouched.
        int curSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                dataKey).size();
        if (position < 0 || position > (curSize - 1)) {
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        View view = viewHolder.itemView;
        // Kept on the card rather than captured, so the click callbacks send whichever data was
        // last bound to this card.
        cardData = cardDataBO;
        GuideDataManager.getInstance().trackShowType(cardDataBO.data, (byte) 1);
        // 获取数据管理器实例
        HomePageDataMgr.getInstance();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        FeatureBindView featureBindView = (FeatureBindView) view;
        featureBindView.setShowType(showType);
        // Each bind replaces the listener, and a callback does nothing while the card listener or
        // cardData is null.
        featureBindView.setOnBindClickListener(new FeatureBindView.OnBindClickListener() {
            @Override
            public void onFacebookClick() {
                if (listener != null && cardData != null) {
                    listener.onCardAction((byte) 26, cardData.data);
                }
            }

            @Override
            public void onContactClick() {
                if (listener != null && cardData != null) {
                    listener.onCardAction((byte) 27, cardData.data);
                }
            }
        });
    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        return null;
    }

    static final class FeatureBindViewHolder extends RecyclerView.ViewHolder {

        public FeatureBindViewHolder(View itemView) {
            super(itemView);
        }
    }

}
