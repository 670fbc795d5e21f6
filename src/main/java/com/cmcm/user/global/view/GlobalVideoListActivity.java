/*
 * Lists videos for one country, passed in the intent as a CountryBo, in a RecyclerView with
 * swipe-to-refresh, filtered by a gender chosen on a card. onCreate wires the views, registers the
 * adapter with the downloader under key "16" and posts the first refresh. refresh resets the page
 * index and calls loadPage, which sends queryGlobalVideos with the country code and gender code;
 * the scroll listener asks for later pages. The reply reaches handler as message 1, which updates
 * noMore, the last card, the spinner and the empty layout, and starts a waiting reload.
 * Package-visible fields let the numbered listener classes share this state.
 */
package com.cmcm.user.global.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.view.card.VideoSelectGenderCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.MySwipeRefreshLayout;
import com.cmcm.user.dialog.WatchAlertDialog;
import com.cmcm.user.global.adapter.VideoGlobalAdapterNew;
import com.cmcm.user.global.presenter.bo.CountryBo;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.NetworkUtil;

public class GlobalVideoListActivity extends BaseActivity {
    /**
     * Package-visible so GlobalVideoListActivity$3 and $4 can check and start its spinner.
     */
    SwipeRefreshLayout swipeRefresh;
    private ImageView backButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LinearLayout noLiveLayout;

    /**
     * Read from the "country" extra in onCreate; its name becomes the title, and its code goes
     * with every query and every player launch.
     */
    private CountryBo country;
    private VideoListDownloadWrapper downloader;
    /**
     * Shared with the scroll listener, which sets lastCardState before paging.
     */
    VideoGlobalAdapterNew adapter;
    /**
     * True from loadPage's query until handler gets message 1; while it is set, loadPage returns
     * at once and a gender change sets reloadOnReply instead of reloading.
     */
    boolean loading = false;
    /**
     * Set by GlobalVideoListActivity$3 when the gender changes while a request is in flight; the
     * reply then starts a refresh with the new gender.
     */
    boolean reloadOnReply = false;
    /**
     * Current gender filter. Its value is "-1", "0" or "1" from the card, or the value read from
     * ServiceConfigManager in onCreate, and its name is the genderLabel of that value.
     */
    VideoSelectGenderCard.SlectData genderData;

    /**
     * Set from the reply's hasMore on result 1 and cleared by refresh; while it is true, the
     * scroll listener asks for no further page.
     */
    boolean noMore = false;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
                // Message 1 is the only case handled; a message without obj returns here, before
                // the report and before loading is cleared.
                case 1:
                    if( msg == null || msg.obj == null) {
                        return;
                    }
                    // Reports a "shorts_countrylive_show" event with the country code and live
                    // count for every reply that has a payload, whether it succeeded or not.
                    new BaseTracerImpl("shorts_countrylive_show").put("countrycode", country.countryCode).put("livecount", country.liveNumber).report();

                    VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo)msg.obj;
                    if (info.data == null)
                    {
                        loading = false;
                    }

                    // noMore changes only on result 1, so a failed reply keeps the previous value.
                    if (info.resultCode == 1)
                    {
                        // Example: hasMore false makes noMore true, so reaching the bottom again
                        // sends nothing until refresh clears it.
                        noMore = !info.hasMore;
                        adapter.lastCardState = 1;
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // Any other result sets lastCardState to 2; the toast shows only for a
                        // refresh, so a failed next-page load shows only in the card.
                        adapter.lastCardState = 2;
                        adapter.notifyDataSetChanged();
                        if(info.refresh)
                        {
                            showToast(R.string.tips_network_error);
                        }
                    }
                    // Loading is cleared and the spinner stopped before the waiting reload,
                    // because refresh calls loadPage, which returns at once while loading is true.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    if (reloadOnReply) {
                        reloadOnReply = false;
                        swipeRefresh.setRefreshing(true);
                        refresh();
                    }
                    // The empty layout shows when the adapter has no items after this reply, and
                    // is hidden otherwise.
                    if (adapter.getItemCount() == 0) {
                        noLiveLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    noLiveLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_video_list);
        // country is used without a null check, both here and in every query and launch.
        country = getIntent().getParcelableExtra("country");
        downloader = new VideoListDownloadWrapper();
        backButton = (ImageView) findViewById(R.id.global_back);
        backButton.setOnClickListener(new GlobalVideoListActivity$1(this));
        titleView = (TextView) findViewById(R.id.global_title);
        titleView.setText(country.countryName);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // Refresh is enabled explicitly only when the layout is a MySwipeRefreshLayout.
        if (swipeRefresh instanceof MySwipeRefreshLayout) {
            ((MySwipeRefreshLayout) swipeRefresh).setRefreshEnable(true);
            swipeRefresh.setEnabled(true);
        }

        swipeRefresh.setOnRefreshListener(new GlobalVideoListActivity$2(this));

        recyclerView = (RecyclerView) findViewById(R.id.video_list);
        adapter = new VideoGlobalAdapterNew(this);
        adapter.cardListener = new GlobalVideoListActivity$3(this);
        adapter.listener = videoListener;
        // Key "16" is the channel whose page index refresh and the scroll listener use; onDestroy
        // removes this registration.
        downloader.addDataChangedListener("16", adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the notifyDataSetChanged calls on each reply redraw without
        // change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        // When the cloud config enables it, a top card is added for "16" in HomePageDataMgr before
        // any data loads.
        if (CloudConfigDefine.isCountry1ButtonShow()) {
            HomePageDataMgr.getInstance().addTopCard("16");
            adapter.notifyDataSetChanged();
        }
        // The first load is posted rather than called, so it runs after onCreate returns and after
        // genderData below has been set.
        swipeRefresh.post(new GlobalVideoListActivity$4(this));
        recyclerView.addOnScrollListener(new GlobalVideoListActivity$5(this));
        noLiveLayout = (LinearLayout) findViewById(R.id.global_no_live_layout);
        // Starts the filter from the choice stored in ServiceConfigManager, with its label from
        // genderLabel.
        if (genderData == null) {
            genderData = new VideoSelectGenderCard.SlectData();
            genderData.id = getString(R.string.tip_new_title_str);
            genderData.value = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getVideoNewSelect();
            genderData.name = genderLabel(genderData.value);
        }
        // Offline, the last card shows state 2 at once; the posted refresh still runs.
        if (!checkNetwork()) {
            adapter.lastCardState = 2;
        }
    }

    /**
     * Sends one query unless one is already running; the reply returns to handler as message 1. If
     * genderData is null, the code falls back to "1", the same code genderToCode gives for "-1" or
     * any unknown value.
     */
    public final void loadPage(boolean refresh, int channelId)
    {
        if(loading)
            return;

        loading = true;
        if (genderData != null) {
            downloader.queryGlobalVideos(this.handler, refresh, channelId, country.countryCode, genderToCode(genderData.value));
        } else {
            downloader.queryGlobalVideos(this.handler, refresh, channelId, country.countryCode, "1");
        }
    }

    public static void start(Context context, CountryBo country) {
        Intent intent = new Intent(context, GlobalVideoListActivity.class);
        // Stores the CountryBo under "country", the key that onCreate reads.
        intent.putExtra("country", country);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the "16" entry from HomePageDataMgr, then unregisters the adapter from the
        // downloader.
        HomePageDataMgr.getInstance().removeConfig("16");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (downloader != null) {
            downloader.removeDataChangedListener("16", adapter);
        }
    }

    /**
     * Cleared once the user continues past the warning dialog, so later taps in this activity open
     * videos without asking again.
     */
    private boolean showNetworkWarning = true;
    AbsRecyclerViewAdapter.VideoAdapterListener videoListener = new AbsRecyclerViewAdapter.VideoAdapterListener() {
        @Override
        public void onVideoClick(final VideoDataInfo data, final Bitmap bmp, int channelId) {
            // The dialog appears only while the warning is still on and getNetworkType returns 0;
            // otherwise the video opens directly.
            if (showNetworkWarning && NetworkUtil.getNetworkType(BloodEyeApplication.getInstance()) == 0) {
                final WatchAlertDialog dialog = new WatchAlertDialog(GlobalVideoListActivity.this);
                dialog.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The watch button and cancel only dismiss the dialog; any other click
                        // dismisses it, turns the warning off and opens the video.
                        if (v.getId() == R.id.watch_btn || v.getId() == R.id.txt_cancel) {
                            dialog.dismiss();
                            return;
                        }
                        dialog.dismiss();
                        showNetworkWarning = false;
                        if (!TextUtils.isEmpty(data.videosrc)) {
                            // genderToCode returns only "1", "2" or "3", so Integer.valueOf always
                            // parses it.
                            CMVideoPlayerFragment.launchWithCountry(GlobalVideoListActivity.this, data,downloader, bmp, country.countryCode, Integer.valueOf(genderToCode(genderData.value)));
                        }
                    }
                };
                dialog.show();
                return;
            }
            // A video with an empty or missing source is not opened.
            if (!TextUtils.isEmpty(data.videosrc)) {
                CMVideoPlayerFragment.launchWithCountry(GlobalVideoListActivity.this, data,downloader, bmp, country.countryCode, Integer.valueOf(genderToCode(genderData.value)));
            }
        }
    };

    /**
     * Maps "1" to the male label, "0" to the female label and anything else, including "-1" and
     * null, to the "all" label.
     */
    static String genderLabel(String s) {
        int id = R.string.nearby_selected_ll_all_str;
        if ("1".equals(s)) {
            id = R.string.nearby_selected_ll_male_str;
        } else if ("0".equals(s)) {
            id = R.string.nearby_selected_ll_female_str;
        }
        return BloodEyeApplication.getInstance().getString(id);
    }

    /**
     * Request code for a gender value: "1" gives "2", "0" gives "3", and anything else gives "1".
     * Example: the card's "-1" (action 28) sends "1".
     */
    private static String genderToCode(String s) {
        String value = "1";
        if ("1".equals(s)) {
            value = "2";
        } else if ("0".equals(s)) {
            value = "3";
        }
        return value;
    }

    /**
     * noMore is cleared and the page index reset before loadPage, so a swipe after the last page
     * fetches page 1 again; if a request is running, loadPage drops the call but noMore stays
     * cleared.
     */
    final void refresh() {
        noMore = false;
        HomePageDataMgr.getInstance().setPageIndex("16", 1);
        loadPage(true, HomePageDataMgr.getInstance().getPageIndex("16"));
    }
}
