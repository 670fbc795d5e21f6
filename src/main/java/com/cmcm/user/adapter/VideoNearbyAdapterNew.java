/*
 * Shows the home-page cards that HomePageDataMgr stores under channelId written as a string in a
 * RecyclerView. It handles placeholder rows, nearby video cards, nearby location items and header
 * select items. getItemViewType yields a CardType ordinal for each row, and onCreateViewHolder
 * builds that card through CardFactory with the channel key. onBindViewHolder takes the card from
 * the item view's R.id.card_id tag, pushes the adapter's public settings and a click bridge into
 * it, and binds it. These fields are read at bind time, so rows already shown keep their old
 * values until they are bound again; onDataChanged redraws every row.
 */
package com.cmcm.user.adapter;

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
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.homepage.view.card.VideoNearbyCard;
import com.cmcm.homepage.view.card.VideoNearbyHeaderCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoNearbyFra;

import java.util.ArrayList;

public class VideoNearbyAdapterNew extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {
    private Context context;
    /**
     * channelId selects both the manager list, as a string key, and the key used to create and
     * bind cards; rows already drawn keep showing the old list until notifyDataSetChanged.
     */
    public int channelId;

    public OnCardListener cardListener;
    public int mode = 0;
    /**
     * Given to header select cards as displayMode, with selectedMenu set alongside it.
     */
    public int headerIndex;
    public VideoNearbyFra.SelectedMenu selectedMenu;

    public VideoNearbyAdapterNew(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A -1 row (unknown cardType or out-of-range position) gets a bare View with no card tag,
        // which binding then skips.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        return CardFactory.createCard(BaseCard.CardType.values()[viewType]).createViewHolder(parent, context, channelId + "");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null)
            return;

        View v = holder.itemView;
        if (v == null)
            return;

        Object likeCard = v.getTag(R.id.card_id);

        if (likeCard != null && likeCard instanceof BaseCard) {
            BaseCard baseCard = (BaseCard) likeCard;

            // The chain is else-if, so each card gets only the setup of its first matching
            // subtype.
            if (baseCard instanceof VideoLastCard)
                ((VideoLastCard) baseCard).state = mode;
            else if (baseCard instanceof VideoNearbyCard) {
                ((VideoNearbyCard) baseCard).cardKey = channelId;
                ((VideoNearbyCard) baseCard).videoListener = videoCardListener;
            } else if (baseCard instanceof VideoNearbyHeaderCard){
                ((VideoNearbyHeaderCard) baseCard).displayMode = headerIndex;
                ((VideoNearbyHeaderCard) baseCard).selectedMenu = selectedMenu;
            }

            // cardListener may still be null; it is passed on as it is to every card, placeholders
            // included.
            baseCard.setListener(cardListener);
            baseCard.bindViewHolder(holder, position, context, channelId + "");
        }
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, channelId + "");

        if (null != followBOs
                && position < followBOs.size()) {
            CardDataBO bo = followBOs.get(position);

            BaseCard.CardType cardType = null;
            // Example: a placeholder gives CARD_VIDEO_LAST whatever its cardType; 1 gives
            // CARD_VIDEO_NEARBY, 1021 gives CARD_NEARBY_LOCATION_ITEM and 1024 gives
            // CARD_HEADER_SELECT_ITEM; any other value, such as 1001, gives -1.
            if (bo.isPlaceholder) {
                cardType = BaseCard.CardType.CARD_VIDEO_LAST;
            } else if (bo.cardType == 1) {
                cardType = BaseCard.CardType.CARD_VIDEO_NEARBY;
            } else if (bo.cardType == 1021) {
                cardType = BaseCard.CardType.CARD_NEARBY_LOCATION_ITEM;
            } else if (bo.cardType == 1024) {
                cardType = BaseCard.CardType.CARD_HEADER_SELECT_ITEM;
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
    public int getItemCount() {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, channelId + "");
        if (followBOs != null) {
            return followBOs.size();
        } else {
            return 0;
        }
    }



    /**
     * Forwards a nearby video click, with its bitmap and selected image index, to the inherited
     * listener; nothing happens when no listener is set.
     */
    VideoNearbyCard.OnVideoCardListener videoCardListener = new VideoNearbyCard.OnVideoCardListener() {
        @Override
        public final void onVideoClick(VideoDataInfo bo, Bitmap bitmap, int imgSelectedPosition) {
            if (listener != null) {
                listener.onVideoClick(bo, bitmap, imgSelectedPosition);
            }
        }
    };
    
    
    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }
}
