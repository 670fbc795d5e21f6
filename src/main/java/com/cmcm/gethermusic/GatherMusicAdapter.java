/*
 * Feeds a RecyclerView from the card list that HomePageDataMgr holds for the HOME_PAGE data type
 * under this adapter's pageKey. It keeps no copy of that list and re-reads it on every count and
 * view-type query. Rows whose card type is 4 become short-video cards built by CardFactory, and
 * every other row gets a blank view. At bind time each short-video card receives the adapter's
 * download wrapper, report listener and source, and every card receives the shared card listener.
 * When onDataChanged is called, the adapter redraws all rows and then passes pageKey to its change
 * listener.
 */
package com.cmcm.gethermusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.battle.BattleVideoAdapter;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class GatherMusicAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {
    private Context context;
    private VideoListDownloadWrapper downloadWrapper;

    private boolean disabled = false;
    private String pageKey;
    /**
     * Resource ids of feeds reported visible, kept in first-seen order, each mapped to 0 when
     * first added.
     */
    private LinkedHashMap<String, Integer> visibleIds = new LinkedHashMap<>();
    /**
     * The visible feed objects themselves; whether two count as the same one is decided by
     * FeedBO's equals and hashCode.
     */
    private HashSet<FeedBO> visibleBeans = new HashSet<>();
    BattleVideoAdapter.OnDataChangedListener dataChangedListener;
    HomeVideoShortCard.ReportBattleVideoListener reportListener;
    OnCardListener cardListener = null;

    public GatherMusicAdapter(Context context, VideoListDownloadWrapper videoListDownloadWrapper, String pageKey) {
        this.context = context;
        this.downloadWrapper = videoListDownloadWrapper;
        this.pageKey = pageKey;
    }

    /**
     * Copied into each short-video card's reportSource when that card is bound.
     */
    String musicSource;

    /**
     * Records each feed at most once in both collections. Each collection is locked on itself, so
     * each update is atomic on its own, but the two updates together are not.
     */
    HomeVideoShortCard.OnItemVisibleListener itemVisibleListener = new HomeVideoShortCard.OnItemVisibleListener() {
        @Override
        public final void onItemVisible(FeedBO feedBO) {
            synchronized (visibleIds) {
                if (!visibleIds.containsKey(feedBO.resourceId)) {
                    visibleIds.put(feedBO.resourceId, 0);
                }
            }
            synchronized (visibleBeans) {
                if (!visibleBeans.contains(feedBO)) {
                    visibleBeans.add(feedBO);
                }
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a CardType ordinal, or -1 for a card that is not shown, which gets a blank
        // row.
        if (viewType < 0) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the blank view.
            return new RecyclerView.ViewHolder(new View(context)) {};
        }
        // viewType indexes CardType.values(), so it must be an ordinal returned by
        // getItemViewType.
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[viewType]);
        return card.createViewHolder(parent, context, pageKey);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        // A blank row has no BaseCard under the R.id.card_id tag, so it stays unbound.
        Object tag = holder.itemView.getTag(R.id.card_id);
        if (tag == null || !(tag instanceof BaseCard)) {
            return;
        }
        BaseCard card = (BaseCard) tag;
        if (card instanceof HomeVideoShortCard) {
            HomeVideoShortCard videoCard = (HomeVideoShortCard) card;
            videoCard.downloadWrapper = this.downloadWrapper;
            videoCard.styleType = 11;
            videoCard.battleReportListener = reportListener;
            videoCard.reportSource = musicSource;
        }
        card.setListener(cardListener);
        card.bindViewHolder(holder, position, context, pageKey);
    }

    @Override
    public int getItemCount() {
        if (disabled) {
            return 0;
        }
        // A null list from the data manager counts as zero rows.
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey);
        return cards != null ? cards.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or a position past its end also yields -1, which gives a blank row.
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey);
        // card type 4 is shown as a short video card
        return (cards != null && position < cards.size() && cards.get(position).cardType == 4)
                ? BaseCard.CardType.CARD_VIDEO_SHORT.ordinal() : -1;
    }

    @Override
    public final void onDataChanged() {
        // The whole list is refreshed, so inserted and removed rows are picked up too. The
        // listener hears about pageKey after the adapter is notified.
        notifyDataSetChanged();
        if (dataChangedListener != null) {
            dataChangedListener.onCategoryChanged(pageKey);
        }
    }

}
