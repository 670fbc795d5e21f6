/*
 * RecyclerView adapter for one game type's video cards. Both the item count and the view types
 * read the cards that HomePageDataMgr stores under HOME_PAGE and the key game_video plus tabType,
 * so the list shows whatever that store holds and redraws fully when onDataChanged is called. View
 * types are CardType ordinals, which CardFactory turns into holders. Binding passes the card on
 * the item view its position and the tag key, plus the footer state or the click listener.
 */
package com.cmcm.record.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.VideoGameCard;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Function: 游戏视频recyclerview adapter
 */

public class GameVideoAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {
    private Context context;
    private int tabType;
    String tagKey;
    HomePageDataMgr dataMgr;
    /**
     * Passed as state to the footer card on each bind, so a change shows only after the next bind.
     */
    int lastCardFlag = 0;

    public GameVideoAdapter(Context context, int tabType) {
        this.context = context;
        this.tabType = tabType;
        // For example, tabType 3 gives the key game_video3, which the data lookups and the card
        // holders share.
        tagKey = GameType.getVideoTag(tabType);
        dataMgr = HomePageDataMgr.getInstance();
    }
    @Override
    public int getItemCount() {
        ArrayList<CardDataBO> cardDataBOs = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, tagKey + "");
        return cardDataBOs == null ? 0 : cardDataBOs.size();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType must be a valid CardType ordinal from getItemViewType. The -1 fallback gets an
        // empty holder with no card, which onBindViewHolder leaves unbound.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        return CardFactory.createCard(BaseCard.CardType.values()[viewType]).createViewHolder(parent, context, tagKey);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (null == holder) {
            return;
        }
        if (holder.itemView == null) {
            return;
        }
        // The card comes from the item view's R.id.card_id tag; holders without a card there, such
        // as the empty -1 holder, are not bound.
        Object card = holder.itemView.getTag(R.id.card_id);
        if (card != null && card instanceof BaseCard) {
            BaseCard baseCard = (BaseCard) card;
            // The footer card gets the current lastCardFlag and game cards get cardListener, set
            // before every bind so a recycled holder always carries the current values.
            if (baseCard instanceof VideoLastCard) {
                ((VideoLastCard) baseCard).state = lastCardFlag;
            } else if (baseCard instanceof VideoGameCard) {
                ((VideoGameCard) baseCard).listener7 = cardListener;
            }
            baseCard.bindViewHolder(holder, position, context, tagKey);
        }
    }
    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> cardDataBOs = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, tagKey + "");
        if (cardDataBOs == null || position >= cardDataBOs.size()) {
            return -1;
        }
        CardDataBO cardDataBO = cardDataBOs.get(position);

        // isPlaceholder is checked first, so a last card always gets the footer type whatever its
        // cardType.
        if (cardDataBO.isPlaceholder) {
            return BaseCard.CardType.CARD_VIDEO_LAST.ordinal();
        } else if (cardDataBO.cardType == 1) {
            // cardType 1 is the only data type mapped to a game card; any other card that is not a
            // placeholder gets -1 and an empty holder.
            return BaseCard.CardType.CARD_VIDEO_GAME.ordinal();
        }
        return -1;
    }

    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }

    private List<String> pendingKeys = new ArrayList<>();

    /**
     * Forwards video clicks from game cards to the adapter's listener when one is set; with none
     * set, the click is ignored.
     */
    VideoGameCard.OnVideoCardListener cardListener = new VideoGameCard.OnVideoCardListener() {
        @Override
        public void onVideoClick(VideoDataInfo data, Bitmap bitmap, int pos) {
            if (listener != null) {
                listener.onVideoClick(data, bitmap, pos);
            }
        }
    };

}
