/*
 * Feeds a list view (getCount/getView style) from the home-page cards that HomePageDataMgr stores
 * under channelId written as a string. Placeholder rows map to CARD_VIDEO_LAST, cardType 1 rows to
 * CARD_VIDEO_NEARBY, and all other rows to an unbound view. getView asks getItemViewType for a
 * CardType ordinal, has CardFactory create a card from that type and convertView, configures it,
 * lets it produce the row view and tags that view with the card under R.id.card_id. Every method
 * reads the list from the manager again, and onDataChanged redraws through notifyDataSetChanged.
 */
package com.cmcm.user.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.adapter.AbsVideoListAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.homepage.view.card.VideoNearbyCard;
import com.cmcm.shorts.R;

import java.util.ArrayList;

public class VideoNearbyAdapter extends AbsVideoListAdapter implements HomePageDataMgr.DataChanged {
    /**
     * Handed to each VideoLastCard as its state in getView.
     */
    private int mode;
    private int channelId;

    @Override
    public int getCount() {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE,  channelId  + "");
        if (followBOs != null) {
            return followBOs.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE,  channelId  + "");
        if (null != followBOs) {
            // There is no bounds check, so callers must pass a position below getCount.
            CardDataBO item = followBOs.get(position);
            return item;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE,  channelId  + "");
        if (null != followBOs) {
            CardDataBO item = followBOs.get(position);
            // The id is the card's int hash widened to long, or 0 when the manager has no list.
            return item.hashCode();
        }
        return 0L;
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE,  channelId  + "");

        if (null != followBOs
                && position < followBOs.size()) {
            CardDataBO bo = followBOs.get(position);

            BaseCard.CardType cardType;
            // Example: a placeholder gives CARD_VIDEO_LAST whatever its cardType, cardType 1 gives
            // CARD_VIDEO_NEARBY, and any other value returns -1 straight away.
            if (bo.isPlaceholder) {
                cardType = BaseCard.CardType.CARD_VIDEO_LAST;
            } else if (bo.cardType == 1) {
                cardType = BaseCard.CardType.CARD_VIDEO_NEARBY;
            } else {
                return -1;
            }
            if (null != cardType) {
                return cardType.ordinal();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // One view type per CardType constant keeps each ordinal from getItemViewType inside
        // 0..count-1, as list view types must be; -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so
        // such rows are not recycled.
        return BaseCard.CardType.values().length;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        // Rows with no view type get convertView, or an empty view, back unbound.
        if (viewType == -1)
            return convertView != null ? convertView : new View(parent.getContext());

        BaseCard model = CardFactory.createCard(
                BaseCard.CardType.values()[viewType], convertView
        );

        // Nearby cards receive channelId as cardKey and the current videoCardListener; placeholder
        // cards receive mode as their state.
        if (model instanceof VideoNearbyCard){
            ((VideoNearbyCard) model).cardKey = channelId;
            ((VideoNearbyCard) model).videoListener = videoCardListener;
        }
        else if (model instanceof VideoLastCard)
            (( VideoLastCard) model).state = mode;

        // The card produces the row view, and tagging that view with the card under R.id.card_id
        // keeps the model reachable from the view.
        View v = model.getView(position, convertView, "11", parent.getContext());
        v.setTag(R.id.card_id, model);

        return v;
    }


    /**
     * This field is package-private and is not assigned in this class; getView hands its current
     * value to each nearby card.
     */
    VideoNearbyCard.OnVideoCardListener videoCardListener;


    @Override
    public void onClick(View v) {

    }

    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }
}
