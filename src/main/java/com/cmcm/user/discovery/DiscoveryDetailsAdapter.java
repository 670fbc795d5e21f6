/*
 * Adapts the card list that HomePageDataMgr holds for one tag into RecyclerView rows. It keeps no
 * list of its own and rereads the manager on every count and type query. Entries with cardType 4
 * become discovery-detail cards built by CardFactory; anything else maps to an empty placeholder
 * view. Binding hands each card the shared download wrapper and whether the tag is "49", which
 * turns on ranking. onDataChanged repaints the whole list.
 */
package com.cmcm.user.discovery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;

public class DiscoveryDetailsAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {

    private OnCardListener cardListener = null;
    private Context context;
    private String tagId;
    private boolean isSpecialTag;
    private VideoListDownloadWrapper downloadWrapper;

    public DiscoveryDetailsAdapter(Context context, VideoListDownloadWrapper downloadWrapper, String tagId) {
        this.context = context;
        this.downloadWrapper = downloadWrapper;
        this.tagId = tagId;
        this.isSpecialTag = tagId.equals("49");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Negative types come from getItemViewType for missing or unsupported entries; they get a
        // blank view holder that binds to nothing.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        // Non-negative view types are CardType ordinals, so they index straight into values().
        BaseCard.CardType type = BaseCard.CardType.values()[viewType];
        BaseCard card = CardFactory.createCard(type);
        return card.createViewHolder(parent, context, tagId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null)
            return;
        View itemView = holder.itemView;
        if (itemView == null)
            return;
        // Only holders whose view carries a DiscoveryDetailsCard tag are bound; a blank
        // placeholder has no tag and is skipped.
        Object tag = itemView.getTag(R.id.card_id);
        if (tag instanceof DiscoveryDetailsCard) {
            DiscoveryDetailsCard card = (DiscoveryDetailsCard) tag;
            card.downloadWrapper = downloadWrapper;
            card.showRanking = isSpecialTag;
            card.bindViewHolder(holder, position, context, tagId);
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, tagId);
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, tagId);
        // Returns -1 when there is no list or the position is past the end, e.g. position 5 with 5
        // cards.
        if (list == null || position >= list.size())
            return -1;
        CardDataBO cardDataBO = list.get(position);
        if (cardDataBO.cardType == 4) {
            return BaseCard.CardType.CARD_DISCOVERY_DETAILS_ITEM.ordinal();
        } else {
            return -1;
        }
    }

    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }
}
