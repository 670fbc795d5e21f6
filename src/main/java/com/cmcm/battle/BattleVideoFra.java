/*
 * Shows a three-column grid of battle videos for one category and option. Pages are fetched
 * through VideoListDownloadWrapper, and the cards shown are read from HomePageDataMgr. loadData
 * resets the page index to 1, and loadPage starts a query whose reply arrives on handler. The
 * handler clears the shared loading flag, switches between the empty view and the list, and
 * refreshes the adapter. When scrolling stops, or when the shown category's data changes,
 * reportViewed schedules ReportViewRunnable. onDestroy cancels it, reports the items it collected
 * to BattleDetailActivity and detaches every listener. changeCategory moves the adapter and its
 * listener registration to another category, and EventBus FeedBO events update like counts in
 * place.
 */
package com.cmcm.battle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.battle.message.bean.BattleVideoBean;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.NetworkToastHelper;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.ReportViewRunnable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BattleVideoFra extends BaseFra {

   View rootView;

   RecyclerView recyclerView;

   private RefreshRecyclerView refreshRecyclerView;

   private GridLayoutManager layoutManager;

   private BattleVideoAdapter adapter;

   /**
    * Copied into the adapter in onCreateView, so it only reaches the cards if it is set before the
    * view is created.
    */
   HomeVideoShortCard.ReportBattleVideoListener reportListener;

   private VideoListDownloadWrapper downloader = new VideoListDownloadWrapper();

   /**
    * Key shared by HomePageDataMgr, the download wrapper's listener registration, the adapter and
    * the reports. It is read from the "type" argument and defaults to "44".
    */
   String category;

   String resourceId;

   boolean loading = false;

   /**
    * Set whenever a card reports an action.
    */
   boolean cardTapped;

   private View emptyView;

   private String battleId;

   private String optionId;

   /**
    * Created in onCreateView and reposted by reportViewed. It reads the current category's cards
    * from the manager when it runs.
    */
   private ReportViewRunnable<CardDataBO> reportRunnable;

   /**
    * Set from the last response's hasMore and reset by loadData.
    */
   private boolean hasMore = false;

   public static BattleVideoFra newInstance(String type, String tid, String optionId) {
      BattleVideoFra fragment = new BattleVideoFra();
      Bundle bundle = new Bundle();
      bundle.putString("tid", tid);
      bundle.putString("type", type);
      bundle.putString("option_id", optionId);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         battleId = getArguments().getString("tid", "");
         category = getArguments().getString("type", "44");
         optionId = getArguments().getString("option_id", "");
      }
      // Registered here and unregistered in onDestroy. EventBus calls onEventMainThread on the
      // main thread for each posted FeedBO.
      EventBus.getDefault().register(this);
   }

   @Override public void onDestroy() {
      super.onDestroy();
      // Removes any pending report so it cannot run after the final reports below.
      MainThreadHandler.removeCallbacks(reportRunnable);
      if (getActivity() instanceof BattleDetailActivity) {
         // Each item the runnable has collected is reported to the activity by its feed id, with a
         // second argument of 1.
         for (CardDataBO item : reportRunnable.reportedItems) {
            ((BattleDetailActivity) getActivity()).reportVideo(((BattleVideoBean) item.data).feedId, 1);
         }
      }
      if (adapter != null) {
         // Drops the manager's displayed cards for the adapter's category, then notifies so the
         // adapter's count matches the now-empty data.
         HomePageDataMgr.getInstance().clearDisplayCards(adapter.category);
         adapter.notifyDataSetChanged();
      }
      if (downloader != null) {
         // Uses the current category, which changeCategory keeps in step with the registration.
         downloader.removeDataChangedListener(category, adapter);
      }
      EventBus.getDefault().unregister(this);
   }

   @Nullable @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable
   Bundle bundle) {
      rootView = inflater.inflate(R.layout.fra_battle_video, null);
      emptyView = rootView.findViewById(R.id.battle_no_video_list);
      refreshRecyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.battle_recycler);
      refreshRecyclerView.setNestedScrollingEnabled(true);
      refreshRecyclerView.setNestedScroll(true);
      adapter = new BattleVideoAdapter(act, downloader, category);
      // Reports views only when the changed category matches the activity's currentType written as
      // text, for example currentType 44 and category "44". It also stops once the fragment is
      // detached.
      adapter.dataChangedListener = new BattleVideoAdapter.OnDataChangedListener() {
         @Override
         public final void onCategoryChanged(String category) {
            if (getActivity() == null) {
               return;
            }
            if (category == null || !category.equals(
                "" + ((BattleDetailActivity) getActivity()).currentType)) {
               return;
            }
            reportViewed();
         }
      };
      // Records that a card was tapped and, for feed cards, the tapped feed's resource id.
      adapter.cardListener = new OnCardListener() {
         @Override
         public final void onCardAction(byte cardType, Object obj) {
            cardTapped = true;
            if (obj != null && obj instanceof FeedBO) {
               FeedBO feed = (FeedBO) obj;
               resourceId = feed.resourceId;
            }
         }

         @Override
         public final void onCardBind(int position, CardDataBO cardData) {
         }
      };
      downloader.addDataChangedListener(category, adapter);
      adapter.reportListener = reportListener;
      layoutManager = new WrapGridLayoutManager(getContext(), 3);
      // getCurrentItems is read each time the runnable runs, so it follows the category field
      // after a changeCategory.
      reportRunnable = new ReportViewRunnable<CardDataBO>(layoutManager, getActivity()) {
         @Override public List<CardDataBO> getCurrentItems() {
            return HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, category);
         }
      };
      RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, layoutManager);
      manager.mode = RecyclerMode.BOTTOM;
      RefreshRecyclerAdapterManager loadingManager =
          manager.setLoadingLayout(new RotateLoadingLayout(getContext(), RecyclerMode.BOTTOM));
      // Asks for the page index the manager holds for this category; loadPage ignores the call
      // while a request is pending.
      loadingManager.onLoadMoreListener = new OnLoadMoreListener() {
         @Override public void onLoadMore() {
            int pageIndex = HomePageDataMgr.getInstance().getPageIndex(category);
            loadPage(pageIndex);
         }

         @Override public boolean isLoadingMore() {
            return loading;
         }
      };
      getContext();
      loadingManager.attachTo(refreshRecyclerView);
      recyclerView = refreshRecyclerView.recyclerView;
      RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
      if (itemAnimator instanceof SimpleItemAnimator) {
         ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
      }
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

         @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // A state of 0 is RecyclerView's idle state, so views are reported each time scrolling
            // stops.
            if (newState == 0) {
               reportViewed();
            }
         }

         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
         }
      });
      HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, category);
      loadData();
      return rootView;
   }

   /**
    * Copies the like count of an updated feed onto the card with the same feedId and redraws the
    * grid. It stops at the first match once the adapter exists.
    */
   public void onEventMainThread(FeedBO feed) {
      if (!isActivityAlive()) {
         return;
      }
      if (feed == null) {
         return;
      }
      ArrayList<CardDataBO> list = HomePageDataMgr.getInstance()
          .getCards(HomePageDataMgr.DataType.HOME_PAGE, category);
      if (null == list) {
         return;
      }
      if (list.isEmpty()) {
         return;
      }
      for (int ii = 0; ii < list.size(); ++ii) {
         CardDataBO cardItm = list.get(ii);
         if (cardItm == null || cardItm.data == null || !(cardItm.data instanceof BattleVideoBean)) {
            continue;
         }

         BattleVideoBean video = (BattleVideoBean) cardItm.data;
         if (TextUtils.equals(video.feedId, feed.feedId)) {
            // The count is stored as text, for example 12 becomes "12".
            video.likeNum = feed.likeCount + "";
            if (adapter != null) {
               adapter.notifyDataSetChanged();
               break;
            }
         }
      }
   }

   /**
    * Restarts from page 1 and clears hasMore. A pending request makes it return first, so the page
    * index is left untouched.
    */
   private void loadData() {
      if (loading) {
         return;
      }
      hasMore = false;
      HomePageDataMgr.getInstance().setPageIndex(category, 1);
      int pageIndex = HomePageDataMgr.getInstance().getPageIndex(category);
      loadPage(pageIndex);
   }

   public final void loadPage(int pageIndex) {
      if (loading) {
         return;
      }
      // Set before the query and cleared only in the handler, so every reply path in handleMessage
      // must reset it.
      loading = true;
      downloader.queryBattleVideos(handler, AccountManager.getInstance().getUid(), battleId,
              category, pageIndex, optionId);
   }

   /**
    * Shows the empty view only for a refresh reply with no data whose tag equals the current
    * category, so an empty reply tagged with another category does not blank this list. Otherwise
    * it shows the list. Returns true once visibility and hasMore are updated, and false if the
    * fragment is detached or a field has the wrong type.
    */
   private boolean updateEmptyState(boolean isrefresh, VideoListDownloadWrapper.MsgResultInfo obj) {
      try {
         if (getActivity() == null) {
            return false;
         }
         List datalist = (List) obj.data;
         String appTag = (String) obj.extraInfo;
         if (isrefresh && (datalist == null || datalist.isEmpty()) && category.equals(appTag)) {
            emptyView.setVisibility(View.VISIBLE);
            refreshRecyclerView.setVisibility(View.GONE);
         } else {
            emptyView.setVisibility(View.GONE);
            refreshRecyclerView.setVisibility(View.VISIBLE);
         }
         hasMore = obj.hasMore;
         return true;
      } catch (ClassCastException e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Receives the download wrapper's replies. Only message 336 is handled.
    */
   Handler handler = new Handler() {

      @Override public void handleMessage(Message msg) {
         super.handleMessage(msg);
         switch (msg.what) {
            case 336: {//视频下载
               if (msg == null || msg.obj == null) {
                  break;
               }
               VideoListDownloadWrapper.MsgResultInfo msgResultInfo =
                   (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
               // With no data, loading is cleared and the loader stopped, then the result code
               // below is still checked.
               if (msgResultInfo.data == null) {
                  if (msgResultInfo.refresh) {
                     NetworkToastHelper.getInstance().showNetworkErrorToast();
                  }
                  loading = false;
                  refreshRecyclerView.onRefreshComplete();
               }

               if (msgResultInfo.resultCode == 1) {
                  boolean empty = updateEmptyState(msgResultInfo.refresh, msgResultInfo);
                  // A false return from updateEmptyState means the visibility was not updated: the
                  // grid is still redrawn, and a refresh shows the network toast.
                  if (!empty) {
                     adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                     if (msgResultInfo.refresh) {
                        if (getActivity() != null) {
                           NetworkToastHelper.getInstance().showNetworkErrorToast();
                        }
                     }
                  }
                  loading = false;
                  refreshRecyclerView.onRefreshComplete();
               } else {
                  // On failure the grid is redrawn with whatever cards exist. The empty view is
                  // shown only when the page index is still 1; a failed later page keeps the rows
                  // already shown.
                  adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                  if (msgResultInfo.refresh) {
                     NetworkToastHelper.getInstance().showNetworkErrorToast();
                  }
                  loading = false;
                  refreshRecyclerView.onRefreshComplete();
                  int pageIndex = HomePageDataMgr.getInstance().getPageIndex(category);
                  if (pageIndex == 1) {
                     emptyView.setVisibility(View.VISIBLE);
                     refreshRecyclerView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
      }
   };

   /**
    * Unregisters under the old category before overwriting it, so the old registration can still
    * be found. Then it points the adapter and the listener at the new one.
    */
   public final void changeCategory(String category, String optionId) {
      downloader.removeDataChangedListener(this.category, adapter);
      this.category = category;
      this.optionId = optionId;
      adapter.setCategory(category);
      downloader.addDataChangedListener(this.category, adapter);
      ArrayList<CardDataBO> list =
          HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, this.category);
      // Cards already cached for the new category are shown without a request; only an empty or
      // missing list triggers loadData.
      if (list == null || list.isEmpty()) {
         loadData();
         return;
      } else {
         adapter.notifyDataSetChanged();
         emptyView.setVisibility(View.GONE);
         refreshRecyclerView.setVisibility(View.VISIBLE);
      }
   }

   public final void reportViewed() {
      new StringBuilder("recordReport ").append(this.hashCode());
      // Reports run on the main thread, which owns the views they read, after 500 ms. Each call
      // posts the same runnable again, and onDestroy removes any that are still pending.
      MainThreadHandler.postDelayed(reportRunnable, 500);
   }
}
