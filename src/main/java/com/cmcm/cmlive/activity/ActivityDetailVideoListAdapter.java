/*
 * Shows an activity's video list as a grid, with an optional full-width header view in position 0
 * followed by cards read on every call from the shared HomePageDataMgr store under dataKey. Item
 * count, view type, span size and binding all apply the same offset: when headerView is set,
 * adapter position p maps to card index p − 1. View types are CardType ordinals, so
 * onCreateViewHolder can turn them back into cards through CardFactory, and onBindViewHolder then
 * fills each card with the per-list settings held here. The adapter is a DataChanged listener and
 * redraws the whole list when the store reports a change.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.PersonalEmptyItemCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;

public class ActivityDetailVideoListAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged{

    /**
     * Handed to each card when it creates and binds its views.
     */
    private Context context;

    private VideoListDownloadWrapper downloadWrapper;
    private String dataKey;

    private boolean loading = false;

    /**
     * An empty-item card receives activityInfo during binding only when this equals 12.
     */
    int personalCardType = 0;

    /**
     * When non-null, it is shown as the first row and every card index shifts down by one.
     */
    View headerView = null;
    AddActRes activityInfo = null;

    private OnCardListener cardListener = null;

    /**
     * Passed to each short-video card as its report source.
     */
    String activityId;

    //视频卡片占一列（共三列），其他卡片占满一行
    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        // Works on a three-column grid, so 3 fills a row. The header and all other cards span 3,
        // except portrait cards of type 4, which take one column so three sit side by side.
        // Example with a header set: position 4 gives index 3; if that card is type 4 and not
        // landscape, the span is 1. Indexes outside the list fall back to 3.
        @Override
        public int getSpanSize(int position) {
            if (getItemViewType(position) == ACTIVITY_VIEW_TYPE){
                return 3;
            }
            int index = position;
            if(headerView != null){
                index = index - 1;
            }
            ArrayList<CardDataBO> fullList = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey);
            if (fullList != null && index < fullList.size() && index >= 0) {
                CardDataBO bo = fullList.get(index);
                boolean landScape = bo.isLandscape;
                if ((!landScape && (bo.cardType == 4/*CARD_VIDEO_SHORT*/))) {
                    return 1;
                }
            }
            return 3;
        }
    };

    final class ActivityViewHolder extends RecyclerView.ViewHolder {
        public ActivityViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View type returned only for the header at position 0.
     */
    private static final int ACTIVITY_VIEW_TYPE = 1001;


    public ActivityDetailVideoListAdapter(Context context, VideoListDownloadWrapper downloadWrapper, String key) {
        this.context = context;
        this.downloadWrapper = downloadWrapper;
        this.dataKey = key;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder wraps the single headerView instance.
        if(viewType == ACTIVITY_VIEW_TYPE){
            return new ActivityViewHolder(headerView);
        }
        // -1 marks positions with no handled card type; they get an empty placeholder view so the
        // position still has an item.
        if(viewType < 0){
            return new ActivityViewHolder(new View(parent.getContext()));
        }
        // Non-negative types are CardType ordinals from getItemViewType, mapped back through
        // values().
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[viewType]);
        return card.createViewHolder(parent, context, dataKey);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header needs no binding; its view is used as supplied.
        if(getItemViewType(position) == ACTIVITY_VIEW_TYPE){
            return ;
        }
        if (holder == null || holder.itemView == null)
            return;
        int index = position;
        if(headerView != null){
            index = index - 1;
        }
        // The card is looked up from the holder view's tag; holders without a BaseCard tag, such
        // as the blank placeholder, are left unbound.
        Object card = holder.itemView.getTag(R.id.card_id);
        if (card != null && card instanceof BaseCard) {
            BaseCard card2 = (BaseCard) card;
            // Short-video cards get the download wrapper, style 12, the report listener and
            // activityId before they bind.
            if (card2 instanceof HomeVideoShortCard) {
                ((HomeVideoShortCard) card2).downloadWrapper = downloadWrapper;
                ((HomeVideoShortCard) card2).styleType = 12;
                ((HomeVideoShortCard) card2).battleReportListener = reportListener;
                ((HomeVideoShortCard) card2).reportSource = activityId;
            }else if(card2 instanceof PersonalEmptyItemCard && personalCardType == 12){
                ((PersonalEmptyItemCard) card2).setAddActRes(activityInfo);
            }
            card2.setListener(cardListener);
            // Binding uses the header-adjusted index so the card reads its own entry in the store.
            card2.bindViewHolder(holder, index, context, dataKey);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 cards plus a header give 6 items; a null list with a header gives 1.
        ArrayList<CardDataBO> boList = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey);
        int size = 0;
        if(boList != null){
            size = boList.size();
        }
        if(headerView != null){
            size = size + 1;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        int index = position;
        if(headerView != null && position == 0){
            return ACTIVITY_VIEW_TYPE;
        }else if(headerView != null){
            index = index - 1;
        }
        ArrayList<CardDataBO> boList = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey);
        BaseCard.CardType cardType;
        // An index past the list end, or a cardType other than 4 or 1016, yields -1.
        if (boList != null && index < boList.size()) {
            CardDataBO bo = boList.get(index);
            if (bo.cardType == 4) {
                cardType = BaseCard.CardType.CARD_VIDEO_SHORT;
            }else if(bo.cardType == 1016){
                cardType = BaseCard.CardType.CARD_PERSONAL_EMPTY_ITEM;
            }else{
                return -1;
            }
            return cardType.ordinal();
        }
        return -1;
    }

    @Override
    public final void onDataChanged() {
        // Any change in the store rebuilds every row, since positions are recomputed from the
        // store on each call.
        notifyDataSetChanged();
    }

    /**
     * Handed to every short-video card on bind.
     */
    private HomeVideoShortCard.ReportBattleVideoListener reportListener;

}
