/*
 * Renders the data manager's HOME_PAGE cards stored under the key "16" in a RecyclerView by
 * handing each row to a card class from CardFactory. getItemViewType maps each card's data to a
 * CardType ordinal, onCreateViewHolder builds that card's holder, and onBindViewHolder finds the
 * card object tagged on the item view, wires in listeners or state, and lets it bind. Video clicks
 * are passed on to the inherited listener, and each bound global card adds its video ids to a list
 * that holds no duplicates.
 */
package com.cmcm.user.global.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.VideoGlobalCard;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.homepage.view.card.VideoSelectGenderCard;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class VideoGlobalAdapterNew extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {

    private Context context;
    private HomePageDataMgr dataMgr;
    public OnCardListener cardListener;
    /**
     * Copied into each VideoLastCard at bind time, so a change appears only after the adapter is
     * notified.
     */
    public int lastCardState = 0;

    public VideoGlobalAdapterNew(Context context) {
        this.context = context;
        dataMgr = HomePageDataMgr.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The int passed here is the view type, a CardType ordinal from getItemViewType.
        // -1 gets an empty view that carries no card and is left unbound.
        if (position < 0) {
            return new RecyclerView.ViewHolder(new View(context)) {};
        }
        // values()[ordinal] reverses the ordinal that getItemViewType returned.
        return CardFactory.createCard(BaseCard.CardType.values()[position]).createViewHolder(parent, context, "16");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null)
            return;
        // Only views that carry a BaseCard under card_id are bound, so the empty view created for
        // type -1 is skipped.
        Object baseCard = holder.itemView.getTag(R.id.card_id);
        if (baseCard != null && baseCard instanceof BaseCard) {
            BaseCard card = (BaseCard) baseCard;
            // Each card kind gets its own wiring before binding: the footer gets the state, global
            // items get the video listener, and the gender header gets the card listener.
            if (card instanceof VideoLastCard) {
                ((VideoLastCard)card).state = lastCardState;
            } else if (card instanceof VideoGlobalCard) {
                ((VideoGlobalCard)card).listener8 = videoCardListener;
            } else if (card instanceof VideoSelectGenderCard) {
                ((VideoSelectGenderCard)card).cardListener = cardListener;
            }
            card.bindViewHolder(holder, position, context, "16");
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "16");
        return list != null ? list.size() : 0;
    }


    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "16");
        // Positions past the end of the list, and a null list, fall through to -1, the empty view.
        if (list != null && position < list.size()) {
            CardDataBO cardData = list.get(position);
            BaseCard.CardType cardType;
            // The placeholder check comes first, so it wins over cardType. cardType 1 maps to a
            // global item, 1024 to the header select item, and any other value to -1.
            if (cardData.isPlaceholder) {
                cardType = BaseCard.CardType.CARD_VIDEO_LAST;
            } else if (cardData.cardType == 1) {
                cardType = BaseCard.CardType.CARD_GLOBAL_ITEM;
            } else if (cardData.cardType == 1024) {
                cardType = BaseCard.CardType.CARD_HEADER_SELECT_ITEM;
            } else {
                return -1;
            }
            return cardType.ordinal();
        }
        return -1;
    }


    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }

    VideoGlobalCard.OnVideoCardListener videoCardListener = new VideoGlobalCard.OnVideoCardListener() {
        @Override
        public void onVideoClick(VideoDataInfo video, Bitmap cover, int position) {
            if (listener != null) {
                listener.onVideoClick(video, cover, position);
            }
        }

        @Override
        public void onCardBound(CardDataBO data) {
            // Collects the bound card's video ids, skipping null videos, empty ids and ids already
            // held. Each contains call scans the whole list.
            if (data != null) {
                if (data.videos == null) {
                    return;
                }
                for (VideoDataInfo videoDataInfo : data.videos) {
                    if (videoDataInfo != null && !TextUtils.isEmpty(videoDataInfo.videoId) && !videoIds.contains(videoDataInfo.videoId)) {
                        videoIds.add(videoDataInfo.videoId);
                    }
                }
            }
        }
    };

    /**
     * Nothing in this class removes ids, so the list only grows.
     */
    private List<String> videoIds = new ArrayList<>();

}
