/*
 * Shows a pull-to-refresh list of recommended videos for channel "20", fetched a page at a time
 * through VideoListDownloadWrapper, with the adapter registered as its data-changed listener under
 * key "20". onCreate wires the list, its listeners and the adapter, then starts the first load, or
 * shows the empty state if the network check fails. loadVideos sends a query with the page index
 * HomePageDataMgr keeps under "20", and the reply comes back to handler as message 24. There
 * handler clears the loading flag and sets the adapter's loadState. The loading and lastResult
 * fields decide whether a later call sends anything. onDestroy drops the channel's config and the
 * adapter's registration.
 */
package com.cmcm.user.global.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsVideoListAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.global.adapter.VideoGlobalAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class GlobalSelectionActivity extends BaseActivity {

    private VideoListDownloadWrapper downloader;
    private ImageView backView;
    private PullToRefreshListView videoListView;
    private VideoGlobalAdapter adapter;
    private LinearLayout noLiveLayout;
    /**
     * True from the moment loadVideos sends a query until handler gets message 24; while it is
     * set, loadVideos returns at once, so loadVideos never has two queries running.
     */
    private boolean loading = false;

    /**
     * Page size sent with every query; static, so every instance shares it.
     */
    public static int pageSize = 10;

    private int requestType = 0; // 标记请求类型

    /**
     * arg1 of the last reply that carried data, or -1 if none has come yet. A value of 0 makes
     * loadVideos(false) stop querying; -1 lets an empty reply show the empty state.
     */
    private int lastResult = -1;

    public static void start(Context app) {
        if (app == null) {
            return;
        }
        Intent intent = new Intent(app, GlobalSelectionActivity.class);
        app.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_selection);
        downloader = new VideoListDownloadWrapper();
        backView = (ImageView) this.findViewById(R.id.back);
        backView.setOnClickListener(backClickListener);
        videoListView = (PullToRefreshListView) this.findViewById(R.id.global_video_list);

        adapter = new VideoGlobalAdapter(this);
        // Channel 20 matches the "20" key used with the downloader and HomePageDataMgr.
        adapter.channelId = 20;
        adapter.mode = VideoGlobalAdapter.MODE_SELECTION;
        // Lets the downloader notify the adapter under key "20"; onDestroy removes this
        // registration.
        downloader.addDataChangedListener("20", adapter);

        videoListView.setAdapter(adapter);
        // BOTH allows pulling from either end; loadVideos narrows it to PULL_FROM_START when
        // paging ends, and a non-zero result restores it.
        videoListView.setMode(PullToRefreshBase.Mode.BOTH);
        videoListView.setOnRefreshListener(new GlobalSelectionActivity$4(this));
        videoListView.setOnLastItemVisibleListener(new GlobalSelectionActivity$5(this));

        adapter.setListener(this.videoListener);
        noLiveLayout = (LinearLayout) findViewById(R.id.global_no_live_layout);
        // Offline, no query is sent; the empty state appears with the network-error toast.
        if (checkNetwork()) {
            loadVideos(true);

        } else {
            showEmptyState(true);
        }
    }

    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
                // Message 24 is the only case handled; any other what is ignored.
                case 24:
                    // Hides the indicator that a refresh shows, for both empty and data replies.
                    hideLoading();
                    VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo)msg.obj;
                    // For a reply with no info or no data, the empty layout appears only while
                    // lastResult is still -1; after an earlier data reply the list stays and only
                    // loadState becomes 2.
                    if (info == null || info.data == null)
                    {
                        loading = false;
                        videoListView.onRefreshComplete();
                        if (lastResult == -1) {
                            showEmptyState(false);
                        }
                        adapter.loadState = 2;
                        adapter.notifyDataSetChanged();
                        break;
                    }

                    // Stored before the mode check; a value of 0 makes the next loadVideos(false)
                    // end paging instead of querying.
                    lastResult = msg.arg1;
                    videoListView.onRefreshComplete();
                    // A non-zero result restores two-way pulling, undoing the PULL_FROM_START lock
                    // that an earlier result of 0 may have set.
                    if (lastResult != 0) {
                        videoListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    loading = false;
                    adapter.loadState = 0;
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private AbsVideoListAdapter.VideoAdapterListener videoListener = new AbsVideoListAdapter.VideoAdapterListener(){
        @Override
        public void onVideoClick(VideoDataInfo data, Bitmap bmp) {
            // Opens the player for the tapped video with this downloader and channel 20.
            CMVideoPlayerFragment.launchDefault(GlobalSelectionActivity.this, data,downloader, bmp, 20);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id!=R.id.back)
                return;
            finishActWithAnim();
        }
    };

    /**
     * Posts a Runnable through MainThreadHandler that hides the list, shows noLiveLayout and sets
     * loadState to 2; showError also shows the network-error toast.
     */
    private void showEmptyState(final boolean showError)
    {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                noLiveLayout.setVisibility(View.VISIBLE);
                videoListView.setVisibility(View.GONE);
                adapter.loadState = 2;
                adapter.notifyDataSetChanged();
                if(showError)
                {
                    Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Shared by both pull directions and the last-item listener. With refresh true, the page index
     * for "20" is reset to 1 and the indicator is shown. With refresh false, the query uses
     * whatever index HomePageDataMgr holds. Example: after a reply with arg1 0, loadVideos(false)
     * only sets loadState 1, ends the pull and locks the list to pull-from-start, while
     * loadVideos(true) still queries page 1.
     */
    final void loadVideos(boolean refresh)
    {
        // A call during a running request is dropped, not queued; the pull animation then ends
        // when the reply calls onRefreshComplete.
        if(loading)
            return;

        if(!refresh && lastResult == 0)
        {
            adapter.loadState = 1;
            adapter.notifyDataSetChanged();
            // Ends the pull animation here, because no reply will arrive to end it.
            videoListView.onRefreshComplete();
            videoListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            return;
        }

        // Set before the query, so any further call is rejected until the reply clears it.
        loading = true;
        if(refresh)
        {
            requestType = 1;
            HomePageDataMgr.getInstance().setPageIndex("20",1);
            showLoading();
        }

        // The index is read after any reset, so a refresh always asks for page 1.
        downloader.queryRecommendLives(this.handler, refresh, HomePageDataMgr.getInstance().getPageIndex("20"), pageSize);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the "20" entry from HomePageDataMgr, then unregisters the adapter so the
        // downloader stops notifying it.
        HomePageDataMgr.getInstance().removeConfig("20");

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (downloader != null) {
            downloader.removeDataChangedListener("20", adapter);
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the same animated finish as the back button.
        finishActWithAnim();
    }
}
