/*
 * Adapter for the battle video grid. It keeps no list of its own: it reads the cards for its
 * category from HomePageDataMgr each time it needs the count or a view type. CardFactory creates a
 * card for each view type. The card is stored as the item view's tag, and on bind it is given the
 * shared listeners and binds itself. BattleVideoFra registers the adapter with the download
 * wrapper, and onDataChanged refreshes the grid and passes the category on to dataChangedListener.
 * itemVisibleListener collects the resource ids and feeds that cards report as visible.
 */
package com.cmcm.battle;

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
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class BattleVideoAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {
   OnCardListener cardListener = null;
   HomeVideoShortCard.ReportBattleVideoListener reportListener;
   private Context context;
   private VideoListDownloadWrapper downloadWrapper;
   /**
    * True only while setCategory's notify call runs.
    */
   private boolean suppressNotify = false;
   /**
    * Keeps resource ids in the order they first became visible. The value stored here is always 0.
    */
   private LinkedHashMap<String, Integer> visibleIds = new LinkedHashMap<>();
   private HashSet<FeedBO> visibleFeeds = new HashSet<>();
   /**
    * Each collection is locked on its own. A resource id or feed is added only the first time it
    * is reported; for feeds, equality follows FeedBO's equals and hashCode.
    */
   HomeVideoShortCard.OnItemVisibleListener itemVisibleListener =
       new HomeVideoShortCard.OnItemVisibleListener() {
          @Override public void onItemVisible(FeedBO feed) {
             synchronized (visibleIds) {
                if (!visibleIds.containsKey(feed.resourceId)) {
                   visibleIds.put(feed.resourceId, 0);
                }
             }
             synchronized (visibleFeeds) {
                if (!visibleFeeds.contains(feed)) {
                   visibleFeeds.add(feed);
                }
             }
          }
       };
   String category;
   OnDataChangedListener dataChangedListener;

   public BattleVideoAdapter(Context context, VideoListDownloadWrapper downloadWrapper,
      String category) {
      this.context = context;
      this.downloadWrapper = downloadWrapper;
      this.category = category;
   }

   @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      // A negative type comes from getItemViewType for anything that is not a short-video card,
      // and gets an empty placeholder view.
      if (i < 0) {
         return new RecyclerView.ViewHolder(new View(context)) {};
      }
      // The view type is a CardType ordinal, so values()[i] maps it back to the card kind.
      BaseCard cardItem = CardFactory.createCard(BaseCard.CardType.values()[i]);
      return cardItem.createViewHolder(viewGroup, context, category);
   }

   @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      if (viewHolder == null || viewHolder.itemView == null) {
         return;
      }
      Object tagObj = viewHolder.itemView.getTag(R.id.card_id);
      if (tagObj == null || !(tagObj instanceof BaseCard)) {// 数据错误，不处理
         return;
      }
      BaseCard card = (BaseCard) tagObj;
      // Holders are reused, so each bind sets the video card's download wrapper, style 0 and
      // report listener again.
      if (card instanceof HomeVideoShortCard) {
         HomeVideoShortCard videoCard = (HomeVideoShortCard) card;
         videoCard.downloadWrapper = downloadWrapper;
         videoCard.styleType = 0;
         videoCard.battleReportListener = reportListener;
      }
      card.setListener(cardListener);
      card.bindViewHolder(viewHolder, position, context, category);
   }

   @Override public int getItemCount() {
      // Reporting no items while setCategory notifies makes any count read during that call see an
      // empty list.
      if (suppressNotify) {
         return 0;
      }
      ArrayList<CardDataBO> list =
          HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, category);
      return null == list ? 0 : list.size();
   }

   @Override public int getItemViewType(int position) {
      ArrayList<CardDataBO> list =
          HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, category);
      // Example: for cards with types 4, 4 and 2, positions 0 and 1 return the CARD_VIDEO_SHORT
      // ordinal and position 2 returns -1. A position past the end also returns -1.
      if (list != null
          && position < list.size()
          && list.get(position).cardType
          == 4) {

         int index = BaseCard.CardType.CARD_VIDEO_SHORT.ordinal();
         return index;
      }
      return -1;
   }

   /**
    * Called when the manager's cards change. It refreshes the whole list, then tells the
    * listener which category changed.
    */
   @Override public final void onDataChanged() {
      notifyDataSetChanged();
      if (dataChangedListener != null) {
         dataChangedListener.onCategoryChanged(category);
      }
   }

   /**
    * Switches the category that the count and types are read from. The notify in between runs
    * while the count reads as 0.
    */
   public final void setCategory(String category) {
      this.category = category;
      suppressNotify = true;
      notifyDataSetChanged();
      suppressNotify = false;
   }

   /**
    * BattleVideoFra implements it so that views are only reported for the category the activity is
    * showing.
    */
   public interface OnDataChangedListener {
      void onCategoryChanged(String category);
   }
}
