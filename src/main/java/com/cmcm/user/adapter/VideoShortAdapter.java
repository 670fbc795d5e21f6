/*
 * Feeds a RecyclerView with the cards HomePageDataMgr stores under pageId, mapping each CardDataBO
 * type to a CardType ordinal that CardFactory turns back into a card. Before each card binds
 * itself, onBindViewHolder configures it by kind. The HomeVideoShortCard style depends on the page
 * id, and VideoShortCard takes its display state and progress from the public cardStyle and
 * highlightIndex fields. HomeVideoShortCard rows report visibility through itemVisibleListener,
 * which fills visibleCounts and visibleFeeds under their own locks. Callers read and reset these
 * through the paired getters and clear methods, and onDataChanged redraws the whole list.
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

public class VideoShortAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {

    private Context context;
    public int lastCardMode = 0;
    /**
     * Visibility record keyed by resource id in first-seen order, each value 0 when added.
     * itemVisibleListener fills it, and the accessors below read or empty it.
     */
    private LinkedHashMap<String, Integer> visibleCounts = new LinkedHashMap<>();
    /**
     * Feeds seen on screen; duplicates are dropped according to FeedBO's equals and hashCode.
     */
    private HashSet<FeedBO> visibleFeeds = new HashSet<>();
    private VideoListDownloadWrapper downloadWrapper;

    public String pageId;
    public OnCardListener cardListener = null;
    /**
     * Copied into each VideoShortCard's displayState on bind, so a change shows on a row only when
     * it is next bound.
     */
    public int cardStyle = 1;
    /**
     * Copied into each VideoShortCard's progress on bind; the default -1 is passed through
     * unchanged.
     */
    public int highlightIndex = -1;

    private static final String TAG = "VideoShortAdapter";

    /**
     * pageId selects both the manager's card list and the HomeVideoShortCard style. It must be
     * non-null, because binding calls pageId.equals.
     */
    public VideoShortAdapter(Context context, VideoListDownloadWrapper downloadWrapper, String pageId) {
        this.context = context;
        this.downloadWrapper = downloadWrapper;
        this.pageId = pageId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Negative types, from unknown cards or positions past the end of the list, get a bare
        // View instead of indexing CardType.values() with -1.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[viewType]);
        return card.createViewHolder(parent, this.context, pageId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        Object tag = holder.itemView.getTag(R.id.card_id);
        if (tag != null && tag instanceof BaseCard) {
            BaseCard card = ((BaseCard) tag);
            // At most one branch runs. Page "10" gives HomeVideoShortCard styleType 1, "22" gives
            // 4, and any other page gives 0. VideoShortCard sits in this chain, so it gets
            // cardStyle, highlightIndex and its two flags only when the earlier checks fail.
            if (card instanceof VideoLastCard) {
                ((VideoLastCard) card).state = lastCardMode;
            } else if (card instanceof HomeVideoShortCard) {
                ((HomeVideoShortCard) card).downloadWrapper = downloadWrapper;
                // style depends on the page id
                if (pageId.equals("10")) {
                    ((HomeVideoShortCard) card).styleType = 1;
                } else if (pageId.equals("22")) {
                    ((HomeVideoShortCard) card).styleType = 4;
                } else {
                    ((HomeVideoShortCard) card).styleType = 0;

                }

                ((HomeVideoShortCard) card).itemVisibleListener = itemVisibleListener;
            } else if (card instanceof VideoShortCard) {
                ((VideoShortCard) card).downloadWrapper = downloadWrapper;
                ((VideoShortCard) card).displayState = cardStyle;
                ((VideoShortCard) card).progress = highlightIndex;
                ((VideoShortCard) card).uploadVideoFlag = true;
                ((VideoShortCard) card).showPublisher = false;
            }
            // Every card receives cardListener, which is null until a caller sets it.
            card.setListener(cardListener);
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
        // Example: 4, 1004 and 1009 all map to CARD_VIDEO_SHORT. 1026 maps to the upload card, and
        // 1034, 1035 and 1036 map to battle, battle start and excellent activity. Any other type,
        // or a position at or past the end of the list, gives -1.
        if (data != null && position < data.size()) {
            CardDataBO d = data.get(position);
            int ordinal;
            new StringBuilder().append(d.cardType).append("------");
            // isPlaceholder is tested first. Here 1009 maps to the same CARD_VIDEO_SHORT as 4 and
            // 1004, unlike in VideoShortTagAdapter.
            if (d.isPlaceholder) {
                ordinal = BaseCard.CardType.CARD_VIDEO_LAST.ordinal();
            } else if (d.cardType == 4 || d.cardType == 1004) {
                ordinal = BaseCard.CardType.CARD_VIDEO_SHORT.ordinal();
            } else if (d.cardType == 1026) {
                ordinal = BaseCard.CardType.CARD_UPLOAD_SHORT_VIDEO.ordinal();
            } else if (d.cardType == 1009) {
                ordinal = BaseCard.CardType.CARD_VIDEO_SHORT.ordinal();
            } else if (d.cardType == 1034) {
                ordinal = BaseCard.CardType.CARD_BATTLE.ordinal();
            } else if (d.cardType == 1035) {
                ordinal = BaseCard.CardType.CARD_BATTLE_START.ordinal();
            } else if (d.cardType == 1036) {
                ordinal = BaseCard.CardType.CARD_EXCELLENT_ACTIVITY.ordinal();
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
        // bo must be non-null. The id is put only when absent, so an existing value is not reset;
        // the two collections are locked separately, so they are not updated as one step.
        @Override
        public void onItemVisible(FeedBO bo) {
            synchronized (visibleCounts) {
                if (!visibleCounts.containsKey(bo.resourceId)) {
                    visibleCounts.put(bo.resourceId, 0);
                }
            }
            synchronized (visibleFeeds) {
                if (!visibleFeeds.contains(bo)) {
                    visibleFeeds.add(bo);
                }
            }

        }
    };

    /**
     * Empties only the counts map; visibleFeeds keeps its entries until clearVisibleFeeds runs.
     */
    public void clearVisibleCounts() {
        synchronized (visibleCounts) {
            visibleCounts.clear();
        }
    }

    /**
     * Returns the live map rather than a copy, so later visibility calls add to what the caller
     * holds; the lock covers only the read of the reference.
     */
    public LinkedHashMap<String, Integer> getVisibleCounts() {
        synchronized (visibleCounts) {
            return visibleCounts;
        }
    }

    /**
     * Once cleared, a feed seen again on screen is added anew.
     */
    public void clearVisibleFeeds() {
        synchronized (visibleFeeds) {
            visibleFeeds.clear();
        }
    }

    /**
     * Returns the live set rather than a copy; feeds added later by onItemVisible appear in it.
     */
    public HashSet<FeedBO> getVisibleFeeds() {
        synchronized (visibleFeeds) {
            return visibleFeeds;
        }
    }
}
