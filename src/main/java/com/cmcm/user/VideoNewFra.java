/*
 * Shows a pull-to-refresh list of new videos filtered by a stored gender selection, with paging on
 * scroll and event tracking. onCreateView builds the views once, wires the listener classes and
 * starts a load. Every request goes through requestList, which sets loading, so only one request
 * runs at a time. Replies arrive on handler as message 105: it sets the adapter's last-card mode,
 * clears loading and the spinner, toggles the empty view, and runs any reload deferred by a filter
 * change. Tracking events are sent only while shouldTrack holds.
 */
package com.cmcm.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.view.card.VideoSelectGenderCard;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.VideoNewAdapterNew;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LogUtils;

public class VideoNewFra extends BaseFra {
    /**
     * Runs the list queries and replies through handler; it is also handed to the player when a
     * video is clicked.
     */
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    private View rootView;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    /**
     * True from requestList until the handler's reply. While it is set, loadData, requestList and
     * scroll paging do nothing, and filter changes are deferred.
     */
    boolean loading = false;
    VideoNewAdapterNew adapter;
    /**
     * Cleared by loadData and set by applyResult to the inverse of the reply's hasMore; while
     * true, scroll paging does not request.
     */
    boolean loadingMore = false;
    /**
     * Set by VideoNewFra$2 when the filter changes while a request is in flight; the reply then
     * starts a reload with the new filter.
     */
    boolean reloadOnReply = false;
    private TextView emptyView;
    /**
     * Last value seen by setUserVisibleHint after onCreate; together with hidden it decides
     * shouldTrack.
     */
    private boolean visibleToUser = false;
    /**
     * Set in onCreate; setUserVisibleHint ignores any call made before it.
     */
    private boolean created = false;
    /**
     * shouldTrack returns false while this is true.
     */
    boolean hidden = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views and listeners are built only the first time; a later onCreateView reuses rootView,
        // so the listeners are not attached twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_video_new_new, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            refreshLayout.setOnRefreshListener(new VideoNewFra$1(this));

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            adapter = new VideoNewAdapterNew(act);
            adapter.cardListener = new VideoNewFra$2(this);
            adapter.listener = adapterListener;
            // Registers the adapter for changes to the list under key "9"; onDestroy unregisters
            // it.
            downloadWrapper.addDataChangedListener("9", adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(act));
            recyclerView.setAdapter(adapter);

            if (CloudConfigDefine.isNew1ButtonShow()) {
                HomePageDataMgr.getInstance().addTopCard("9");
                adapter.notifyDataSetChanged();
            }

            /** 显示界面刷新动画 */
            refreshLayout.post(new VideoNewFra$3(this));

            recyclerView.addOnScrollListener(new VideoNewFra$4(this));

            emptyView = (TextView) rootView.findViewById(R.id.video_new_on_result);
        }

        // genderData outlives the view, so it is read from the stored preference only once, with
        // its label derived by genderLabel.
        if (genderData == null) {
            genderData = new VideoSelectGenderCard.SlectData();
            genderData.id = getString(R.string.tip_new_title_str);
            genderData.value = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getVideoNewSelect();
            genderData.name = genderLabel(genderData.value);
        }
        // Runs on every onCreateView, but is skipped while a request is still in flight.
        loadData(0);
        return rootView;
    }

    /**
     * Reports and clears the ids counted so far, then restarts from page one. It is used by the
     * swipe, the posted runnable, filter changes and deferred reloads.
     */
    final void reload() {
        reportAndClear();
        loadData(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackHomeShow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after onCreateView, so it is checked before the key's config is
        // removed.
        if (adapter != null) {
            adapter.dataMgr.removeConfig("9");
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
        }
        if (downloadWrapper != null) {
            downloadWrapper.removeDataChangedListener("9", adapter);
        }

        // Stops a spinner left running by a request still in flight.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Resets paging: it clears loadingMore, sets the page index for key "9" to 1 and requests that
     * page with the cache check on. The argument goes through as showNetWorkError. While a request
     * is in flight it returns before touching the page index.
     */
    private void loadData(int pageIndex) {
        if (loading) {
            return;
        }
        loadingMore = false;
        HomePageDataMgr.getInstance().setPageIndex("9", 1);
        requestList(true, HomePageDataMgr.getInstance().getPageIndex("9"), pageIndex);
    }

    /**
     * Single entry point for list requests. It sets loading, which only the handler's reply
     * clears, then queries with the code from genderToCode. Example: a stored value of "0" is sent
     * as "3". Before genderData exists, the default query is used.
     */
    public final void requestList(boolean checkCache, int pageIndex, int showNetWorkError) {
        if (loading) {
            return;
        }
        loading = true;

        if (genderData != null) {
            downloadWrapper.queryNewVideos(handler, checkCache, pageIndex, genderToCode(genderData.value), showNetWorkError);
        } else {
            downloadWrapper.queryNewVideosDefault(handler, checkCache, pageIndex, showNetWorkError);
        }
    }

    /**
     * Handles the wrapper's replies on the looper of the thread that created the fragment; only
     * what 105 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 105:
                    if (msg == null || msg.obj == null) {
                        return;
                    }

                    VideoListDownloadWrapper.MsgResultInfo requestType = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                    // A reply with no data ends loading and the spinner here, and shows a toast
                    // only for refresh replies.
                    if (requestType.data == null) {
                        if (requestType.refresh) {
                            NetworkToastHelper.getInstance().showNetworkErrorToast();
                        }
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                    // For resultCode 1, applyResult fails only without an activity or on a
                    // ClassCastException; the last card then shows mode 2.
                    if (requestType.resultCode == 1) {
                        if (!applyResult(requestType)) {
                            adapter.lastCardMode = 2;
                            adapter.notifyDataSetChanged();
                            if (requestType.refresh && getActivity() != null) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                            }
                        }
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        // This toast shows whatever refresh says.
                        adapter.lastCardMode = 2;
                        adapter.notifyDataSetChanged();
                        NetworkToastHelper.getInstance().showNetworkErrorToast();
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    // The empty view follows the adapter's item count after every reply, including
                    // failed ones.
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // The flag is cleared before reload so this reply cannot start another.
                    // loading was already cleared above, so the new request goes through with the
                    // current filter.
                    if (reloadOnReply) {
                        reloadOnReply = false;
                        refreshLayout.setRefreshing(true);
                        reload();
                    }
                    break;
            }
        }
    };

    /**
     * Only videos with a non-empty videosrc open the player, with the filter code when genderData
     * is set. Each such click is tracked with its list position i.
     */
    AbsRecyclerViewAdapter.VideoAdapterListener adapterListener = new AbsRecyclerViewAdapter.VideoAdapterListener() {
        @Override
        public final void onVideoClick(VideoDataInfo data, Bitmap cover, int i) {
            if (!TextUtils.isEmpty(data.videosrc)) {
                if (genderData != null) {
                    CMVideoPlayerFragment.launchPlayer(act, data, downloadWrapper, cover, 9, Integer.valueOf(genderToCode(genderData.value)));
                } else {
                    CMVideoPlayerFragment.launchDefault(act, data, downloadWrapper, cover, 9);
                }

                new BaseTracerImpl("shorts_home_newclick")
                        .putInt("click", 2).putString("liveid2", data.videoId)
                        .putString("useid2", AccountManager.getInstance().getUid())
                        .putInt("place", i).report();
            }
        }
    };

    /**
     * Returns true only when the fragment still has an activity. It then stores the inverse of
     * hasMore in loadingMore and sets last-card mode 1.
     */
    private boolean applyResult(VideoListDownloadWrapper.MsgResultInfo resultInfo) {
        try {
            if (getActivity() != null) {
                loadingMore = !resultInfo.hasMore;
                adapter.lastCardMode = 1;
                adapter.notifyDataSetChanged();
                return true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Counts are reported only while tracking is active; otherwise they keep adding up until
        // the next report.
        if (shouldTrack()) {
            reportAndClear();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!created) {
            return;
        }
        if (visibleToUser != isVisibleToUser) {
            // shouldTrack is read before and after visibleToUser changes, to catch the change from
            // tracked to untracked and report the counts then.
            boolean shouldTrack = shouldTrack();
            visibleToUser = isVisibleToUser;
            if (shouldTrack && !shouldTrack()) {
                reportAndClear();
            }
            trackHomeShow();
        }

        // filterShowTracked is never reset, so this event is sent at most once per fragment
        // instance.
        if (isVisibleToUser && shouldTrack() && !filterShowTracked) {
            new BaseTracerImpl("shorts_filter_show").putString("userid2", AccountManager.getInstance().getUid()).putInt("kid", 2).
                    putInt("click", 1).report();
            filterShowTracked = true;
            LogUtils.log();
        }
    }

    /**
     * True only while the fragment is visible to the user and not hidden; every tracking call is
     * gated on it.
     */
    final boolean shouldTrack() {
        return visibleToUser && !hidden;
    }

    final void trackHomeShow() {
        if (shouldTrack()) {
            new BaseTracerImpl("shorts_home_newshow").putString("useid2", AccountManager.getInstance().getUid()).report();
            LogUtils.log();
        }
    }

    /**
     * Reports the size of adapter.videoIds, then clears it, so each report counts only ids added
     * since the last one. It needs adapter, which is set in onCreateView.
     */
    final void reportAndClear() {
        new BaseTracerImpl("shorts_newlive").putInt("kid", adapter.videoIds.size()).report();
        new StringBuilder("kewl_newlive count = ").append(adapter.videoIds.size());
        LogUtils.log();
        adapter.videoIds.clear();
    }

    /**
     * Current filter: value is "-1", "0" or "1" after a card action, or whatever the preference
     * held at the start.
     */
    VideoSelectGenderCard.SlectData genderData;

    private boolean filterShowTracked = false;

    /**
     * Example: "1" gives the male string, "0" the female string, and "-1", null or anything else
     * gives the all string.
     */
    static String genderLabel(String label) {
        return "1".equals(label) ? BloodEyeApplication.getInstance().getString(R.string.nearby_selected_ll_male_str)
                : "0".equals(label) ? BloodEyeApplication.getInstance().getString(R.string.nearby_selected_ll_female_str) : BloodEyeApplication.getInstance().getString(R.string.nearby_selected_ll_all_str);
    }

    // Maps the stored gender selection to the gender code used in requests and tracking.
    static String genderToCode(String code) {
        // Example: "1" gives "2", "0" gives "3", and "-1", null or any other value gives "1".
        return "1".equals(code) ? "2" : "0".equals(code) ? "3" : "1";
    }

}
