/*
 * Shows one background-music page: its title and author, a cover that previews the track when
 * tapped, a three-column grid of videos made with it, and an entry to recording with it. loadInfo
 * fetches the music details first. Its main-thread callback fills the header, starts the player
 * and calls loadPosts, whose paged results come back through messageHandler. Recording needs the
 * track and its cover. prepareBgm starts both downloads, and listener classes move bgmState and
 * coverState from 0 to 1 and then to 2 (ready) or 3 (failed).
 */
package com.cmcm.gethermusic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.gethermusic.msg.GatherMusicInfoMsg;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.notification.ActivityAct;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.NetworkToastHelper;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.ReportViewRunnable;
import com.cmcm.util.ToastUtils;
import com.cmcm.util.UserUtils;
import com.cmcm.view.RoundRectImageView;
import com.cmcm.view.presenter.NoNetViewPresenter;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.meicam.nvcheez.cheezPlayer.CheezPlayer;
import com.meicam.nvcheez.cheezPlayer.SimpleCheezPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 合拍页
 */
public class GatherMusicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the music being shown. It comes from the launch intent when one is given, then
     * loadInfo replaces it with the server copy. The trace methods and click handlers read it, so
     * they assume it is set.
     */
    GatherMusicBean musicBean;
    /**
     * Created on the first successful info load and released in onDestroy.
     */
    CheezPlayer player;
    /**
     * Replaced with a new presenter each time a track download starts; onDestroy clears its
     * mediaEditHelper.
     */
    BgmPresenter bgmPresenter;
    private NoNetViewPresenter noNetPresenter;
    private ReportViewRunnable<CardDataBO> reportRunnable;
    private HomeVideoShortCard.ReportBattleVideoListener reportListener;
    private View recordView;
    private LiveChoiceDialog choiceDialog;
    /**
     * Server id used for the info and video queries; it is overwritten by musicBean.id whenever a
     * bean is present.
     */
    String musicId;
    /**
     * Read from the launch intent, 0 by default; 1 hides the record button and makes its taps do
     * nothing.
     */
    private int fromSource;
    private RefreshRecyclerView recyclerView;
    private RecyclerView recycler;
    private GatherMusicAdapter adapter;
    private GridLayoutManager layoutManager;
    private View emptyLayout;
    private View rootView;
    View playStateView;
    private RoundRectImageView avatarView;
    ImageView blurView;
    private TextView aboutMusicView;
    private TextView aboutUserView;
    private TextView toolbarAuthorView;
    private TextView tryAgainTextView;
    private TextView tryAgainButton;
    private TextView postNumView;
    private View postParentView;
    private TextView originalBadgeView;
    private ShareDialogFragment shareDialog;

    /**
     * Prevents overlapping video queries. requestVideos sets it, and messageHandler clears it for
     * both success and failure results.
     */
    boolean loadingMore = false;
    /**
     * True while the preview plays; the avatar tap uses it to choose between pause and resume.
     */
    boolean playing = false;
    /**
     * True until the avatar tap sets the track URL on the player. PlayStateListener sets it again
     * after a playback error, so the next tap reloads the source.
     */
    boolean sourcePending = true;
    /**
     * 0 = not started, 1 = downloading, 2 = ready, 3 = failed; a check of > 1 means the download
     * has finished, either way. Volatile, so a value written on one thread is seen by reads on
     * another.
     */
    volatile int bgmState = 0;
    /**
     * Uses the same states as bgmState, for the cover image needed by recording.
     */
    volatile int coverState = 0;

    /**
     * Keys this page's cards in HomePageDataMgr and the downloader; the hashCode suffix keeps
     * separate instances of this page apart.
     */
    final String listTag = "60_" + hashCode();
    /**
     * Runs the video queries and is told about the adapter under listTag in onCreate.
     */
    private VideoListDownloadWrapper downloader = new VideoListDownloadWrapper();

    /**
     * 启动本Activity
     */
    public static void launchWithBean(Context context, GatherMusicBean bean, String id) {
        // A null context starts nothing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GatherMusicActivity.class);
        // With a bean, loadInfo queries by the bean's id rather than by the id extra.
        intent.putExtra("bean", bean);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * Starts the page without a bean, so loadInfo queries by id; a from value of 1 hides
     * recording.
     */
    public static void launchFromSource(Context context, String id, int from) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GatherMusicActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * 返回创建本Activity的意图
     */
    public static Intent createIntent(Context context, String id) {
        // The intent carries neither bean nor from, so the page queries by id and from defaults to
        // 0.
        Intent intent = new Intent(context, GatherMusicActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gather_music);
        // Must run before the views are set up, since fromSource decides the record button's
        // visibility below.
        parseIntent();
        recyclerView = (RefreshRecyclerView) findViewById(R.id.gather_music_recycler);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setNestedScroll(true);
        adapter = new GatherMusicAdapter(this, downloader, listTag);
        // Category changes schedule a view report, and card actions trace video action 2.
        adapter.dataChangedListener = new DataChangedListener(this);
        adapter.cardListener = new CardActionListener(this);
        // The downloader notifies this adapter about data stored under listTag.
        downloader.addDataChangedListener(listTag, adapter);
        adapter.reportListener = reportListener;

        // A three-column grid; the report runnable is given the same layout manager.
        layoutManager = new WrapGridLayoutManager(this, 3);
        reportRunnable = new CardReportRunnable(this, layoutManager, this);
        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, layoutManager);
        // Load-more triggers at the bottom of the list and goes through RecyclerLoadMoreListener.
        manager.mode = RecyclerMode.BOTTOM;
        RefreshRecyclerAdapterManager adapterManager = manager.setLoadingLayout(new RotateLoadingLayout(this,
                RecyclerMode.BOTTOM));
        adapterManager.onLoadMoreListener = new RecyclerLoadMoreListener(this);
        adapterManager.attachTo(recyclerView);
        recycler = recyclerView.recyclerView;
        // With change animations off, notifyItemRangeChanged and like updates redraw items without
        // the default cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recycler.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Each time scrolling becomes idle, a view report is scheduled.
        recycler.addOnScrollListener(new RecyclerScrollListener(this));
        rootView = findViewById(R.id.gather_music_root);
        playStateView = findViewById(R.id.gather_music_state);
        avatarView = (RoundRectImageView) findViewById(R.id.gather_music_avatar);
        blurView = (ImageView) findViewById(R.id.gather_music_blur);
        aboutUserView = (TextView) findViewById(R.id.gather_music_about_user);
        aboutMusicView = (TextView) findViewById(R.id.gather_music_about_music);
        toolbarAuthorView = (TextView) findViewById(R.id.gather_music_toolbar_author);
        emptyLayout = findViewById(R.id.short_layout_live_connect_empty);
        tryAgainButton = (TextView) findViewById(R.id.bt_try_again);
        tryAgainButton.setOnClickListener(this);
        tryAgainTextView = (TextView) findViewById(R.id.tv_try_again);
        avatarView.setOnClickListener(this);
        postNumView = (TextView) findViewById(R.id.gather_music_post_num);
        postParentView = findViewById(R.id.gather_music_post_parent);
        originalBadgeView = (TextView) findViewById(R.id.gather_music_original_badge);
        findViewById(R.id.gather_music_tv_original).setOnClickListener(this);
        findViewById(R.id.gather_music_back_white).setOnClickListener(this);
        findViewById(R.id.gather_music_share_white).setOnClickListener(this);
        findViewById(R.id.gather_music_back_black).setOnClickListener(this);
        findViewById(R.id.gather_music_share_black).setOnClickListener(this);
        recordView = findViewById(R.id.gather_music_record);
        recordView.setOnClickListener(this);
        noNetPresenter = new NoNetViewPresenter(findViewById(R.id.layout__no_net));
        noNetPresenter.init();
        // Retry on the no-network view reruns loadInfo.
        noNetPresenter.setOnRetryClickListener(new RetryClickListener(this));

        // Source 1 hides recording, and the click handler also ignores taps for it.
        if (fromSource == 1) {
            recordView.setVisibility(View.GONE);
        }
        recordView.setTag(fromSource);

        loadInfo();
        // Registration is needed for onEventMainThread; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        // Null when launched without a bean; loadInfo then queries by musicId.
        musicBean = (GatherMusicBean) intent.getSerializableExtra("bean");
        musicId = intent.getStringExtra("id");
        fromSource = intent.getIntExtra("from",0);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview whenever the page leaves the foreground; the avatar tap resumes it.
        pausePlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        //先上报
        MainThreadHandler.removeCallbacks(reportRunnable);
        for (CardDataBO bo : reportRunnable.reportedItems) {
            traceVideoAction(((FeedBO) bo.data).feedId, 1);
        }

        if (bgmPresenter != null) {
            // Clears the presenter's edit helper reference before the page goes away.
            bgmPresenter.mediaEditHelper = null;
        }
        // The player exists only after a successful info load.
        if (player != null) {
            player.release();
        }
    }

    /**
     * 加载合拍信息
     */
    final void loadInfo() {
        // A bean from the intent takes precedence over the id extra.
        if (musicBean != null) {
            musicId = musicBean.id;
        }
        // The loading view stays up until the callback below hides it.
        showLoading();
        GatherMusicInfoMsg msg = new GatherMusicInfoMsg(musicId, new AsyncActionCallback() {
            @Override
            public void onResult(final int result, final Object data) {
                // All view updates for the result are posted to the main thread.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // Any result other than 1 hides the page and shows the no-network view,
                        // whose retry calls loadInfo again.
                        if (result != 1) {
                            rootView.setVisibility(View.GONE);
                            noNetPresenter.show();
                            return;
                        }
                        final GatherMusicBean bean = (GatherMusicBean) data;
                        // The server copy replaces any bean from the intent.
                        musicBean = bean;
                        musicId = musicBean.id;
                        rootView.setVisibility(View.VISIBLE);
                        noNetPresenter.hide();

                        adapter.musicSource = musicBean.id;

                        // online sets the title in the header and toolbar, with no user line.
                        // local sets the title plus a highlighted @uname line that opens the
                        // uploader. origin sets a highlighted @author line, puts the author in the
                        // toolbar and hides the title line. Other types leave the text views as
                        // they were.
                        switch (musicBean.type) {
                            case "online":
                                aboutMusicView.setText(musicBean.getDisplayTitle());
                                toolbarAuthorView.setText(musicBean.getDisplayTitle());
                                aboutUserView.setVisibility(View.GONE);
                                break;
                            case "local":
                                aboutMusicView.setText(musicBean.getDisplayTitle());
                                highlightUserName(getResources().getString(R.string.gather_music_local),
                                        "@" + musicBean.uname);
                                toolbarAuthorView.setText(musicBean.uname);
                                aboutUserView.setVisibility(View.VISIBLE);
                                break;
                            case "origin":
                                highlightUserName(getResources().getString(R.string.gather_music_original_change),
                                        "@" + musicBean.getAuthor());
                                toolbarAuthorView.setText(musicBean.getAuthor());
                                aboutMusicView.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }

                        // For a created track, the name replaces the title and the author line is
                        // rebuilt with the same highlight. Its tap goes through
                        // AnchorClickListener, replacing any listener that highlightUserName set.
                        if (musicBean.isCreated()) {
                            aboutMusicView.setText(musicBean.getName());
                            String max = getResources().getString(R.string.gather_music_original_online);
                            String user = "@" + musicBean.getAuthor();
                            String srcText = String.format(max, user);
                            SpannableString spannableString = new SpannableString(srcText);
                            // Uses the same span bounds as highlightUserName, built from the
                            // created-track template.
                            int start = srcText.indexOf(user);
                            int end = start + user.length();
                            spannableString.setSpan(new ForegroundColorSpan(0xFFFFD500), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            aboutUserView.setVisibility(View.VISIBLE);
                            aboutUserView.setText(spannableString);
                            aboutUserView.setOnClickListener(new AnchorClickListener(GatherMusicActivity.this));
                        }

                        if (bean.isCreated()) {
                            originalBadgeView.setVisibility(View.VISIBLE);
                        } else {
                            originalBadgeView.setVisibility(View.GONE);
                        }

                        //加载封面
                        avatarView.loadImage(String.valueOf(Uri
                                .parse(bean.getCoverUrl())), R.drawable.music_default_head_img);

                        // The same cover is loaded again for the blurred header; BlurLoadListener
                        // falls back to a default drawable when the load fails.
                        ImageLoader.getInstance().loadImage(String.valueOf(Uri.parse(bean.getCoverUrl())), (DisplayImageOptions) null, new BlurLoadListener(GatherMusicActivity.this));

                        // The player is built once, and later successful loads reuse it.
                        if (player == null) {
                            player = new SimpleCheezPlayer();
                            player.initPlayer();
                        }
                        // PlayStateListener handles looping, the playing icon and errors.
                        player.addPlayListener(new PlayStateListener(GatherMusicActivity.this));
                        player.play();
                        // The video list loads only after the info succeeds, since the query uses
                        // the confirmed musicId.
                        loadPosts();
                    }
                });
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Formats template with userInfo, then colours and bolds the first occurrence of userInfo in
     * the result. For types other than online, it also makes the line open the user's page.
     */
    private void highlightUserName(String template, String userInfo) {
        String srcText = String.format(template, userInfo);
        SpannableString spannableString = new SpannableString(srcText);
        // For a formatted text of "by @ann", start is 3 and end is 7, so only "@ann" is coloured
        // and bolded.
        int start = srcText.indexOf(userInfo);
        int end = start + userInfo.length();
        spannableString.setSpan(new ForegroundColorSpan(0xFFFFD500), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Online music has no user page to open, so the line gets no tap handler here.
        if (!"online".equals(musicBean.type)) {
            aboutUserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-out user goes to login. The user's own uid opens their profile and
                    // returns without a trace, and another uid opens that user's page. The login
                    // path and the other-user path record action 3.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(GatherMusicActivity.this, 0, 1);
                    } else {
                        if (musicBean.uid.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                            //打开个人主页
                            AnchorAct.launch((Context) GatherMusicActivity.this, AccountManager.getInstance().getUid(), -1);
                            return;
                        } else {
                            //打开主播页面
                            AnchorAct.start(GatherMusicActivity.this, musicBean.uid, null, 0);
                        }
                    }
                    traceMusicAction(3);
                }
            });
        }
        aboutUserView.setText(spannableString);
    }

    /**
     * 加载视频列表
     */
    private void loadPosts() {
        // An active query blocks the refresh as well.
        if (loadingMore) {
            return;
        }
        // A refresh always restarts from page 1 for this list tag.
        HomePageDataMgr.getInstance().setPageIndex(listTag, 1);
        final int index = HomePageDataMgr.getInstance().getPageIndex(listTag);
        requestVideos(index);
    }

    /**
     * 加载更多
     */
    public final void requestVideos(final int loadIndex) {
        // Only one query runs at a time; messageHandler clears the flag.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        // Results arrive as message 336 on messageHandler.
        downloader.queryGatherMusic(messageHandler, musicId, loadIndex, listTag);
    }

    /**
     * 处理查询结果
     */
    Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 336:
                    hideLoading();
                    if (msg != null && msg.obj != null) {
                        final VideoListDownloadWrapper.MsgResultInfo msgresultinfo =
                                (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        if (msgresultinfo.resultCode == 1) {
                            // showVideoResult returns false only when the payload is not a
                            // FeedMessage.Result. In that case items are redrawn and, on a
                            // refresh, a network error toast is shown.
                            if (!showVideoResult(msgresultinfo.refresh, msgresultinfo)) {
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                                if (msgresultinfo.refresh) {
                                    NetworkToastHelper.getInstance().showNetworkErrorToast();
                                }
                            }
                            // Clearing the flag lets the next load-more or refresh run.
                            loadingMore = false;
                            recyclerView.onLoadComplete();
                        } else {
                            // A failure on a refresh replaces the list with the error layout, and
                            // tag 2 makes the button reload the list. A failed load-more leaves
                            // the list as it was.
                            if (msgresultinfo.refresh) {
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                                tryAgainTextView.setText(R.string.notwork_error);
                                tryAgainButton.setText(R.string.vcall_host_hint_dialog_button_try);
                                tryAgainButton.setTag(2);
                            }
                            loadingMore = false;
                            recyclerView.onLoadComplete();
                        }

                    }
                    break;
            }
        }
    };

    /**
     * 显示视频结果
     *
     * @param isInit 是否刚进入页面的初始化结果，该场景空列表需要有特殊显示
     */
    private boolean showVideoResult(boolean isInit,
                                    VideoListDownloadWrapper.MsgResultInfo result) {
        try {
            FeedMessage.Result resultData = (FeedMessage.Result) result.data;
            // Only an empty first page shows the empty layout, where tag 1 makes the button start
            // recording; an empty later page still shows the list.
            if (isInit && resultData.feeds.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
                tryAgainTextView.setText(R.string.no_video);
                tryAgainButton.setText(R.string.to_use);
                tryAgainButton.setTag(1);
                recyclerView.setVisibility(View.GONE);
                return true;
            }
            emptyLayout.setVisibility(View.GONE);
            tryAgainTextView.setText("");
            tryAgainButton.setText("");
            recyclerView.setVisibility(View.VISIBLE);

            // The post count comes from resultData.count, not from the number of feeds in this
            // page.
            postNumView.setText(getResources()
                    .getString(R.string.gather_music_post_num, UserUtils.formatDouble((double) resultData.count)));
            postParentView.setVisibility(View.VISIBLE);
            return true;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 动态的点赞同步到短视频播放
     */
    public void onEventMainThread(FeedBO bo) {
        // EventBus delivers this on the main thread; the event is ignored once the page is
        // closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (bo == null) {
            return;
        }
        ArrayList<CardDataBO> list =
                HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, listTag);
        if (list == null || list.isEmpty()) {
            return;
        }
        // Stops at the first card with the same feedId.
        for (int i = 0; i < list.size(); ++i) {
            CardDataBO dataBO = list.get(i);
            if (dataBO == null) {
                continue;
            }
            boolean isFound = false;
            if (dataBO.data != null && dataBO.data instanceof FeedBO) {
                FeedBO data = (FeedBO) dataBO.data;
                if (TextUtils.equals(data.feedId, bo.feedId)) {
                    // Like flag and count are copied only when the liked flags differ. For
                    // example, a card unliked with 10 likes and an event liked with 11 becomes
                    // liked with 11. Matching flags leave the stored count as it is.
                    if (bo.isLiked) {
                        if (!data.isLiked) {
                            data.isLiked = bo.isLiked;
                            data.likeCount = bo.likeCount;
                        }
                    } else {
                        if (data.isLiked) {
                            data.isLiked = bo.isLiked;
                            data.likeCount = bo.likeCount;
                        }
                    }
                    isFound = true;
                }
            }
            // Any match redraws the whole list, even when nothing changed.
            if (isFound && adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    public final void scheduleReport() {
        // The report runs on the main thread, which owns the views it reads, 500 ms later.
        // onDestroy removes it if it is still pending.
        MainThreadHandler.postDelayed(reportRunnable, 500);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_try_again:
                // Tag 1 (empty list) starts recording, and tag 2 (network error) shows loading and
                // reloads page 1. showVideoResult or messageHandler sets the tag.
                if ((Integer) view.getTag() == 1) {
                    recordVideo();
                    return;
                } else if ((Integer) view.getTag() == 2) {
                    showLoading();
                    loadPosts();
                }
                break;
            case R.id.gather_music_record:
                // Recording is disabled for source 1, matching the hidden button.
                if (fromSource == 1){
                    return;
                }
                recordVideo();
                break;
            case R.id.gather_music_tv_original:
                ActivityAct.openPageHideShare(GatherMusicActivity.this, "http://www.music-app.example/activity/musician/index.html", false);
                break;
            case R.id.gather_music_back_black:
            case R.id.gather_music_back_white:
                onBackPressed();
                break;
            case R.id.gather_music_share_white:
            case R.id.gather_music_share_black: {
                VideoDataInfo videoInfo = new VideoDataInfo();
                videoInfo.shareUrl = musicBean.share_url_withTitle;
                videoInfo.hasTwoText = true;
                videoInfo.videoId = musicBean.id;
                // The title uses the music name for online music and the uploader name for other
                // types.
                videoInfo.title = "online".equals(musicBean.type) ? getResources().getString(R.string
                        .gather_music_share_online2, musicBean.getName()) : getResources()
                        .getString(R.string
                        .gather_music_share_origin2, musicBean.uname);
                // The capture image comes from the pic query parameter of the share URL.
                videoInfo.captureUrl = Uri.parse(musicBean.share_url_withTitle).getQueryParameter("pic");

                // A dialog that is already attached is left alone, so repeated taps do not show it
                // twice.
                if (shareDialog != null && shareDialog.isAdded()) {
                    return;
                }
                if (shareDialog == null) {
                    shareDialog = ShareDialogFragment.newInstance(533);
                } else {
                    // An existing instance that is not attached is removed from the fragment
                    // manager before it is shown again.
                    getSupportFragmentManager().beginTransaction().remove(shareDialog).commitAllowingStateLoss();
                }
                shareDialog.shareType = 533;
                shareDialog.shareFrom = 0;
                shareDialog.videoInfo = videoInfo;
                shareDialog.show(getSupportFragmentManager(), "ShareDialog");
                traceMusicAction(2);
            }
            break;
            case R.id.gather_music_avatar:
                if (player == null) {
                    break;
                }
                // The first tap sets the track URL, shows the loading icon, plays, and starts the
                // track download with showChoice false, so no dialog step follows. This tap
                // records action 4.
                if (sourcePending) {
                    player.setDataSource(Uri.parse(musicBean.url));
                    playStateView.setBackgroundResource(R.drawable.music_loading_icn);
                    player.play();
                    sourcePending = false;
                    playing = true;
                    prepareBgm(false);
                    traceMusicAction(4);
                } else {
                    // Later taps toggle: pause when playing, otherwise resume and show the playing
                    // icon.
                    if (playing) {
                        pausePlayback();
                        return;
                    }
                    player.play();
                    playing = true;
                    playStateView.setBackgroundResource(R.drawable.music_suspend_icn);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used by onPause and the avatar toggle; it does nothing before the player exists.
     */
    private void pausePlayback() {
        if (player != null) {
            player.pause();
            playing = false;
            playStateView.setBackgroundResource(R.drawable.music_play_icn);
        }
    }

    /**
     * A logged-out user is sent to login first. With track and cover both ready, the dialog step
     * runs at once. Otherwise the downloads start with the loading view up, and whichever finishes
     * last runs the dialog step.
     */
    private void recordVideo() {
        if (ensureLoggedIn()) {
            return;
        }

        if (bgmState == 2 && coverState == 2) {
            showChoiceDialog();
            return;
        }
        showLoading();
        prepareBgm(true);
    }

    /**
     * 下载BGM
     */
    private void prepareBgm(final boolean showChoice) {
        // When offline, every state not yet ready becomes 3, so the > 1 checks treat both as
        // finished. The loading view is hidden and no download starts.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.message_for_network_error));
            if (coverState != 2) {
                coverState = 3;
            }

            if (bgmState != 2) {
                bgmState = 3;
            }
            hideLoading();
            return;
        }
        // Only parts that are not ready are fetched, so a failed part (3) is tried again.
        if (coverState != 2) {
            loadBackground();
        }

        if (bgmState != 2) {
            // A new presenter is created for each download; BgmSelectListener and onDestroy use
            // this field.
            bgmPresenter = new BgmPresenter(this
                    , new MediaEditHelper(BloodEyeApplication.getInstance()));
            final BgmBO bgm = musicBean.toBgmBO();
            bgmPresenter.download(bgm, new BgmPresenter.OnBgmDownloadListener() {
                @Override
                public void onStart() {
                    // bgmState 1 marks the track as downloading.
                    bgm.downloadState = 2;
                    bgmState = 1;
                }

                @Override
                public void onFinish() {
                    if (musicBean != null) {
                        // Stores the downloaded path on the bean before selection;
                        // BgmSelectListener also fills it if it is still empty.
                        musicBean.localPath = bgm.filePath;
                    }
                    // Selection reports back through BgmSelectListener, which sets bgmState 2 or
                    // marks the track failed.
                    bgmPresenter.selectBgm(bgm, new BgmSelectListener(GatherMusicActivity.this, bgm, showChoice));
                }

                @Override
                public void onFailed(String bgmId) {
                    markDownloadFailed(true);
                }

                @Override
                public void onAlreadyDownloaded() {
                    // A track that is already downloaded follows the same path as a fresh
                    // download.
                    onFinish();
                }
            });

        }
    }

    /**
     * 临时下载封面
     */
    private void loadBackground() {
        // No bean or no cover URL counts as a failed cover right away.
        if (musicBean == null || TextUtils.isEmpty(musicBean.getCoverUrl())) {
            markDownloadFailed(false);
            return;
        }
        // CoverLoadListener moves coverState and runs the dialog step when both are ready.
        ImageLoader.getInstance().loadImage(musicBean.getCoverUrl(), (DisplayImageOptions) null, new CoverLoadListener(this));
    }

    /**
     * 设置BGM或封面下载异常
     */
    void markDownloadFailed(final boolean bgmFailed) {
        // Posted to the main thread because callers include download and image-load listeners.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bgmFailed) {
                    bgmState = 3;
                } else {
                    coverState = 3;
                }
                // The toast shows whenever the track is in the failed state, including on a later
                // cover failure.
                if (bgmState == 3) {
                    ToastUtils.showToastOnUiThread(GatherMusicActivity.this,
                            getResources().getString(R.string.short_video_tailor_fail));
                }
                // Hides loading once both are finished, whether ready or failed.
                if (bgmState > 1 && coverState > 1) {
                    hideLoading();
                }
                // A ready track with a failed cover still reaches the dialog step: bgmState 2 with
                // coverState 3 passes, while bgmState 3 never does.
                if (bgmState == 2 && coverState > 1) {
                    showChoiceDialog();
                }
            }
        });
    }

    /**
     * 选择编辑模式
     */
    final void showChoiceDialog() {
        // Does nothing on a closing page.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Builds a new dialog when none exists, or when the current one is not showing and the
        // window exists; a showing dialog is kept. Type 5 and the GATHER_MUSIC source set it up
        // for this music.
        if (choiceDialog == null || (!choiceDialog.isShowing() && getWindow() != null)) {
            choiceDialog = LiveChoiceDialog.create(this);
            choiceDialog.updateLayoutForType(5);
            choiceDialog.source = LiveChoiceDialog.Source.GATHER_MUSIC;
            choiceDialog.gatherMusic = musicBean;
        }
        // Records action 1 on every call, even when the existing dialog is kept.
        traceMusicAction(1);
    }

    /**
     * 确保登录
     */
    private boolean ensureLoggedIn() {
        // Returns true when the login screen was opened, so callers stop.
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(this, 0, 1);
            return true;
        }
        return false;
    }

    /**
     * Action values used in this page: 1 for items reported on destroy, 2 for card actions. Reads
     * musicBean, so the music must be loaded.
     */
    public final void traceVideoAction(String videoId, int action) {
        new BaseTracerImpl("shorts_music_videolist")
                .put("fuserid", musicBean.uid)
                .put("bgm", musicBean.id)
                .put("action", action)
                .put("videoid", videoId)
                .put("is_create", musicBean.is_create)
                .put("types", GatherMusicBean.typeFromName(musicBean.type))
                .report();
    }

    /**
     * Action values used in this page: 1 for the choice dialog step, 2 for share, 3 for the user
     * page, 4 for the first preview. Also needs a non-null musicBean.
     */
    public final void traceMusicAction(int action) {
        new BaseTracerImpl("shorts_music_action")
                .put("fuserid", musicBean.uid)
                .put("bgm", musicBean.id)
                .put("types", GatherMusicBean.typeFromName(musicBean.type))
                .put("is_create", musicBean.is_create)
                .put("action", action)
                .report();
    }
}
