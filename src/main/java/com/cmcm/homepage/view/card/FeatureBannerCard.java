/*
 * Both list paths call bind. bind takes the card data at this row's position from
 * HomePageDataMgr's home page list for pageKey, stores it as cardData, and gives the Banner its
 * callback and data.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.view.Banner;
import com.torrovex.tasksystem.banner.BannerData;
import com.torrovex.tasksystem.banner.BannerManager;

import java.util.List;

/**
 * The rotating banner at the top of the featured list: the card's BannerData, or else the banner
 * list last cached by BannerManager.
 */
public class FeatureBannerCard extends BaseCard {

    public Banner.BannerCallBack bannerCallBack;

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String pageKey) {
        Banner banner = new Banner(context);
        banner.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tag lets CardFactory reuse this card when the row view comes back.
        banner.setTag(R.id.card_id, this);
        return new RecyclerView.ViewHolder(banner) {
        };
    }

    @Override
    public View getView(int position, View convertView, String pageKey, Context context) {
        // A recycled view is reused only if it is already a Banner; otherwise a new one is made.
        Banner banner = convertView instanceof Banner ? (Banner) convertView : new Banner(context);
        banner.setTag(R.id.card_id, this);
        bind(banner, position, pageKey);
        return banner;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String pageKey) {
        bind((Banner) holder.itemView, position, pageKey);
    }

    private void bind(Banner banner, int position, String pageKey) {
        List<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey);
        // With no list or an out-of-range position, bind stops here. cardData, the callback and
        // the banner's contents then stay as they were.
        if (cards == null || position < 0 || position >= cards.size()) {
            return;
        }
        cardData = cards.get(position);
        // Any non-BannerData payload, including null, falls back to BannerManager's cached banner
        // list.
        BannerData data = cardData.data instanceof BannerData ? (BannerData) cardData.data
                : BannerManager.getInstance().bannerData;
        banner.setBannerCallBack(bannerCallBack);
        // When there is no banner data at all, the banner keeps whatever it showed before.
        if (data != null) {
            banner.setData(data);
        }
    }
}
