/*
 * ListView adapter for the follow feed that holds no data of its own. On every call it reads the
 * card list for HOME_PAGE with key "10" from the HomePageDataMgr singleton. getItemViewType maps
 * each card's numeric cardType (or its placeholder flag) to a BaseCard.CardType ordinal. getView
 * turns that ordinal back into a card through CardFactory, gives it the listeners, layout type or
 * download wrapper its class needs, and lets it render into the row. onDataChanged refreshes the
 * list from the manager.
 */
package com.cmcm.user.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.adapter.AbsVideoListAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.FeedReplayCard;
import com.cmcm.homepage.view.card.FeedTopItemCard;
import com.cmcm.homepage.view.card.InsImgCard;
import com.cmcm.homepage.view.card.InsVideoCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.VideoFollowCard;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;

public class VideoFollowAdapter extends AbsVideoListAdapter implements
        HomePageDataMgr.DataChanged {

    private OnCardListener cardListener;
    VideoFollowCard.OnVideoCardListener videoCardListener;
    private VideoListDownloadWrapper downloadWrapper;

    /**
     * When 0, FeedTopItemCard rows are set to animate; any other value turns that off.
     */
    private int displayMode;

    @Override
    public Object getItem(int position) {
        // Always null; rows are read from the data manager in getView, not through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // The list is fetched again on each call, so the count always matches the manager's
        // current state.
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                "10");

        return cards != null ? cards.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per CardType, so every ordinal returned by getItemViewType is a valid type
        // index.
        return BaseCard.CardType.values().length;
    }


    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                "10");

        if (cards != null && position < cards.size()) {
            CardDataBO cardDataBO = cards.get(position);
            BaseCard.CardType cardType;
            // A placeholder always becomes the last-video card, whatever its cardType.
            if (cardDataBO.isPlaceholder) {
                cardType = BaseCard.CardType.CARD_VIDEO_LAST;
            } else if (cardDataBO.cardType == 1) {
                // 普通视频
                cardType = BaseCard.CardType.CARD_VIDEO_FOLLOW;
            } else if (cardDataBO.cardType == 1001) {
                // 水平推荐列表
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_HORIZONTAL;
            } else if (cardDataBO.cardType == 1002) {
                // 垂直推荐列表
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_LIST;
            } else if (cardDataBO.cardType == 1003) {
                // 图片卡片
                cardType = BaseCard.CardType.CARD_INS_IMG;
            } else if (cardDataBO.cardType == 1004) {
                // 视频卡片
                cardType = BaseCard.CardType.CARD_INS_VIDEO;
            } else if (cardDataBO.cardType == 3) {
                // 回放卡片
                cardType = BaseCard.CardType.CARD_FEED_REPLAY;
            } else if (cardDataBO.cardType == 1006) {
                // 垂直推荐列表单个主播卡片
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_LIST_TOP_ITEM;
            } else if (cardDataBO.cardType == 1005) {
                // 绑定卡片
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_BIND_ITEM;
            } else if (cardDataBO.cardType == 1009) {
                // cardType 1009 maps to the feed top item card.
                cardType = BaseCard.CardType.CARD_FEED_TOP_ITEM;
            } else if (cardDataBO.cardType == 1019) {
                // 水平推荐列表
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_HORIZONTAL_NEW;
            } else {
                // Unknown codes return -1, which ListView treats as an ignored view type, so such
                // rows are never recycled by type.
                return -1;
            }
            // The enum ordinal is the view type, so reordering CardType changes the ids that
            // getView decodes.
            return cardType.ordinal();
        }
        return -1;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == -1) {
            // Ignored or out-of-range positions return the passed view (or an empty one when none
            // is passed), with no card bound.
            return convertView != null ? convertView : new View(parent.getContext());
        }

        // The ordinal is mapped back to its CardType; the factory also gets convertView so it may
        // reuse the card built for it.
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[type], convertView);
        if (card instanceof VideoFollowCard) {
            ((VideoFollowCard) card).listener6 = videoCardListener;
        } else if (card instanceof VideoLastCard) {
            ((VideoLastCard) card).state = VideoLastCard.stateEnd;

        } else if (card instanceof InsImgCard) {
            ((InsImgCard) card).setLayoutType(1);
        } else if (card instanceof InsVideoCard) {
            InsVideoCard insVideoCard = (InsVideoCard) card;
            insVideoCard.setLayoutType(1);
            insVideoCard.videoListWrapper = downloadWrapper;
        } else if (card instanceof FeedReplayCard) {
            FeedReplayCard replayCard = (FeedReplayCard) card;
            replayCard.setLayoutType(1);
            replayCard.downloadWrapper = downloadWrapper;
        } else if (card instanceof FeedTopItemCard) {
            FeedTopItemCard feedTopItemCard = (FeedTopItemCard) card;
            feedTopItemCard.layoutType = 1;
            feedTopItemCard.setAnimating(displayMode == 0);
        }
        // Every card gets the shared card listener after its type-specific setup.
        card.setListener(cardListener);
        // The same "10" key as the data lookup is passed so the card renders the matching entry.
        convertView = card.getView(position, convertView, "10", parent.getContext());
        // The card is kept on the row under card_id so later code can reach it from the view.
        convertView.setTag(R.id.card_id, card);
        return convertView;
    }

    @Override
    public final void onDataChanged() {
        // Called by the data manager when its cards change; rebuilds visible rows from the fresh
        // list.
        notifyDataSetChanged();
    }

}
