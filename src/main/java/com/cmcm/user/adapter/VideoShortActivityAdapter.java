/*
 * Feeds a RecyclerView with the cards that HomePageDataMgr stores under the given page id, using
 * CardType ordinals as view types that CardFactory turns back into cards. On bind, the card found
 * in the view's R.id.card_id tag gets the download wrapper, source tag, listeners and a fixed
 * style before it binds itself. Updates that carry payloads reach only VideoShortCard rows.
 * HomeVideoShortCard rows report visibility through itemVisibleListener, which records each
 * resource once in three collections, each guarded by its own lock. onDataChanged redraws the
 * whole list.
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
import com.cmcm.homepage.view.card.VideoActivityHeaderCard;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.homepage.view.card.VideoShortCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class VideoShortActivityAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {

    private Context context;
    public int lastCardMode = 0;
    /**
     * Resource ids in first-seen order, each mapped to 0 when added; clearVisibleResources is the
     * only method here that empties it.
     */
    private LinkedHashMap<String, Integer> visibleResourceMap = new LinkedHashMap<>();
    private HashSet<String> visibleResourceIds = new HashSet<>();
    /**
     * Feeds seen on screen. Duplicates are kept out by FeedBO equality, found with a linear
     * contains scan.
     */
    private ArrayList<FeedBO> visibleFeeds = new ArrayList<>();
    private VideoListDownloadWrapper downloadWrapper;
    private String pageId;
    public OnCardListener cardListener = null;
    private String sourceTag = "";
    public HomeVideoShortCard.ReportBattleVideoListener reportListener;
    /**
     * The most recently bound VideoActivityHeaderCard, reachable from outside the adapter; it
     * stays null until a header row binds.
     */
    public VideoActivityHeaderCard headerCard;

    public VideoShortActivityAdapter(Context context, VideoListDownloadWrapper downloadWrapper, String pageId, String sourceTag) {
        this.context = context;
        this.downloadWrapper = downloadWrapper;
        this.pageId = pageId;
        this.sourceTag = sourceTag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
            // HomeVideoShortCard rows get styleType 8 plus this page's download wrapper, source
            // tag, visibility listener and battle report listener, all before bindViewHolder runs.
            if (card instanceof VideoLastCard) {
                ((VideoLastCard) card).state = lastCardMode;
            } else if (card instanceof HomeVideoShortCard) {
                ((HomeVideoShortCard) card).downloadWrapper = downloadWrapper;
                ((HomeVideoShortCard) card).itemVisibleListener = itemVisibleListener;
                ((HomeVideoShortCard) card).styleType = 8;
                ((HomeVideoShortCard) card).reportSource = sourceTag;
                ((HomeVideoShortCard) card).battleReportListener = reportListener;
            } else if (card instanceof VideoActivityHeaderCard) {
                headerCard = (VideoActivityHeaderCard) card;
            }
            // Every card receives cardListener, which is null until a caller sets it.
            card.setListener(cardListener);
            // This check stands apart from the chain above, so it runs whichever branch was taken.
            if (card instanceof VideoShortCard) {
                ((VideoShortCard) card).downloadWrapper = downloadWrapper;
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
        // Example: cardType 4 and 1004 both map to CARD_VIDEO_SHORT, and 1033 maps to the activity
        // header. Any other type, or a position at or past the end of the list, gives -1 and a
        // bare row.
        if (data != null && position < data.size()) {
            CardDataBO d = data.get(position);
            int ordinal;
            // isPlaceholder is tested first, so it wins over mType.
            if (d.isPlaceholder) {
                ordinal = BaseCard.CardType.CARD_VIDEO_LAST.ordinal();
            } else if (d.cardType == 4 || d.cardType == 1004) {
                ordinal = BaseCard.CardType.CARD_VIDEO_SHORT.ordinal();
            } else if (d.cardType == 1033) {
                ordinal = BaseCard.CardType.CARD_SHORT_ACTIVITY_HEADER.ordinal();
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
        // bo must be non-null, since its resourceId and equality are read. Each collection is
        // locked on its own, so another thread can see an id in the map before it reaches the set
        // or the list.
        @Override
        public void onItemVisible(FeedBO bo) {
            synchronized (visibleResourceMap) {
                // The id is put only when absent, so a value already stored for it is not reset to
                // 0. Example: A, then B, then A leaves keys A and B in that order.
                if (!visibleResourceMap.containsKey(bo.resourceId)) {
                    visibleResourceMap.put(bo.resourceId, 0);
                }
            }

            synchronized (visibleResourceIds) {
                if (!visibleResourceIds.contains(bo.resourceId)) {
                    visibleResourceIds.add(bo.resourceId);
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
     * Empties only the map; visibleResourceIds and visibleFeeds keep their entries. Ids cleared
     * here are added again the next time their rows become visible.
     */
    public void clearVisibleResources() {
        synchronized (visibleResourceMap) {
            visibleResourceMap.clear();
        }
    }

}
