/*
 * Supplies a RecyclerView with cards built from the list that HomePageDataMgr holds under page id
 * "9", using CardType ordinals as view types. getItemCount and getItemViewType read the manager's
 * list afresh on every call. onCreateViewHolder turns the ordinal back into a card through
 * CardFactory. onBindViewHolder finds that card again through the view's R.id.card_id tag, hands
 * it this adapter's mode and listeners, and lets it bind itself. onDataChanged redraws the whole
 * list, and the video card callback gathers the ids of videos bound so far.
 */
package com.cmcm.user.adapter;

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
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.homepage.view.card.VideoNewCard;
import com.cmcm.homepage.view.card.VideoSelectGenderCard;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 类介绍：视频页面
 */
public class VideoNewAdapterNew extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {

    private Context context;
    /**
     * Given to every VideoLastCard as its state on bind, so a change reaches a row already on
     * screen only when that row is bound again, for example after onDataChanged.
     */
    public int lastCardMode = 0;
    public HomePageDataMgr dataMgr;

    public VideoNewAdapterNew(Context context) {
        this.context = context;
        dataMgr = HomePageDataMgr.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns negative types for unknown cards and out-of-range positions.
        // They get a bare View, because indexing CardType.values() with -1 would throw.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        // viewType is an ordinal produced by getItemViewType, so values()[viewType] recovers the
        // same CardType constant.
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[viewType]);
        return card.createViewHolder(parent, context, "9");
    }

    public OnCardListener cardListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        // A holder whose view has no BaseCard under this tag is left unbound; this includes the
        // bare View made for negative types.
        Object tag = holder.itemView.getTag(R.id.card_id);
        if (tag != null && tag instanceof BaseCard) {
            BaseCard card = ((BaseCard) tag);
            // At most one branch runs per card. The fields it sets are assigned before
            // bindViewHolder, so the binding reads this adapter's mode and listeners.
            if (card instanceof VideoLastCard) {
                ((VideoLastCard) card).state = lastCardMode;
            } else if(card instanceof VideoNewCard){
                ((VideoNewCard) card).videoListener = videoCardListener;
            } else if (card instanceof VideoSelectGenderCard) {
                ((VideoSelectGenderCard) card).cardListener = cardListener;
                ((VideoSelectGenderCard) card).genderMode = 1;
            }
            card.bindViewHolder(holder, position, context, "9");
        }
    }

    @Override
    public int getItemCount() {
        // A null list from the manager counts as empty.
        ArrayList<CardDataBO> data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "9");
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "9");
        // A position at or past the end of the list yields -1, the same as an unknown type.
        // Example: with 5 cards, a cardType of 1024 at position 2 gives CARD_HEADER_SELECT_ITEM's
        // ordinal, and position 5 gives -1.
        if (data != null
                && position < data.size()) {
            CardDataBO d = data.get(position);
            int ordinal;
            // isPlaceholder is tested before mType, so a last-card flag wins whatever the type.
            if (d.isPlaceholder) {
                ordinal = BaseCard.CardType.CARD_VIDEO_LAST.ordinal();
            } else if (d.cardType == 1) {
                ordinal = BaseCard.CardType.CARD_VIDEO_NEW.ordinal();
            } else if (d.cardType == 1024) {
                ordinal = BaseCard.CardType.CARD_HEADER_SELECT_ITEM.ordinal();
            } else {
                return -1;
            }
            return ordinal;
        } else {
            return -1;
        }
    }

    /**
     * Ids of videos from bound VideoNewCard data, each kept once in first-seen order. The contains
     * check scans the whole list, so each add costs more as ids pile up.
     */
    public List<String> videoIds = new ArrayList<>();

    VideoNewCard.OnVideoCardListener videoCardListener = new VideoNewCard.OnVideoCardListener() {
        @Override
        public void onVideoClick(VideoDataInfo videoDataInfo, Bitmap cover, int index) {
            // Clicks are passed on only when listener is set; otherwise they are dropped.
            if (listener != null) {
                listener.onVideoClick(videoDataInfo, cover, index);
            }
        }

        // Skips null data, null video lists, null entries and empty ids, then appends each
        // remaining id not yet present. Example: ids a, "", a, b add a and then b.
        @Override
        public void onCardBound(CardDataBO d) {
            if (d == null || d.videos == null) {
                return;
            }
            for (VideoDataInfo info : d.videos) {
                if (info == null || TextUtils.isEmpty(info.videoId)) {
                    continue;
                }
                if (!videoIds.contains(info.videoId)) {
                    videoIds.add(info.videoId);
                }
            }
        }
    };

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }
}
