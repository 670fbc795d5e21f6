/*
 * Shows a pull-to-refresh list of videos, choosing between a location-based request and a
 * location-free request from the status that LocationUtil reports. onCreateView and refresh both
 * call updateAdapterState to pick listType, then go either through updateLocation, loadData and
 * requestData, or through loadDataWithoutLocation. The download wrapper's results arrive at the
 * handler, which clears the in-flight flag, stops the spinner and sets the adapter's mode.
 * Scrolling near the bottom requests further pages, and the card listener switches the gender
 * filter or asks for location access. Visibility changes, stop and refresh report counts built
 * from the cards HomePageDataMgr holds for the current listType.
 */
package com.cmcm.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.crash.RuntimeCheck;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.shorts.R;
import com.cmcm.user.adapter.VideoNearbyAdapterNew;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.LocationUtil;
import com.cmcm.util.LogUtils;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.util.PermissionUtil;

import java.util.ArrayList;

public class VideoNearbyFra extends BaseFra implements View.OnClickListener {
   /**
    * Gender filter for the list. mType is passed to queryNearbyVideos as the filter and to
    * launchPlayer, with All sending 10.
    */
   public enum SelectedMenu {
      All(10),
      Male(1),
      Female(0);

      public int mType;

      SelectedMenu(int menuType) {
         this.mType = menuType;
      }
   }

   private View rootView;
   private TextView resultText;
   RecyclerView recyclerView;
   VideoNearbyAdapterNew adapter;
   /**
    * Shared with the player launched on a click. The adapter is registered on it under key "11" in
    * onCreateView and removed in onDestroy.
    */
   private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
   /**
    * Set only in updateAdapterState: 11 when locationState is 0 or 1, 13 when it is 2 or 3. Only
    * 11 issues nearby requests and allows paging.
    */
   int listType;
   SwipeRefreshLayout swipeRefresh;
   /**
    * Set by requestData before querying and cleared only by the 105 branch of the handler. While
    * true, loadData, requestData and scroll paging do nothing.
    */
   boolean isRequesting = false;
   /**
    * Guards loadDataWithoutLocation the same way; only the 106 branch clears it.
    */
   private boolean isLoadingCache = false;
   /**
    * Set from !hasMore on a successful 105 result and reset by loadData. While true, scrolling
    * asks for no more pages.
    */
   boolean isEnd = false;
   SelectedMenu selectedMenu;
   private boolean isUserVisible;
   private boolean isCreated;
   /**
    * Read only by isActiveVisible: while true, the fragment counts as inactive even when visible
    * to the user.
    */
   boolean isBlocked;
   /**
    * Cached LocationUtil status from the last updateAdapterState. It drives listType, the adapter
    * header, the settings screen chosen for action 21, and getReportType.
    */
   int locationState;
   /**
    * Highest last-visible adapter position seen since the previous live-count report; each
    * reportLiveCount caller sets it back to 0.
    */
   int maxVisiblePosition;
   private Location location;
   /**
    * When true, the next message handled while the activity is alive also queues a 107 reload and
    * clears the flag.
    */
   private boolean needsRetry;
   private LocationUtil.LocationChangeListener locationListener;
   Handler handler;
   AbsRecyclerViewAdapter.VideoAdapterListener adapterListener;

   public VideoNearbyFra() {
      this.selectedMenu = SelectedMenu.All;
      this.isUserVisible = false;
      this.isCreated = false;
      this.isBlocked = false;
      this.needsRetry = false;
      // One-shot update: stores the fix, reloads with it, then removes itself from LocationUtil's
      // listener list so later fixes trigger no further reloads.
      this.locationListener = new LocationUtil.LocationChangeListener() {
         @Override
         public final void onLocationChanged(Location newLocation) {
            VideoNearbyFra.this.location = newLocation;
            VideoNearbyFra.this.loadData();
            LocationUtil locationUtil = LocationUtil.getInstance();
            RuntimeCheck.assertUiThread();
            if (locationUtil.listeners != null && locationUtil.listeners.size() > 0) {
               locationUtil.listeners.remove(this);
            }
         }
      };
      // Receives the download wrapper's results and the reload message. The message codes are
      // listed in the comment inside handleMessage.
      this.handler = new Handler() {
         public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity is gone are dropped, so no view is touched.
            if (VideoNearbyFra.this.isActivityAlive()) {
               if (VideoNearbyFra.this.needsRetry) {
                  this.sendEmptyMessage(107);
                  VideoNearbyFra.this.needsRetry = false;
               }

               // 105: nearby list result, 106: list result without location, 107: reload
               switch (msg.what) {
                  case 105:
                     if (msg != null && msg.obj != null) {
                        VideoListDownloadWrapper.MsgResultInfo result = (VideoListDownloadWrapper.MsgResultInfo)msg.obj;
                        // Missing data clears the flag and spinner at once, with a toast only for
                        // refresh requests, so failed page loads stay silent. The resultCode check
                        // below still runs.
                        if (result.data == null) {
                           if (result.refresh) {
                              NetworkToastHelper.getInstance().showNetworkErrorToast();
                           }

                           VideoNearbyFra.this.isRequesting = false;
                           VideoNearbyFra.this.swipeRefresh.setRefreshing(false);
                        }

                        // On code 1, applyRefreshResult sets isEnd and mode 1. It fails only when
                        // the fragment has no activity, and then mode becomes 2. Any other code
                        // sets mode 2 and redraws.
                        if (result.resultCode == 1) {
                           if (!VideoNearbyFra.this.applyRefreshResult(result)) {
                              VideoNearbyFra.this.adapter.mode = 2;
                              if (result.refresh && VideoNearbyFra.this.getActivity() != null) {
                                 NetworkToastHelper.getInstance().showNetworkErrorToast();
                              }
                           }

                           VideoNearbyFra.this.isRequesting = false;
                           VideoNearbyFra.this.swipeRefresh.setRefreshing(false);
                        } else {
                           VideoNearbyFra.this.adapter.mode = 2;
                           VideoNearbyFra.this.adapter.notifyDataSetChanged();
                           if (result.refresh) {
                              NetworkToastHelper.getInstance().showNetworkErrorToast();
                           }

                           VideoNearbyFra.this.isRequesting = false;
                           VideoNearbyFra.this.swipeRefresh.setRefreshing(false);
                        }

                        // The empty-result text appears only when the adapter has no items after a
                        // nearby result.
                        if (VideoNearbyFra.this.adapter.getItemCount() == 0) {
                           VideoNearbyFra.this.resultText.setVisibility(View.VISIBLE);
                        } else {
                           VideoNearbyFra.this.resultText.setVisibility(View.GONE);
                        }
                     }
                     break;
                  case 106:
                     if (msg != null && msg.obj != null) {
                        VideoListDownloadWrapper.MsgResultInfo result = (VideoListDownloadWrapper.MsgResultInfo)msg.obj;
                        if (result.data == null) {
                           if (result.refresh) {
                              NetworkToastHelper.getInstance().showNetworkErrorToast();
                           }

                           VideoNearbyFra.this.isLoadingCache = false;
                           VideoNearbyFra.this.swipeRefresh.setRefreshing(false);
                        }

                        // Mirrors the 105 branch, but it clears isLoadingCache and calls
                        // applyLoadMoreResult, which leaves isEnd unchanged. The empty-result text
                        // is always hidden.
                        if (result.resultCode == 1) {
                           if (!VideoNearbyFra.this.applyLoadMoreResult()) {
                              VideoNearbyFra.this.adapter.mode = 2;
                              VideoNearbyFra.this.adapter.notifyDataSetChanged();
                              if (result.refresh && VideoNearbyFra.this.getActivity() != null) {
                                 NetworkToastHelper.getInstance().showNetworkErrorToast();
                              }
                           }

                           VideoNearbyFra.this.isLoadingCache = false;
                           VideoNearbyFra.this.swipeRefresh.setRefreshing(false);
                        } else {
                           VideoNearbyFra.this.adapter.mode = 2;
                           VideoNearbyFra.this.adapter.notifyDataSetChanged();
                           if (result.refresh) {
                              NetworkToastHelper.getInstance().showNetworkErrorToast();
                           }

                           VideoNearbyFra.this.isLoadingCache = false;
                           VideoNearbyFra.this.swipeRefresh.setRefreshing(false);
                        }

                        VideoNearbyFra.this.resultText.setVisibility(View.GONE);
                     }
                     break;
                  case 107:
                     VideoNearbyFra.this.refresh();
               }

            }
         }
      };
      // Plays a video only when it has a source. The click report sets type1 to 1 for listType 11
      // and 2 otherwise, and type2 to 1 when distance starts with a digit ("3km") and 2 otherwise
      // ("" or "near"). sex falls back to 0 when it is not an integer.
      this.adapterListener = new AbsRecyclerViewAdapter.VideoAdapterListener() {
         @Override
         public final void onVideoClick(VideoDataInfo info, Bitmap cover, int rank) {
            if (!TextUtils.isEmpty(info.videosrc)) {
               CMVideoPlayerFragment.launchPlayer(VideoNearbyFra.this.act, info, VideoNearbyFra.this.downloadWrapper, cover, VideoNearbyFra.this.listType, VideoNearbyFra.this.selectedMenu.mType);
               int listTypeFlag;
               if (VideoNearbyFra.this.listType == 11) {
                  listTypeFlag = 1;
               } else {
                  listTypeFlag = 2;
               }

               int distanceFlag;
               if (isDigitStart(info.distance)) {
                  distanceFlag = 1;
               } else {
                  distanceFlag = 2;
               }

               int sex = parseIntOrZero(info.mActorSex);
               (new BaseTracerImpl("shorts_nearbyclick")).set("rank", rank).set("type1", listTypeFlag).set("type2", distanceFlag).set("sex", sex).report();
               LogUtils.log();
            }

         }
      };
   }

   /**
    * isCreated makes setUserVisibleHint ignore hints that arrive before onCreate.
    */
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.isCreated = true;
   }

   @Nullable
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // The view tree is built once and reused on later calls. The state update and load below
      // still run on every call.
      if (this.rootView == null) {
         this.rootView = inflater.inflate(R.layout.fra_video_nearby_new, container, false);
         this.resultText = (TextView)this.rootView.findViewById(R.id.video_nearby_on_result);
         this.swipeRefresh = (SwipeRefreshLayout)this.rootView.findViewById(R.id.swipe_refresh);
         this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public final void onRefresh() {
               VideoNearbyFra.this.refresh();
            }
         });
         this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.recycler_view);
         this.adapter = new VideoNearbyAdapterNew(this.act);
         // Action 21 asks for location access, and actions 28, 29 and 30 select all, female or
         // male. Every other action is ignored.
         this.adapter.cardListener = new OnCardListener() {
            @Override
            public final void onCardAction(byte action, Object data) {
               String sexValue;
               switch (action) {
                  case 21:
                     if (VideoNearbyFra.this.isActivityAlive()) {
                        // On API 23 and above it requests the location permissions with code 10,
                        // answered in onRequestPermissionsResult. Below that it opens general
                        // settings for locationState 2, or location source settings for 3.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                           PermissionUtil.requestPermissions(VideoNearbyFra.this.act, PermissionUtil.locationPermissions, 10);
                        } else {
                           VideoNearbyFra.this.act.getPackageName();
                           Intent intent = new Intent();
                           if (VideoNearbyFra.this.locationState == 2) {
                              intent.setAction("android.settings.SETTINGS");
                           } else if (VideoNearbyFra.this.locationState == 3) {
                              intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                           }

                           VideoNearbyFra.this.startActivity(intent);
                        }
                     }
                     return;
                  case 28:
                     sexValue = "-1";
                     break;
                  case 29:
                     sexValue = "0";
                     break;
                  case 30:
                     sexValue = "1";
                     break;
                  default:
                     return;
               }

               // switch the gender filter and reload when it changed
               boolean isMale = "1".equals(sexValue);
               // "1" maps to Male with report type 1, "0" to Female with 2, and "-1" to All with
               // 3.
               int selectType = 3;
               SelectedMenu menu;
               if (isMale) {
                  selectType = 1;
                  menu = SelectedMenu.Male;
               } else if ("0".equals(sexValue)) {
                  selectType = 2;
                  menu = SelectedMenu.Female;
               } else {
                  menu = SelectedMenu.All;
               }

               if (menu != null && menu != VideoNearbyFra.this.selectedMenu) {
                  VideoNearbyFra.this.selectedMenu = menu;
                  // The menu changes at once, but a reload starts only when no refresh is running,
                  // which avoids a second concurrent reload. The selection is reported either way.
                  if (!VideoNearbyFra.this.swipeRefresh.isRefreshing()) {
                     VideoNearbyFra.this.swipeRefresh.setRefreshing(true);
                     VideoNearbyFra.this.refresh();
                  }
               }

               (new BaseTracerImpl("shorts_nearbyselect")).set("type1", 1).set("type2", selectType).report();
            }

            @Override
            public final void onCardBind(int position, CardDataBO card) {
            }
         };
         this.adapter.listener = this.adapterListener;
         this.downloadWrapper.addDataChangedListener("11", this.adapter);
         this.recyclerView.setLayoutManager(new LinearLayoutManager(this.act));
         this.recyclerView.setAdapter(this.adapter);
         // Posted so the spinner is set after the view is attached, showing the initial load in
         // progress until the handler stops it.
         this.swipeRefresh.post(new Runnable() {
            public final void run() {
               VideoNearbyFra.this.swipeRefresh.setRefreshing(true);
            }
         });
         this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public final void onScrollStateChanged(RecyclerView view, int newState) {
               super.onScrollStateChanged(view, newState);
               if (newState == 0) {
                  ((LinearLayoutManager)view.getLayoutManager()).findLastVisibleItemPosition();
                  view.getLayoutManager().getItemCount();
               }

            }

            public final void onScrolled(RecyclerView view, int dx, int dy) {
               super.onScrolled(view, dx, dy);
               // Tracks the deepest position reached, for the live-count report.
               int lastVisible = ((LinearLayoutManager)view.getLayoutManager()).findLastVisibleItemPosition();
               if (VideoNearbyFra.this.maxVisiblePosition < lastVisible) {
                  VideoNearbyFra.this.maxVisiblePosition = lastVisible;
               }

               // load the next page when the list reaches its end
               if (!VideoNearbyFra.this.isRequesting && !VideoNearbyFra.this.isEnd && VideoNearbyFra.this.listType == 11 && LoaderMoreHelper.isNearBottom(VideoNearbyFra.this.recyclerView)) {
                  // Mode 0 is shown while the next page loads. The request uses the current page
                  // index for "11" and request type 4, where a fresh load uses page 1 and type 0.
                  VideoNearbyFra.this.adapter.mode = 0;
                  VideoNearbyFra.this.adapter.notifyDataSetChanged();
                  VideoNearbyFra.this.requestData(false, HomePageDataMgr.getInstance().getPageIndex("11"), 4);
               }

            }
         });
      }

      // Runs on every onCreateView, so a reused view re-reads the location status and reloads.
      this.updateAdapterState();
      if (this.listType != 11) {
         this.loadDataWithoutLocation();
      } else {
         this.updateLocation();
      }

      return this.rootView;
   }

   /**
    * The reports run first because both read cards for the current listType, which
    * updateAdapterState may then change. The position counter is reset so the next report counts
    * only the new session.
    */
   public final void refresh() {
      this.reportLiveCount(this.maxVisiblePosition);
      this.maxVisiblePosition = 0;
      this.reportData();
      this.updateAdapterState();
      if (this.listType != 11) {
         this.loadDataWithoutLocation();
      } else {
         this.updateLocation();
      }

   }

   /**
    * Status values other than 0 to 3 leave listType unchanged. The adapter gets the channel, the
    * header index (the raw status) and the selected menu, and a top card is added under the
    * channel key.
    */
   private void updateAdapterState() {
      this.locationState = LocationUtil.getInstance().getLocationStatus();
      if (this.locationState != 0 && this.locationState != 1) {
         if (this.locationState == 2 || this.locationState == 3) {
            this.listType = 13;
         }
      } else {
         this.listType = 11;
      }

      this.resultText.setVisibility(View.GONE);
      this.adapter.channelId = this.listType;
      HomePageDataMgr.getInstance().addTopCard("" + this.listType);
      this.adapter.headerIndex = this.locationState;
      this.adapter.selectedMenu = this.selectedMenu;
      this.adapter.notifyDataSetChanged();
   }

   private void updateLocation() {
      // The last known fix may be null. It is passed to the nearby query as is.
      this.location = LocationUtil.getInstance().getLastLocation();
      this.loadData();
   }

   public void onResume() {
      super.onResume();
      this.reportShow();
   }

   public void onPause() {
      super.onPause();
   }

   public void onClick(View view) {
   }

   public void onStop() {
      super.onStop();
      // Reports only when active, so a stop after updateVisibility has already reported does not
      // report twice.
      if (this.isActiveVisible()) {
         this.reportData();
         this.reportLiveCount(this.maxVisiblePosition);
         this.maxVisiblePosition = 0;
      }

   }

   public void onDestroy() {
      super.onDestroy();
      if (this.downloadWrapper != null) {
         // Detaches the adapter from the shared wrapper, stops the spinner and removes the top
         // card added in updateAdapterState.
         this.downloadWrapper.removeDataChangedListener("11", this.adapter);
      }

      if (this.swipeRefresh != null && this.swipeRefresh.isRefreshing()) {
         this.swipeRefresh.setRefreshing(false);
      }

      HomePageDataMgr.getInstance().removeTopCard("" + this.adapter.channelId);
      this.adapter.notifyDataSetChanged();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (this.isActivityAlive()) {
         switch (requestCode) {
            case 10:
               // For request 10: when hasAnyPermission reports true, the permission dialog is
               // shown. Otherwise, if no refresh is running, the list scrolls to the top and
               // reloads, re-reading the location status.
               if (PermissionUtil.hasAnyPermission(PermissionUtil.locationPermissions)) {
                  PermissionUtil.showPermissionDialog(this.act, PermissionUtil.locationPermissions, false, 291);
               } else if (this.recyclerView != null && this.swipeRefresh != null && !this.swipeRefresh.isRefreshing()) {
                  this.recyclerView.scrollToPosition(0);
                  this.swipeRefresh.setRefreshing(true);
                  this.refresh();
               }
         }

      }
   }

   /**
    * Reports a show event only while active, with the type from getReportType.
    */
   public final void reportShow() {
      if (this.isActiveVisible()) {
         (new BaseTracerImpl("shorts_nearbyshow")).set("type1", this.getReportType()).report();
         LogUtils.log();
      }

   }

   private void reportData() {
      this.getString(R.string.nearby_header_location_unknown);
      // Tallies every video in the current list's cards by distance text: starting with a digit
      // goes to count1, empty to count3, anything else to count2. Distances "2km", "" and "far"
      // give 1, 1 and 1. Null cards and null videos are skipped.
      ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "" + this.listType);
      int numericDistanceCount = 0;
      int otherDistanceCount = 0;
      int emptyDistanceCount = 0;
      if (cards != null) {
         for (CardDataBO card : cards) {
            if (card != null) {
               for (VideoDataInfo info : card.videos) {
                  if (info != null) {
                     if (isDigitStart(info.distance)) {
                        ++numericDistanceCount;
                     } else if (TextUtils.isEmpty(info.distance)) {
                        ++emptyDistanceCount;
                     } else {
                        ++otherDistanceCount;
                     }
                  }
               }
            }
         }
      }

      (new BaseTracerImpl("shorts_nearbydata")).set("type1", this.getReportType()).set("count1", numericDistanceCount).set("count2", otherDistanceCount).set("count3", emptyDistanceCount).report();
      new StringBuilder("kewl_nearbydata count1 = ").append(numericDistanceCount).append(" count2 =  count3 = ").append(emptyDistanceCount);
      LogUtils.log();
   }

   /**
    * Status 0 gives 1 with a last known fix and 5 without. Status 1 gives 2, 3 gives 3, 2 gives 4,
    * and any other value gives 5.
    */
   private int getReportType() {
      int type;
      if (this.locationState == 0) {
         if (LocationUtil.getInstance().getLastLocation() != null) {
            type = 1;
         } else {
            type = 5;
         }
      } else if (this.locationState == 3) {
         type = 3;
      } else if (this.locationState == 1) {
         type = 2;
      } else if (this.locationState == 2) {
         type = 4;
      } else {
         type = 5;
      }

      return type;
   }

   private void reportLiveCount(int position) {
      // Adapter positions are offset by 2 from card indices. For 0 < cardIndex < itemCount, the
      // count is cardIndex * 2 plus that card's videos: position 5 gives cardIndex 3 and 6 + 2 = 8
      // for a two-video card. Otherwise it is the list's total video count.
      int cardIndex = position - 2;
      int liveCount;
      if (cardIndex < this.adapter.getItemCount() && cardIndex > 0) {
         liveCount = cardIndex * 2;
         CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "" + this.listType).get(cardIndex);
         if (card != null && card.videos != null) {
            liveCount += card.videos.size();
         }
      } else {
         liveCount = HomePageDataMgr.getInstance().getVideoCount(HomePageDataMgr.DataType.HOME_PAGE, "" + this.listType);
      }

      (new BaseTracerImpl("shorts_nearbylive")).set("kid", liveCount).report();
      LogUtils.log();
   }

   /**
    * Acts only on real changes after onCreate. The previous active state is captured before
    * isUserVisible changes, so updateVisibility can detect a transition.
    */
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      if (this.isCreated) {
         if (this.isUserVisible != isVisibleToUser) {
            boolean wasActiveVisible = this.isActiveVisible();
            this.isUserVisible = isVisibleToUser;
            this.updateVisibility(wasActiveVisible);
            this.reportShow();
         }
      }
   }

   /**
    * Reports and resets the position counter only on a change from active to inactive, not on
    * becoming visible.
    */
   final void updateVisibility(boolean wasActiveVisible) {
      if (wasActiveVisible) {
         boolean activeVisible = this.isActiveVisible();
         if (!activeVisible) {
            this.reportData();
            this.reportLiveCount(this.maxVisiblePosition);
            this.maxVisiblePosition = 0;
         }
      }

   }

   final boolean isActiveVisible() {
      boolean activeVisible;
      if (this.isUserVisible && !this.isBlocked) {
         activeVisible = true;
      } else {
         activeVisible = false;
      }

      return activeVisible;
   }

   /**
    * Restarts from page 1 and clears isEnd. The call does nothing while a request is in flight, so
    * a location update arriving then does not reload.
    */
   public final void loadData() {
      if (!this.isRequesting) {
         this.isEnd = false;
         HomePageDataMgr.getInstance().setPageIndex("11", 1);
         int pageIndex = HomePageDataMgr.getInstance().getPageIndex("11");
         this.requestData(true, pageIndex, 0);
      }

   }

   /**
    * isRequesting is set before the listType check, and only listType 11 queries with the current
    * gender type, request type and possibly null location.
    */
   public final void requestData(boolean isRefresh, int pageIndex, int requestType) {
      if (!this.isRequesting) {
         this.isRequesting = true;
         if (this.listType == 11) {
            this.downloadWrapper.queryNearbyVideos(this.handler, isRefresh, pageIndex, this.selectedMenu.mType, requestType, this.location);
         }
      }
   }

   /**
    * Loads without location; the result comes back as message 106.
    */
   private void loadDataWithoutLocation() {
      if (!this.isLoadingCache) {
         this.isLoadingCache = true;
         this.downloadWrapper.queryHotLive(this.handler);
      }
   }

   /**
    * Returns false only when the fragment has no activity, which makes the handler set mode 2.
    * isEnd follows hasMore, so false ends paging.
    */
   private boolean applyRefreshResult(VideoListDownloadWrapper.MsgResultInfo result) {
      try {
         if (this.getActivity() != null) {
            this.isEnd = !result.hasMore;
            this.adapter.mode = 1;
            this.adapter.notifyDataSetChanged();
            return true;
         }
      } catch (ClassCastException e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Like applyRefreshResult, but it leaves isEnd unchanged.
    */
   private boolean applyLoadMoreResult() {
      try {
         if (this.getActivity() != null) {
            this.adapter.mode = 1;
            this.adapter.notifyDataSetChanged();
            return true;
         }
      } catch (ClassCastException e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * "12m" gives true. "near", "" and null give false.
    */
   private static boolean isDigitStart(String text) {
      boolean digitStart;
      if (!TextUtils.isEmpty(text) && text.length() > 0) {
         digitStart = Character.isDigit(text.charAt(0));
      } else {
         digitStart = false;
      }

      return digitStart;
   }

   /**
    * "1" gives 1. "x", "" and null give 0.
    */
   private static int parseIntOrZero(String text) {
      int value;
      if (!TextUtils.isEmpty(text)) {
         try {
            value = Integer.parseInt(text);
         } catch (NumberFormatException e) {
            e.printStackTrace();
            value = 0;
         }
      } else {
         value = 0;
      }

      return value;
   }
}
