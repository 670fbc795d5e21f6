/*
 * Feeds a list view (getCount/getView style) from the home-page cards that HomePageDataMgr stores
 * under key "9". Placeholder rows map to CARD_VIDEO_LAST, cardType 1 rows to CARD_VIDEO_NEW, and
 * all other rows to an unbound view. getView gets the CardType ordinal, has CardFactory create a
 * card from it and convertView, configures the card, lets it return the row view and tags that
 * view with the card under R.id.card_id. Every read goes back to the manager, and onDataChanged
 * calls notifyDataSetChanged.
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
import com.cmcm.homepage.view.card.VideoNewCard;
import com.cmcm.shorts.R;

import java.util.ArrayList;

public class VideoNewAdapter extends AbsVideoListAdapter implements HomePageDataMgr.DataChanged {
    /**
     * Handed to each VideoLastCard as its state in getView.
     */
    private int mode;

    @Override
    public int getCount() {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, "9");
        if (followBOs != null) {
            return followBOs.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, "9");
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
                HomePageDataMgr.DataType.HOME_PAGE, "9");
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
                HomePageDataMgr.DataType.HOME_PAGE, "9");

        if (null != followBOs
                && position < followBOs.size()) {
            CardDataBO bo = followBOs.get(position);

            BaseCard.CardType cardType;
            // Example: a placeholder gives CARD_VIDEO_LAST whatever its cardType, cardType 1 gives
            // CARD_VIDEO_NEW, and any other value returns -1 straight away.
            if (bo.isPlaceholder) {
                cardType = BaseCard.CardType.CARD_VIDEO_LAST;
            } else if (bo.cardType == 1) {
                cardType = BaseCard.CardType.CARD_VIDEO_NEW;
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
        // One view type per CardType constant keeps every ordinal in range; -1 equals
        // AdapterView.ITEM_VIEW_TYPE_IGNORE, so those rows are not recycled.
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

        if (model instanceof VideoNewCard)
            (( VideoNewCard) model).videoListener = videoCardListener;
        else if (model instanceof VideoLastCard)
            (( VideoLastCard) model).state = mode;

        // The card produces the row view, which is then tagged with the card under R.id.card_id so
        // the model stays reachable from the view.
        View v = model.getView(position, convertView, "9", parent.getContext());
        v.setTag(R.id.card_id, model);

        return v;
    }


    /**
     * This field is package-private and is not assigned in this class; getView hands its current
     * value to each VideoNewCard.
     */
    VideoNewCard.OnVideoCardListener videoCardListener;


    @Override
    public void onClick(View v) {

    }

    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }
}
