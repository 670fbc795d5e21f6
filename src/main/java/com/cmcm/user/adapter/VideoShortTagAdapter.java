/*
 * Feeds a RecyclerView with the cards HomePageDataMgr stores under pageId for a tag's video list,
 * using CardType ordinals as view types that CardFactory turns back into cards. On bind, the card
 * in the view's R.id.card_id tag gets fixed styles, the download wrapper, the source tag and
 * listeners before it binds itself. Updates that carry payloads go only to VideoShortCard rows.
 * HomeVideoShortCard rows report visibility through itemVisibleListener, which records each
 * resource id once in visibleCounts and visibleResourceIds. onDataChanged redraws the whole list.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.homepage.view.card.VideoShortCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 视频标签视频列表
 */
public class VideoShortTagAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {

    private Context context;
    public int lastCardMode = 0;
    /**
     * Resource ids in first-seen order, each mapped to 0 when added. The field is public, so
     * callers can also reach it without the getter's lock.
     */
    public LinkedHashMap<String, Integer> visibleCounts = new LinkedHashMap<>();
    /**
     * The same resource ids as visibleCounts, held as an unordered set.
     */
    public HashSet<String> visibleResourceIds = new HashSet<>();
    private VideoListDownloadWrapper downloadWrapper;

    public String pageId;
    public OnCardListener cardListener = null;
    /**
     * Passed on as reportSource to every HomeVideoShortCard bound here.
     */
    private String sourceTag;

    public VideoShortTagAdapter(Context context, VideoListDownloadWrapper downloadWrapper, String pageId, String sourceTag) {
        this.context = context;
        this.downloadWrapper = downloadWrapper;
        this.pageId = pageId;
        this.sourceTag = sourceTag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Negative types, from unknown cards or positions past the end of the list, get a bare
        // View instead of indexing CardType.values() with -1.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[viewType]);
        return card.createViewHolder(parent, context, pageId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        Object tag = holder.itemView.getTag(R.id.card_id);
        if (tag != null && tag instanceof BaseCard) {
            BaseCard card = ((BaseCard) tag);
            // A VideoLastCard gets lastCardMode. A HomeVideoShortCard gets styleType 6, the source
            // tag, the download wrapper and the visibility listener, all before bindViewHolder
            // runs.
            if (card instanceof VideoLastCard) {
                ((VideoLastCard) card).state = lastCardMode;
            } else if (card instanceof HomeVideoShortCard) {
                ((HomeVideoShortCard) card).downloadWrapper = downloadWrapper;
                ((HomeVideoShortCard) card).styleType = 6;
                ((HomeVideoShortCard) card).reportSource = sourceTag;
                ((HomeVideoShortCard) card).itemVisibleListener = itemVisibleListener;
            }
            // Every card receives cardListener, which is null until a caller sets it.
            card.setListener(cardListener);
            // This check stands apart from the chain above, so it runs whichever branch was taken;
            // it sets displayState 8 and shows the publisher.
            if (card instanceof VideoShortCard) {
                ((VideoShortCard) card).downloadWrapper = downloadWrapper;
                ((VideoShortCard) card).displayState = 8;
                ((VideoShortCard) card).uploadVideoFlag = true;
                ((VideoShortCard) card).showPublisher = true;
            }
            card.bindViewHolder(holder, position, context, pageId);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // With no payloads the full bind runs. With payloads only a VideoShortCard receives them
        // through bindPayload, and other cards keep their current views.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Object tag = holder.itemView.getTag(R.id.card_id);
            if (tag != null && tag instanceof BaseCard) {
                BaseCard mCard = ((BaseCard) tag);
                if (mCard instanceof VideoShortCard) {
                    ((VideoShortCard) mCard).bindPayload(holder, payloads);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<CardDataBO> data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageId);
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageId);
        // Example: cardType 4 and 1004 map to CARD_VIDEO_SHORT, 1026 maps to the upload card, and
        // 1009 maps to CARD_FEED_TOP_ITEM. Any other type, or a position at or past the end of the
        // list, gives -1.
        if (data != null && position < data.size()) {
            CardDataBO d = data.get(position);
            int ordinal;
            // isPlaceholder is tested first. Here 1009 maps to CARD_FEED_TOP_ITEM, not to
            // CARD_VIDEO_SHORT as in VideoShortAdapter.
            if (d.isPlaceholder) {
                ordinal = BaseCard.CardType.CARD_VIDEO_LAST.ordinal();
            } else if (d.cardType == 4 || d.cardType == 1004) {
                ordinal = BaseCard.CardType.CARD_VIDEO_SHORT.ordinal();
            } else if (d.cardType == 1026) {
                ordinal = BaseCard.CardType.CARD_UPLOAD_SHORT_VIDEO.ordinal();
            } else if (d.cardType == 1009) {
                ordinal = BaseCard.CardType.CARD_FEED_TOP_ITEM.ordinal();
            } else {
                String.format("getItemViewType: d.mType = %d", d.cardType);
                return -1;
            }
            return ordinal;
        } else {
            return -1;
        }
    }

    @Override
    public void onDataChanged() {
        // The whole list is refreshed, so inserted and removed rows are picked up too.
        notifyDataSetChanged();
    }

    HomeVideoShortCard.OnItemVisibleListener itemVisibleListener = new HomeVideoShortCard.OnItemVisibleListener() {
        // bo must be non-null. Each id is added only when absent, so an existing value in
        // visibleCounts is not reset to 0; the two collections are locked one after the other, not
        // together.
        @Override
        public void onItemVisible(FeedBO bo) {
            synchronized (visibleCounts) {
                if (!visibleCounts.containsKey(bo.resourceId)) {
                    visibleCounts.put(bo.resourceId, 0);
                }
            }

            synchronized (visibleResourceIds) {
                if (!visibleResourceIds.contains(bo.resourceId)) {
                    visibleResourceIds.add(bo.resourceId);
                }
            }
        }
    };

    /**
     * Returns the live map rather than a copy; ids recorded later by onItemVisible appear in it.
     */
    public LinkedHashMap<String, Integer> getVisibleCounts() {
        synchronized (visibleCounts) {
            return visibleCounts;
        }
    }

    /**
     * Returns the live set rather than a copy; the lock covers only the read of the reference.
     */
    public HashSet<String> getVisibleResourceIds() {
        synchronized (visibleResourceIds) {
            return visibleResourceIds;
        }
    }
}
