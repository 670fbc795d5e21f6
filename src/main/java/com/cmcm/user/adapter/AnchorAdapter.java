/*
 * Backs an AdapterView with the card list that the HomePageDataMgr singleton holds under the
 * HOME_PAGE type and the key built from userId and pageSource. Each count, type and view call
 * re-reads that list, so the adapter keeps no copy and onDataChanged only has to call
 * notifyDataSetChanged. getItemViewType turns each entry's placeholder flag or numeric cardType
 * into a BaseCard.CardType ordinal. getView rebuilds the card for that type through CardFactory,
 * pushes per-card-class settings and the shared listener onto it, and lets the card fill the row
 * view, which it then tags with the card.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.AnchorShortVideoCard;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.FeedReplayCard;
import com.cmcm.homepage.view.card.FeedTopItemCard;
import com.cmcm.homepage.view.card.InsImgCard;
import com.cmcm.homepage.view.card.InsVideoCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.PersonalGroupItemCard;
import com.cmcm.homepage.view.card.PersonalInformationCard;
import com.cmcm.homepage.view.card.PersonalLivingItemCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountInfo;

import java.util.ArrayList;

public class AnchorAdapter extends BaseAdapter implements HomePageDataMgr.DataChanged{

    /**
     * Together with pageSource this forms the data key passed to getAnchorPageDataKey, so changing
     * either one switches the list every method reads.
     */
    private String userId;

    private Context context;

    private int pageSource;

    /**
     * Handed only to FeedReplayCard and AnchorShortVideoCard in getView.
     */
    private VideoListDownloadWrapper downloadWrapper;

    /**
     * Given only to PersonalLivingItemCard as its anchorInfo.
     */
    private AccountInfo accountInfo;
    private OnCardListener cardListener;

    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                HomePageDataMgr.getAnchorPageDataKey(userId, pageSource));
        // A null list means nothing is held for this key and counts as zero rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        // The -1 from getItemViewType equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list also
        // keeps such rows out of view recycling.
        if (type < 0) {
            // With no card type, the recycled view is handed back unchanged, or an empty view when
            // there is none.
            return convertView != null ? convertView : new View(parent.getContext());
        }
        // The type is a CardType ordinal, so values()[type] recovers the constant, and it stays
        // below getViewTypeCount. The recycled view goes both to the factory and to card.getView
        // below.
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[type], convertView);
        // Only the first matching branch runs. Every card class that takes a layout or display
        // mode gets 3 here, and FeedReplayCard and AnchorShortVideoCard also need the download
        // wrapper.
        if (card instanceof InsImgCard) {
            ((InsImgCard)card).setLayoutType(3);
        } else if (card instanceof InsVideoCard) {
            ((InsVideoCard)card).setLayoutType(3);
        } else if (card instanceof FeedReplayCard) {
            FeedReplayCard replayCard = (FeedReplayCard) card;
            replayCard.setLayoutType(3);
            replayCard.downloadWrapper = downloadWrapper;
        } else if (card instanceof PersonalLivingItemCard) {
            ((PersonalLivingItemCard)card).anchorInfo = accountInfo;
        } else if (card instanceof FeedTopItemCard) {
            ((FeedTopItemCard)card).layoutType = 3;
        } else if (card instanceof PersonalGroupItemCard) {
            ((PersonalGroupItemCard)card).layoutType = 3;
        } else if (card instanceof AnchorShortVideoCard) {
            AnchorShortVideoCard videoCard = (AnchorShortVideoCard) card;
            videoCard.setLayoutType(3);
            videoCard.downloadWrapper = downloadWrapper;
        } else if (card instanceof PersonalInformationCard) {
            ((PersonalInformationCard)card).displayMode = 3;
        }
        card.setListener(cardListener);
        View convertedView = card.getView(position, convertView, HomePageDataMgr.getAnchorPageDataKey(userId, pageSource), context);
        // Storing the card under R.id.card_id lets the card be looked up again from the returned
        // row view.
        convertedView.setTag(R.id.card_id, card);
        return convertedView;
    }

    @Override
    public int getViewTypeCount() {
        // Declares one view type per CardType constant, matching the ordinals that getItemViewType
        // returns.
        return BaseCard.CardType.values().length;
    }

    @Override
    public int getItemViewType(int position) {

        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                HomePageDataMgr.getAnchorPageDataKey(userId, pageSource));
        // A null list, a position past the end and an unmapped cardType code all fall through to
        // -1.
        if (list != null && position < list.size()) {
            CardDataBO data = list.get(position);
            // The placeholder flag is checked before cardType, so an entry with isPlaceholder true
            // and cardType 1003 yields CARD_VIDEO_LAST, not CARD_INS_IMG.
            if (data.isPlaceholder) {
                return BaseCard.CardType.CARD_VIDEO_LAST.ordinal();
            } else if (data.cardType == 1003) {
                return BaseCard.CardType.CARD_INS_IMG.ordinal();
            } else if (data.cardType == 1004) {
                return BaseCard.CardType.CARD_INS_VIDEO.ordinal();
            } else if (data.cardType == 3) {
                return BaseCard.CardType.CARD_FEED_REPLAY.ordinal();
            } else if (data.cardType == 1009) {
                return BaseCard.CardType.CARD_FEED_TOP_ITEM.ordinal();
            } else if (data.cardType == 1013) {
                return BaseCard.CardType.CARD_PERSONAL_LIVING_ITEM.ordinal();
            } else if (data.cardType == 1014) {
                return BaseCard.CardType.CARD_PERSONAL_SHOP_ITEM.ordinal();
            } else if (data.cardType == 1015) {
                return BaseCard.CardType.CARD_PERSONAL_FOOTPRINT_ITEM.ordinal();
            } else if (data.cardType == 1016) {
                return BaseCard.CardType.CARD_PERSONAL_EMPTY_ITEM.ordinal();
            } else if (data.cardType == 1022) {
                return BaseCard.CardType.CARD_PERSONAL_GROUP_ITEM.ordinal();
            } else if (data.cardType == 4) {
                return BaseCard.CardType.CARD_ANCHOR_SHORT_VIDEO.ordinal();
            } else if (data.cardType == 1025) {
                return BaseCard.CardType.CARD_PERSONAL_INFORMATION_ITEM.ordinal();
            }
        }
        return -1;
    }
}
