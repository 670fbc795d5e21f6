/*
 * Shows a two-column staggered grid of short-video feed cards kept under the feed key "22", and
 * reacts to the state of the user's own short-video upload. Loading starts with a cache query;
 * later pages come from network requests through VideoListDownloadWrapper, which posts each result
 * as a message to uiHandler, and uiHandler updates the adapter, the no-network view and the report
 * events. The requesting flag allows one request at a time: requestVideos and requestVideoPage set
 * or check it, and the handler clears it when a result arrives. Listeners registered with
 * ShortVideoGenerateManager in onViewCreated push upload progress and state into the first card
 * through adapter payloads, and onDestroy removes them. Impressions are reported on a one-second
 * debounce while resumed, and onPause sends the list-stay summary.
 */
package com.cmcm.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.specifictracer.ReportImpressionRunnable;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.bodydance.BodyDanceDownloadHelper;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.activity.DanceMusicGuideActivity;
import com.cmcm.cmlive.activity.dialog.NewUserEffectGuideDialog;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.IHomeFragment;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.ShortVideoReporter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.game.trivia.view.PersonlTriviaActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.VideoShortCard;
import com.cmcm.pullnew.activity.DayTaskActivity;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapStaggeredGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnPullDownListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.VideoShortAdapter;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.HomePageTriviaDialog;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.HomePageRelativeLayout;
import com.cmcm.user.view.HomePageTriviaImageView;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.util.StickerDownloadManager;
import com.cmcm.view.AsImageView;
import com.cmcm.view.SynVideoLoadingLayout;
import com.cmcm.view.presenter.NoNetLayoutPresenter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides the feed list, the fragment handles clicks on the daily-task views and shows several
 * one-time guides: the trivia dialog, the new-user effect dialog and the body-dance bubble. Most
 * fields are shared state between uiHandler, the generator listeners and the lifecycle methods.
 * The generator callbacks wrap their UI work in act.runOnUiThread, so they may be called from any
 * thread.
 */
public class VideoShortFra extends BaseFra implements View.OnClickListener, IHomeFragment {
    /**
     * Static, so it is shared by every instance; onStart sets it when the host is
     * VideoShortActivity and clears it again as soon as it has forced a full adapter rebind.
     */
    private static boolean returnedFromShortActivity;
    RecyclerView recyclerView;
    VideoShortAdapter adapter;

    private ReportImpressionRunnable impressionReporter;
    private List<String> coverPaths;
    /**
     * Runs both the cache query and the paged network queries, and delivers their results to
     * uiHandler; it also holds the adapter as a data-changed listener under key "22" until
     * onDestroy.
     */
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    /**
     * Set by requestVideoPage and cleared only by uiHandler when a list or cache result arrives,
     * so no other page request can start until the wrapper answers the current one.
     */
    boolean requesting = false;
    /**
     * Comes from the hasMore flag of the last successful page; while it is true, onScrolled stops
     * asking for more pages, and requestVideos sets it back to false.
     */
    boolean noMoreData = false;
    public RefreshRecyclerView refreshRecycler;
    private TextView signDailyTaskView;
    TextView toastView;
    View headerView;
    private boolean pendingInit = false;
    private boolean created = false;
    private boolean pendingRefresh = false;
    /**
     * Counts every call to requestVideoPage that was let through; uiHandler uses it to tag the
     * very first request in the list-refresh report.
     */
    private int requestCount;
    /**
     * Start time of the latest page request; the handler subtracts it from the time the result
     * arrives to get the reported request length.
     */
    private long requestStartTime;
    /**
     * Starts true; genFileListener sets it from the outcome of file generation, and the first
     * successful refresh after a good generation flips it to false once the local first-video card
     * has been removed.
     */
    private boolean generateFileOk = true;
    private FrameLayout winListContainer;
    private Button winListButton;
    private RelativeLayout videoListLoadLayout;
    /**
     * Item count right after the last successful append; appendVideoResult compares it with the
     * new count so it can notify only the added range.
     */
    private int adapterItemCount = 0;
    /**
     * Likes collected while the list is resumed; onPause reports the value and sets it back to
     * zero.
     */
    public static int likeCount;
    private long resumeTime;
    private long pauseTime;
    /**
     * Resource id of the last card action; it goes into the click report in onPause.
     */
    String clickedResourceId;
    /**
     * True between onResume and onPause; scheduleImpressionReport does nothing while it is false.
     */
    boolean resumed;
    private View loginEntryView;
    boolean cardClicked;
    private View rootView;
    StaggeredGridLayoutManager layoutManager;
    private AsImageView placeholderImage;
    private View bodyDanceGuideView;

    private BodyDanceRankTopRefresher bodyDanceRankRefresher;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. It
     * dispatches on the codes 336 (list result), 337 (cache result), 2 (sync count) and 101 (hide
     * the task toast).
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 336:
                    // Picks a display URL for each feed in the result: for a video feed the
                    // animated preview, then the cover, then the avatar; for an image feed
                    // operateSource, then operateAnimation.
                    if (msg != null && msg.obj != null && act != null) {
                        placeholderImage.setReverseFrames(3);
                        placeholderImage.setDrawingCacheEnabled(true);

                        VideoListDownloadWrapper.MsgResultInfo msgInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        if (msgInfo.data != null) {
                            FeedMessage.Result result = (FeedMessage.Result) msgInfo.data;
                            if (result.feeds != null && result.feeds.size() > 0) {
                                Iterator iterator = result.feeds.iterator();
                                while (iterator.hasNext()) {
                                    FeedBO feed = (FeedBO) iterator.next();
                                    switch (feed.feedStyle) {
                                        case "video":
                                            String url = feed.shortVideoAnimaUrl;
                                            if (TextUtils.isEmpty(url)) {
                                                url = feed.feedCoverUrl;
                                            }
                                            // The avatar is also used when the chosen cover is a
                                            // video file: an empty preview with feedCoverUrl
                                            // "a.mp4" falls through to userAvatarUrl.
                                            if (TextUtils.isEmpty(url) || url.endsWith(".mp4")) {
                                                url = feed.userAvatarUrl;
                                            }
                                            Uri suri = Uri.parse(url);
                                            break;
                                        case "image":
                                            String url1 = feed.operateSource;
                                            if (TextUtils.isEmpty(url1)) {
                                                url1 = feed.operateAnimation;
                                            }

                                            Uri uri = Uri.parse(url1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    // The loading animation is hidden before any check on the message, so it goes
                    // away on failure as well.
                    videoListLoadLayout.setVisibility(View.GONE);
                    if (msg != null && msg.obj != null) {
                        int dataSize = 0;
                        VideoListDownloadWrapper.MsgResultInfo resultInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        // Null data means the request failed. The error toast appears only for a
                        // refresh, not for a load-more. The code does not stop here: the
                        // resultCode branch below still runs.
                        if (resultInfo.data == null) {
                            if (resultInfo.refresh) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                            }
                            requesting = false;
                            refreshRecycler.stopRefresh();
                        }
                        // Measured before any adapter work, so the reported length covers only the
                        // network round trip plus queueing on the handler.
                        long requestTime = System.currentTimeMillis() - requestStartTime;
                        if (resultInfo.data != null && (resultInfo.data instanceof FeedMessage.Result) && ((FeedMessage.Result) resultInfo.data).feeds != null) {
                            FeedMessage.Result result = (FeedMessage.Result) resultInfo.data;
                            dataSize = result.feeds.size();
                            // An empty page shows the "no data" toast only when the cached list
                            // already holds more than one card.
                            if (dataSize == 0) {
                                ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22");
                                if (cards != null && cards.size() > 1 && act != null) {
                                    Toast.makeText(act, act.getString(R.string.home_data_empty), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The trivia guide is tied to an ad subtype of 10 on the first feed
                            // and is shown at most once. The config flag is cleared at the end of
                            // this block even when the fragment was detached or not visible, so in
                            // that case the guide is skipped and never comes back.
                            if (result.feeds.size() > 0 && ConfigManager.getInstance().getBoolean("setting_check_is_show_trivia_guid", true) && result.feeds.get(0).mAdSubType == 10) {
                                if (getActivity() != null && !isDetached() && getUserVisibleHint()) {
                                    if (triviaDialog == null) {
                                        triviaDialog = new HomePageTriviaDialog(getContext());
                                    }
                                    // The callback is replaced on every qualifying result, so it
                                    // always captures the current adapter and recyclerView.
                                    triviaDialog.touchCallback = new HomePageTriviaImageView.TouchCallback() {
                                        @Override
                                        public final boolean handleTouch(MotionEvent motionEvent) {
                                            boolean canTouchHome = false;
                                            float touchX = motionEvent.getRawX();
                                            float touchY = motionEvent.getRawY();
                                            // A hit test in screen coordinates against the card at
                                            // adapter position 0: h1 and h2 bound it horizontally,
                                            // w1 and w2 vertically. For a card at (0, 300) sized
                                            // 540 by 700, a touch at (100, 500) hits, and one at
                                            // (100, 1000) misses because the bottom edge is
                                            // exclusive.
                                            if (adapter.getItemCount() > 0) {
                                                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                                                // If position 0 is not bound yet, or holds another
                                                // card type, canTouchHome stays false and every
                                                // touch only dismisses the dialog on ACTION_UP.
                                                if (viewHolder instanceof HomeVideoShortCard.HomeVideoShortCardHolder) {
                                                    HomeVideoShortCard.HomeVideoShortCardHolder videoShortCardHolder = (HomeVideoShortCard.HomeVideoShortCardHolder) viewHolder;
                                                    int[] ints = new int[2];
                                                    videoShortCardHolder.itemView.getLocationOnScreen(ints);
                                                    int h1 = ints[0];
                                                    int w1 = ints[1];
                                                    int h2 = (videoShortCardHolder.itemView.getMeasuredWidth() + h1);
                                                    int w2 = (videoShortCardHolder.itemView.getMeasuredHeight() + w1);
                                                    if (touchX >= ((float) h1) && touchX <= ((float) h2) && touchY > ((float) w1) && touchY < ((float) w2)) {
                                                        canTouchHome = true;
                                                    } else {
                                                        canTouchHome = false;
                                                    }
                                                }
                                            }

                                            // A touch on the first card opens the trivia page and
                                            // returns false, so the event is not consumed. Any
                                            // other touch is consumed, and the dialog closes on
                                            // ACTION_UP.
                                            if (canTouchHome) {
                                                PersonlTriviaActivity.launch(getContext(), 1);
                                                triviaDialog.dismiss();
                                                return false;
                                            }

                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                                triviaDialog.dismiss();
                                            }

                                            return true;
                                        }
                                    };

                                    // The dialog is shown only when the first card's holder exists
                                    // and is a HomeVideoShortCardHolder, because its guide text is
                                    // placed relative to that card.
                                    if (adapter.getItemCount() > 0) {
                                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                                        if (viewHolder instanceof HomeVideoShortCard.HomeVideoShortCardHolder) {
                                            HomeVideoShortCard.HomeVideoShortCardHolder videoShortCardHolder = (HomeVideoShortCard.HomeVideoShortCardHolder) viewHolder;
                                            HomePageTriviaDialog dialog = triviaDialog;
                                            int measuredWidth = videoShortCardHolder.itemView.getMeasuredWidth();
                                            int measuredHeight = videoShortCardHolder.itemView.getMeasuredHeight();
                                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialog.guideTextLayout.getLayoutParams();
                                            // For a card measuring 540 by 700, the guide text goes
                                            // to top margin 700*4/5+40 = 600 and left margin 270.
                                            layoutParams.topMargin = measuredHeight * 4 / 5 + 40;
                                            layoutParams.leftMargin = measuredWidth / 2;
                                            dialog.guideTextLayout.setLayoutParams(layoutParams);
                                            Animation guideAnimation = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.body_dance_guide_anim);
                                            dialog.guideTextLayout.startAnimation(guideAnimation);
                                            triviaDialog.show();
                                        }
                                    }
                                }
                                ConfigManager.getInstance().saveBoolean("setting_check_is_show_trivia_guid", false);
                            }
                        }

                        // The first request the fragment ever made reports 3; after that a refresh
                        // reports 2 and a load-more reports 1. requestCount already includes the
                        // request being answered.
                        int sort = requestCount != 1 ? (resultInfo.refresh ? 2 : 1) : 3;
                        if (resultInfo.resultCode == 1) {
                            // On a refresh, with no video being generated and the last file
                            // generation ok, the first short-video card is deleted from the data
                            // manager. Flipping generateFileOk to false makes this happen once per
                            // successful generation.
                            if (!generatingVideo && generateFileOk && resultInfo.refresh) {
                                generateFileOk = !generateFileOk;
                                HomePageDataMgr.getInstance().deleteFirstShortVideo();
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                                scheduleImpressionReport();
                            }
                            // appendVideoResult fails when the fragment has no activity or a cast
                            // fails; the last card then uses the same mode 2 as the failure
                            // branch, and a refresh also gets the network toast.
                            if (!appendVideoResult(resultInfo)) {
                                adapter.lastCardMode = 2;
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                                scheduleImpressionReport();
                                if (resultInfo.refresh && getActivity() != null) {
                                    NetworkToastHelper.getInstance().showNetworkErrorToast();
                                }
                            }
                            // Both branches clear requesting and stop the refresh spinner; without
                            // this, onScrolled and requestVideos would refuse every later request.
                            requesting = false;
                            refreshRecycler.stopRefresh();
                            reportListFresh(requestTime, dataSize, 1, sort);
                        } else {
                            adapter.lastCardMode = 2;
                            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            scheduleImpressionReport();
                            if (resultInfo.refresh) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                            }
                            requesting = false;
                            refreshRecycler.stopRefresh();
                            reportListFresh(requestTime, dataSize, 2, sort);
                        }

                        // Runs after both branches, so the no-network view reflects the adapter's
                        // final count whatever the result.
                        if (adapter.getItemCount() == 0) {
                            noNetPresenter.showNoNet();
                        } else {
                            noNetPresenter.hideNoNet();
                        }
                    }

                    // Touch was disabled by the pull-down; it comes back one second after every
                    // list result, whether the request succeeded or failed.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshRecycler != null) {
                                refreshRecycler.setEnabledTouch(true);
                            }
                        }
                    }, 1000L);
                    break;
                case 337:
                    // A non-empty cached list is shown at once and a pull-to-refresh is started.
                    // An empty or missing cache falls back to a network request of type 1. A page
                    // asked for while the cache was read was dropped by the wrapper (one request at a time).
                    requesting = false;
                    if (msg != null && msg.obj != null) {
                        VideoListDownloadWrapper.MsgResultInfo resultInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        if (resultInfo.data != null && ((FeedMessage.Result) resultInfo.data).feeds != null && ((FeedMessage.Result) resultInfo.data).feeds.size() > 0) {
                            if (videoListLoadLayout != null) {
                                videoListLoadLayout.setVisibility(View.GONE);
                            }

                            if (refreshRecycler != null) {
                                // The header is hidden before the refresh starts; the pull
                                // position callback shows it again once the header returns near
                                // the top.
                                headerView.setVisibility(View.GONE);
                                refreshRecycler.startRefresh();
                            }
                            break;
                        }
                    }
                    // requesting was cleared just above, so this request is not dropped by the
                    // guard in requestVideos.
                    requestVideos(1);
                    break;
                // Sent by checkSynVideos with the number of videos to sync in arg1; the banner
                // exists only on VideoShortActivity, so other hosts ignore it.
                case 2:
                    if (getVideoShortActivity() != null) {
                        VideoShortActivity activity1 = getVideoShortActivity();
                        int synCount = msg.arg1;
                        activity1.synVideoText.setText(activity1.getString(R.string.syn_import_info_text, String.valueOf(synCount)));
                        activity1.synVideoLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                // Hides the daily-task toast; this fragment never posts this code itself.
                case 101:
                    toastView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Each callback stores the new upload style in uploadStatus and adapter.cardStyle, and passes
     * a VideoShortNotifyMessage payload to notifyItemChanged, so only the affected card rebinds
     * instead of the whole list.
     */
    ShortVideoGenerateManager.OnShortVideoTaskListener taskListener = new ShortVideoGenerateManager.OnShortVideoTaskListener() {
        @Override
        public void onTaskProgressUpdate(final int progress) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadStatus = 2;
                    adapter.cardStyle = uploadStatus;
                    // The adapter keeps the progress itself, so a card bound later shows the same
                    // value as the one updated by the payload.
                    adapter.highlightIndex = progress;
                    VideoShortFra.VideoShortNotifyMessage msg = new VideoShortFra.VideoShortNotifyMessage(progress, (byte) 0);
                    msg.state = 2;
                    // Progress goes to the index of the feed card under key "22"; -1 means that
                    // card is not in the list, so nothing is notified.
                    int index = HomePageDataMgr.getInstance().findFeedCardIndex("22");
                    if (index != -1) {
                        adapter.notifyItemChanged(index, msg);
                    }
                }
            });
        }

        @Override
        public void onTaskStateUpdated(final int state) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Generator state 2 maps to 64, 3 to 16 and 4 to 32; any other state sends
                    // payload state 0 and leaves cardStyle as it was. The fail layout on the first
                    // card is made visible whatever the state.
                    int msgstat = 0;
                    if (state == 2) {
                        String.format("run: UPLOADSTATE_FAIL_FINALLY");
                        msgstat = 64;
                        adapter.cardStyle = msgstat;
                    } else if (state == 3) {
                        String.format("run: UPLOADSTATE_FAIL_GENERATE");
                        msgstat = 16;
                        adapter.cardStyle = msgstat;
                    } else if (state == 4) {
                        String.format("run: UPLOADSTATE_FAIL_RETRY");
                        msgstat = 32;
                        adapter.cardStyle = msgstat;
                    }

                    VideoShortFra.VideoShortNotifyMessage msg = new VideoShortFra.VideoShortNotifyMessage(msgstat);
                    adapter.notifyItemChanged(0, msg);
                    View view = layoutManager.findViewByPosition(0);
                    // findViewByPosition returns null when position 0 is not laid out, for example
                    // after scrolling away; the view change is then skipped and the payload alone
                    // updates the card when it binds.
                    if (view != null && recyclerView.getChildViewHolder(view) instanceof VideoShortCard.VideoShortCardHolder) {
                        VideoShortCard.VideoShortCardHolder videoShortCardHolder = (VideoShortCard.VideoShortCardHolder) recyclerView.getChildViewHolder(view);
                        if (videoShortCardHolder != null) {
                            videoShortCardHolder.progressView.setVisibility(View.INVISIBLE);
                            videoShortCardHolder.uploadFailLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        @Override
        public void onTaskUploaded(final FeedBO feedBO) {
            // Runs on the calling thread. The cover paths saved by onPreUpload move to the
            // uploaded feed and each one is decoded into the sticker manager's extra bitmaps
            // before the field is cleared.
            generatingVideo = false;
            feedBO.shortLocalVideoCoverPaths = coverPaths;
            if (coverPaths != null && !coverPaths.isEmpty()) {
                for (int i = 0; i < coverPaths.size(); i++) {
                    String path = coverPaths.get(i);
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        StickerDownloadManager.getInstance().addExtraBitmap(bitmap);
                    }
                }
            }

            coverPaths = null;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Upload finished: the style becomes 8, the first card's loading layout is
                    // hidden, and a full range rebind follows the payload so every card sees the
                    // new style.
                    uploadStatus = 8;
                    adapter.cardStyle = uploadStatus;
                    VideoShortFra.VideoShortNotifyMessage msg = new VideoShortFra.VideoShortNotifyMessage(8);
                    adapter.notifyItemChanged(0, msg);
                    View view = layoutManager.findViewByPosition(0);
                    if (view != null && recyclerView.getChildViewHolder(view) instanceof VideoShortCard.VideoShortCardHolder) {
                        VideoShortCard.VideoShortCardHolder videoShortCardHolder = (VideoShortCard.VideoShortCardHolder) recyclerView.getChildViewHolder(view);
                        if (videoShortCardHolder != null) {
                            videoShortCardHolder.loadingLayout.setVisibility(View.INVISIBLE);
                        }
                    }

                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    noNetPresenter.hideNoNet();
                }
            });
        }

        @Override
        public void onTaskFinished() {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the payload and uploadStatus carry 4; adapter.cardStyle keeps its
                    // previous value, so a full rebind would still use the old style.
                    uploadStatus = 4;
                    VideoShortFra.VideoShortNotifyMessage msg = new VideoShortFra.VideoShortNotifyMessage(uploadStatus);
                    int index = HomePageDataMgr.getInstance().findFeedCardIndex("22");
                    if (index != -1) {
                        adapter.notifyItemChanged(index, msg);
                    }
                }
            });
        }
    };
    /**
     * True from onPreUpload until onTaskUploaded; while set, uiHandler keeps the local first-video
     * card on refresh.
     */
    private boolean generatingVideo;
    private boolean hasGeneratingTask;
    /**
     * Does nothing unless the task carries uploadBitmap. Otherwise it keeps the cover paths for
     * onTaskUploaded, preloads their bitmaps, and may add a placeholder feed as the first card.
     */
    ShortVideoGenerateManager.OnPreUploadListener preUploadListener = new ShortVideoGenerateManager.OnPreUploadListener() {
        @Override
        public void onPreUpload(ShortVideoGenerateManager.GenerateTask task) {
            generatingVideo = true;
            FeedBO feedBO = new FeedBO();
            if (task.uploadBitmap != null) {
                coverPaths = task.uploadBitmap.paths;
                feedBO.shortLocalVideoCoverPaths = task.uploadBitmap.paths;
                if (task.uploadBitmap.paths != null && !task.uploadBitmap.paths.isEmpty()) {
                    for (int j = 0; j < task.uploadBitmap.paths.size(); j++) {
                        String path = task.uploadBitmap.paths.get(j);
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap != null) {
                            StickerDownloadManager.getInstance().addExtraBitmap(bitmap);
                        }
                    }
                }

                feedBO.titleHint = task.title;
                // Any task state other than 8 counts as a generating task.
                if (task.getState() != 8) {
                    hasGeneratingTask = true;
                } else {
                    hasGeneratingTask = false;
                }

                // The placeholder card is added only while BloodEyeApplication.privacyAccepted is
                // false.
                if (hasGeneratingTask && !BloodEyeApplication.privacyAccepted) {
                    HomePageDataMgr.getInstance().addFirstFeedCard("22", feedBO);
                }

                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onCreateView sets initializingView. The first pre-upload after a new
                        // view therefore keeps the style mapped from the generator's state; every
                        // later one resets it to 1.
                        if (!initializingView) {
                            uploadStatus = 1;
                        }

                        initializingView = false;
                        adapter.cardStyle = uploadStatus;
                        adapter.notifyDataSetChanged();
                        VideoShortFra.VideoShortNotifyMessage msg = new VideoShortFra.VideoShortNotifyMessage(1);
                        adapter.notifyItemChanged(0, msg);
                        noNetPresenter.hideNoNet();
                    }
                });
            }
        }
    };
    /**
     * Records whether the last generated file succeeded; uiHandler reads the result through
     * generateFileOk.
     */
    ShortVideoGenerateManager.OnGenFileListener genFileListener = new ShortVideoGenerateManager.OnGenFileListener() {
        @Override
        public void onFileGenerated(ShortVideoGenerateManager.GenerateTask task) {
            generateFileOk = true;
        }

        @Override
        public void onFileGenerateFailed(ShortVideoGenerateManager.GenerateTask task, int reason, String msg) {
            generateFileOk = false;
        }
    };
    private boolean initializingView;
    /**
     * Upload style handed to the adapter as cardStyle. The values used here are 1, 2, 4, 8, 16, 32
     * and 64, each a single bit.
     */
    private int uploadStatus;
    HomePageTriviaDialog triviaDialog;
    Activity hostActivity;
    private HomePageRelativeLayout homeLayout;
    /**
     * Added in onResume and removed in onPause, so it runs on every layout pass while resumed.
     * After it shows a dialog, it disables HomePageDataMgr.enabled and stores -1 as the install
     * type, so later passes return at the first check.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            // Never shown inside the video player activity, or after HomePageDataMgr.enabled has
            // been cleared.
            if (getActivity() instanceof CMVideoPlayerActivity || !HomePageDataMgr.getInstance().enabled) {
                return;
            }

            final int installType = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getNewUserInstallType();
            // Install types 2, 3 and 4 each choose a text and image for the same dialog; any other
            // type shows nothing and leaves the flags untouched.
            switch (installType) {
                case 4:
                    effectGuideDialog = NewUserEffectGuideDialog.createAndShow(getActivity());
                    effectGuideDialog.setDescText(getActivity().getResources().getString(R.string.effect_sticker_guide));
                    effectGuideDialog.setGuideImage(R.drawable.contento_sticker);
                    break;
                case 3:
                    effectGuideDialog = NewUserEffectGuideDialog.createAndShow(getActivity());
                    effectGuideDialog.setDescText(getActivity().getResources().getString(R.string.dance_off_guide));
                    effectGuideDialog.setGuideImage(R.drawable.contento_danceoff);
                    break;
                case 2:
                    effectGuideDialog = NewUserEffectGuideDialog.createAndShow(getActivity());
                    effectGuideDialog.setDescText(getActivity().getResources().getString(R.string.effect_special_guide));
                    effectGuideDialog.setGuideImage(R.drawable.contento_effect);
                    break;
                default:
                    break;
            }

            if (effectGuideDialog != null) {
                effectGuideDialog.callback = new NewUserEffectGuideDialog.Callback() {
                    @Override
                    public final void onTry() {
                        // A logged-out user is sent to login and the dialog stays open, so after
                        // logging in they can press try again.
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(getActivity(), 0, 1);
                            return;
                        } else if (installType == 2) {
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("short_video_new", false);
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("new_user_effect_guide", 1);
                        } else if (installType == 3) {
                            // Until config_show_bodydance_guide is true, the guide activity opens
                            // instead of the dance music screen.
                            if (!ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false)) {
                                DanceMusicGuideActivity.launchWithBattle(getActivity(), "", "", null);
                            } else {
                                DanceMusicActivity.launchWithBattle(getActivity(), "", "", null);
                            }

                            // Marks the body-dance entry as seen in the private preference file
                            // "preference_dialog_key".
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference_dialog_key", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("body_dance_new", 1);
                            editor.apply();
                        } else if (installType == 4) {
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("short_video_new", false);
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("new_user_filter_guide", 1);
                        }

                        effectGuideDialog.dismiss();
                        effectGuideDialog = null;
                    }

                    @Override
                    public final void onClose() {
                        effectGuideDialog.dismiss();
                        effectGuideDialog = null;
                    }
                };

                effectGuideDialog.show();
                // Cleared right after show so the next global layout does not create a second
                // dialog.
                HomePageDataMgr.getInstance().enabled = false;
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("new_user_install_type", -1);
            }
        }
    };
    NoNetLayoutPresenter noNetPresenter;
    SynVideoLoadingLayout synLoadingView;

    NewUserEffectGuideDialog effectGuideDialog;

    /**
     * Registers for EventBus so onEventMainThread receives FeedBO updates; onDestroy unregisters
     * it. hostActivity is kept for the search and rank views built later.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        created = true;
        hostActivity = getActivity();
    }

    /**
     * setOnShortVideoTaskListener replaces a single listener, while the other two are added to
     * lists; onDestroy undoes all three, not onDestroyView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ShortVideoGenerateManager.getInstance().setOnShortVideoTaskListener(taskListener);
        ShortVideoGenerateManager.getInstance().addOnPreUploadListener(preUploadListener);
        ShortVideoGenerateManager.getInstance().addOnGenFileListener(genFileListener);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The root view is inflated once and reused, but everything below runs on every view
        // creation, including a new adapter, a new refresher and the cache query.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_video_short, container, false);
        }

        refreshRecycler = (RefreshRecyclerView) rootView.findViewById(R.id.refresh_recycler_view);

        refreshRecycler.setOnHeaderViewonPositionChange(new RefreshRecyclerView.IOnHeaderViewonPositionChange() {
            @Override
            public void onPositionChange(int position) {
                // The search header shows only while the pull header sits within 5 of the top and
                // GlobalEnv.enabled is set.
                headerView.setVisibility((position <= 5 && GlobalEnv.enabled) ? View.VISIBLE : View.GONE);
            }
        });

        refreshRecycler.setNestedScrollingEnabled(true);
        refreshRecycler.setNestedScroll(true);
        adapter = new VideoShortAdapter(act, downloadWrapper, "22");
        ShortVideoGenerateManager generateManager = ShortVideoGenerateManager.getInstance();
        // A task already running when the view is built keeps its progress on the new adapter.
        adapter.highlightIndex = generateManager.currentTask != null ? generateManager.currentTask.progress : 0;
        ShortVideoGenerateManager stateManager = ShortVideoGenerateManager.getInstance();
        // No task gives -1, so the style stays 1. Generator states 0 and 5 map to 64, 6 to 2, 7 to
        // 4 and 8 to 8; a task in state 6, for example, starts the card with style 2.
        int generateRecordState = stateManager.currentTask != null ? stateManager.currentTask.getState() : -1;
        uploadStatus = 1;
        switch (generateRecordState) {
            case 0:
            case 5:
                uploadStatus = 64;
                break;
            case 6:
                uploadStatus = 2;
                break;
            case 7:
                uploadStatus = 4;
                break;
            case 8:
                uploadStatus = 8;
                break;
            default:
                break;
        }

        new StringBuilder("initView uploadStatus ").append(uploadStatus);
        initializingView = true;

        adapter.cardStyle = uploadStatus;

        // Only card actions matter here: they mark the visit as clicked and keep the feed's
        // resource id for the onPause report.
        adapter.cardListener = new OnCardListener() {
            @Override
            public final void onCardBind(int type, CardDataBO cardDataBO) {
            }

            @Override
            public final void onCardAction(byte type, Object data) {
                cardClicked = true;
                if (data != null && data instanceof FeedBO) {
                    clickedResourceId = ((FeedBO) data).resourceId;
                }
            }
        };
        // Lets the wrapper notify the adapter directly when the data under key "22" changes;
        // onDestroy removes it.
        downloadWrapper.addDataChangedListener("22", adapter);

        // Two columns, vertical orientation.
        layoutManager = new WrapStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // With gap handling off, spans are reassigned by hand when scrolling stops near the top.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        RefreshRecyclerAdapterManager refreshManager = RecyclerViewManager.create(adapter, layoutManager);
        refreshManager.mode = RecyclerMode.TOP;
        refreshManager.pullDownListener = new OnPullDownListener() {
            @Override
            public void onPullDown() {
                // Touch stays off until one second after uiHandler handles the result of this
                // request.
                refreshRecycler.setEnabledTouch(false);
                requestVideos(1);
            }
        };

        getContext();
        refreshManager.attachTo(refreshRecycler);
        recyclerView = refreshRecycler.recyclerView;
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Without change animations, the payload updates of the upload card do not cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int[] ints1 = new int[2];
                    ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(ints1);
                    int itemCount = recyclerView.getLayoutManager().getItemCount();
                    int[] ints2 = new int[2];
                    ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPositions(ints2);
                    // Reassigns spans when item 0 or 1 is the first fully visible item in the
                    // first column, so the top of the grid lines up again after a scroll back.
                    if ((ints2[0] == 0 || ints2[0] == 1) && layoutManager != null) {
                        layoutManager.invalidateSpanAssignments();
                    }
                    // Scroll idle is when newly seen cards are reported and the delayed impression
                    // report is restarted.
                    reportUnreportedVideos();
                    scheduleImpressionReport();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load-more fires only when no request is running, more data exists, and the list
                // is near the bottom; it asks for the data manager's current page index with order
                // 2.
                if (!requesting && !noMoreData && LoaderMoreHelper.isNearBottomWide(VideoShortFra.this.recyclerView)) {
                    adapter.lastCardMode = 0;
                    scheduleImpressionReport();
                    requestVideoPage(false, HomePageDataMgr.getInstance().getPageIndex("22"), 2);
                }
            }
        });

        View bodyDanceRankContainerView = rootView.findViewById(R.id.body_dance_rank_container);

        bodyDanceRankRefresher = new BodyDanceRankTopRefresher(hostActivity, bodyDanceRankContainerView);

        videoListLoadLayout = (RelativeLayout) rootView.findViewById(R.id.video_short_list_load);

        ImageView animIcon = (ImageView) rootView.findViewById(R.id.anim_icon);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.short_video_list_load_anim);
        animation.setInterpolator(new LinearInterpolator());
        animIcon.setAnimation(animation);

        videoListLoadLayout.setVisibility(View.VISIBLE);
        // Type 3 reads the cache; the loading layout stays until uiHandler hides it, either on a
        // cached hit or after the network result of the fallback.
        requestVideos(3);

        synLoadingView = (SynVideoLoadingLayout) rootView.findViewById(R.id.presonal_syn_video_layout);
        noNetPresenter = new NoNetLayoutPresenter(rootView);
        noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Retry first requests a fresh page 1, then starts the spinner; if a request is
                // already running, requestVideos does nothing and only the spinner starts.
                requestVideos(1);
                refreshRecycler.startRefresh();
            }
        });

        homeLayout = (HomePageRelativeLayout) rootView.findViewById(R.id.rl_short_homepage);
        homeLayout.setOnMoveListener(new HomePageRelativeLayout.OnMoveListener() {
            @Override
            public boolean onSwipeRight() {
                // Swiping right opens search only when search is not already open and the list is
                // at the top; both branches return false.
                if (BloodEyeApplication.getInstance().isActivityOpen(SearchActivity.class.getCanonicalName()) || !refreshRecycler.isAtTop()) {
                    return false;
                } else {
                    new BaseTracerImpl("shorts_home_tabclick")
                            .putString("useid2", AccountManager.getInstance().getUid())
                            .putInt("click", 4).report();
                    SearchActivity.start(hostActivity);
                }
                return false;
            }

            @Override
            public boolean onSwipeLeft() {
                // Swipe left reports itself handled and does nothing else; interceptTouch never
                // takes the event.
                return true;
            }

            @Override
            public boolean interceptTouch(MotionEvent motionEvent) {
                return false;
            }
        });

        // Created after requestVideos(3), but scheduleImpressionReport does nothing until the
        // fragment is resumed, so no report is lost.
        impressionReporter = new ReportImpressionRunnable(layoutManager);

        headerView = rootView.findViewById(R.id.home_title_search);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseTracerImpl("shorts_home_tabclick")
                        .putString("useid2", AccountManager.getInstance().getUid())
                        .putInt("click", 4).report();
                SearchActivity.start(hostActivity);
            }
        });

        // The body-dance bubble shows until the body_dance_guide preference is true, and only when
        // the cloud config enables it; the view is looked up once and cached.
        if (!ServiceConfigManager.getInstance(getContext()).getBooleanPref("body_dance_guide", false) && CloudConfigDefine.isDanceQipao()) {
            if (bodyDanceGuideView == null) {
                bodyDanceGuideView = rootView.findViewById(R.id.rl_body_dance_guide);
            }

            bodyDanceGuideView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.body_dance_guide_anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bodyDanceGuideView.startAnimation(anim);
        } else if (bodyDanceGuideView != null) {
            bodyDanceGuideView.setVisibility(View.GONE);
        }

        winListContainer = (FrameLayout) rootView.findViewById(R.id.fl_win_list_btn);
        winListButton = (Button) rootView.findViewById(R.id.win_list_entrance);
        winListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonlTriviaActivity.launch(act, 3);
            }
        });

        // The win-list button follows the quiz cloud switch each time the view is built.
        if (CloudConfigDefine.isQuizBizShow()) {
            winListContainer.setVisibility(View.VISIBLE);
        } else {
            winListContainer.setVisibility(View.GONE);
        }

        signDailyTaskView = (TextView) rootView.findViewById(R.id.sign_dailytask);
        toastView = (TextView) rootView.findViewById(R.id.sign_dailytask_toast);
        signDailyTaskView.setOnClickListener(this);
        toastView.setOnClickListener(this);
        placeholderImage = (AsImageView) rootView.findViewById(R.id.short_video_placeholder_asiv);

        // The impression event (action 1) is sent only when the view turns visible, not on every
        // view creation; a click sends action 2.
        if (signDailyTaskView.getVisibility() != View.VISIBLE && CloudConfigDefine.isDailyTask1Show()) {
            reportTaskTrace(1);
            signDailyTaskView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    public final void hideBodyDanceGuide() {
        if (bodyDanceGuideView != null) {
            bodyDanceGuideView.clearAnimation();
            bodyDanceGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * delay report visible video
     */
    final void scheduleImpressionReport() {
        // Takes a fresh snapshot of the cards and replaces any pending run, so calls close
        // together collapse into one report: calls at 0 ms and 600 ms give one run at 1600 ms.
        if (impressionReporter != null && resumed) {
            impressionReporter.cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22");
            cancelImpressionReport();
            MainThreadHandler.postDelayed(impressionReporter, 1000L);
        }
    }

    private void cancelImpressionReport() {
        if (impressionReporter != null) {
            MainThreadHandler.removeCallbacks(impressionReporter);
        }
    }

    /**
     * Restarts the list from page 1 and clears noMoreData, but only when no request is running; a
     * call during a request is ignored completely. Type 3 reads the cache; other types fetch page
     * 1 as a refresh with that type as the order.
     */
    public final void requestVideos(int requestType) {
        if (requesting) {
            return;
        }
        noMoreData = false;
        HomePageDataMgr.getInstance().setPageIndex("22", 1);
        // type 3 loads the cached list first
        if (requestType == 3) {
            this.downloadWrapper.queryHomeCache(this.uiHandler);
        } else {
            requestVideoPage(true, HomePageDataMgr.getInstance().getPageIndex("22"), requestType);
            // Reports the ids still marked unseen before resetAdapterState clears the visible
            // counts, so they are not lost.
            reportUnreportedVideos();
            resetAdapterState();
        }

    }

    /**
     * Does nothing while requesting. Otherwise it marks the request, counts it, stamps the start
     * time and hands the query to the wrapper with uiHandler as the reply target.
     */
    public final void requestVideoPage(boolean isRefresh, int page, int order) {
        if (requesting) {
            return;
        }
        requesting = true;
        requestCount++;
        requestStartTime = System.currentTimeMillis();
        this.downloadWrapper.queryHomeShortVideos(this.uiHandler, isRefresh, page, order);
    }

    /**
     * Returns true after notifying the adapter, or false when the fragment has no activity or a
     * cast fails. When the count grew and the page is not 1, only the new range is notified: from
     * 20 to 30 items on page 2 gives notifyItemRangeChanged(20, 10); otherwise the whole set
     * rebinds.
     */
    private boolean appendVideoResult(VideoListDownloadWrapper.MsgResultInfo msgResultInfo) {
        try {
            if (getActivity() != null) {
                // A successful refresh also starts the guide-resource download, unless one is
                // already running.
                if (msgResultInfo.refresh && !BodyDanceDownloadHelper.isDownloading()) {
                    BodyDanceDownloadHelper.requestGuideResource();
                }
                noMoreData = !msgResultInfo.hasMore;
                adapter.lastCardMode = 1;
                int pageIndex = HomePageDataMgr.getInstance().getPageIndex("22");
                int itemCount = adapter.getItemCount();
                if (adapterItemCount < adapter.getItemCount() && pageIndex != 1) {
                    adapter.notifyItemRangeChanged(adapterItemCount, itemCount - adapterItemCount);
                } else {
                    adapter.notifyDataSetChanged();
                }

                adapterItemCount = adapter.getItemCount();
                new StringBuilder("videos in adapter count=").append(adapter.getItemCount());
                scheduleImpressionReport();
                return true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The static flag is set and cleared in the same call whenever an adapter exists, so a
     * VideoShortActivity host gets a full rebind on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (act == null) {
            return;
        }

        if (act instanceof VideoShortActivity) {
            returnedFromShortActivity = true;
        }

        if (adapter != null && returnedFromShortActivity && act instanceof VideoShortActivity) {
            adapter.notifyDataSetChanged();
            returnedFromShortActivity = false;
        }
    }

    /**
     * Collects every resource id whose visible count is 0, joins them with commas, and sets their
     * count to 1, so each is reported once until clearVisibleCounts. With {a:0, b:2, c:0} it
     * reports "a,c". Nothing is sent when every count is non-zero.
     */
    final void reportUnreportedVideos() {
        int visibleCount;
        if (adapter != null) {
            LinkedHashMap<String, Integer> videoCounts = adapter.getVisibleCounts();
            Iterator<Map.Entry<String, Integer>> iterator = videoCounts.entrySet().iterator();
            StringBuilder idBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                String resourceId = entry.getKey();
                Integer counts = entry.getValue();
                if (counts.intValue() == 0) {
                    if (idBuilder.length() > 0) {
                        idBuilder.append(",");
                    }
                    idBuilder.append(resourceId);
                    visibleCount = counts.intValue() + 1;
                    videoCounts.put(resourceId, visibleCount);
                }
            }

            if (!TextUtils.isEmpty(idBuilder.toString())) {
                ShortVideoReporter.reportShortVideo("", "", "", idBuilder.toString(), "");
            }
        }
    }

    private void resetAdapterState() {
        if (adapter != null) {
            adapter.clearVisibleCounts();
        }
    }

    /**
     * Refreshes the rank avatars, stamps the resume time for the stay report, allows impression
     * reports again, and attaches the guide layout listener that onPause removes.
     */
    @Override
    public void onResume() {
        super.onResume();
        bodyDanceRankRefresher.loadTop3Avatars();

        if (loginEntryView != null) {
            loginEntryView.setVisibility(AccountManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
        }

        resumeTime = System.currentTimeMillis();
        resumed = true;
        scheduleImpressionReport();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Asks the server how many videos can be synced. A success with a non-zero count is posted to
     * uiHandler as code 2 with the count in arg1, which moves the banner update onto the handler's
     * thread. The callback casts msg to Integer.
     */
    public final void checkSynVideos() {
        AsyncActionCallback asyncActionCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(int successState, Object msg) {
                if (successState == 1) {
                    int synCont = (Integer) msg;
                    if (synCont != 0) {
                        Message msgMessage = uiHandler.obtainMessage();
                        msgMessage.what = 2;
                        msgMessage.arg1 = synCont;
                        uiHandler.sendMessage(msgMessage);
                    }
                }
            }
        };

        CheckSynVideosMessage checkSynVideosMessage = new CheckSynVideosMessage(asyncActionCallback);
        HttpManager.getInstance().add(checkSynVideosMessage);
    }

    /**
     * Builds comma-joined ids and types from the feeds already reported as seen. A null type still
     * adds its comma: feeds A with type value 1 and B with no type give ids "A,B" and types "1,".
     * Both events are sent only when there is at least one id; the click event goes first, and
     * only if a card was clicked.
     */
    @Override
    public void onPause() {
        super.onPause();
        boolean cardClickedF = cardClicked;
        pauseTime = System.currentTimeMillis();
        long staytime = pauseTime - resumeTime;

        Iterator<FeedBO> iterator = impressionReporter.reportedFeeds.iterator();
        StringBuilder idBuilder = new StringBuilder();
        StringBuilder typeBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            FeedBO feedBO = iterator.next();
            idBuilder.append(feedBO.resourceId);
            if (feedBO.type != null) {
                typeBuilder.append(feedBO.type.val);
            }
            if (iterator.hasNext()) {
                idBuilder.append(",");
                typeBuilder.append(",");
            }
        }

        String ids = idBuilder.toString();
        String types = typeBuilder.toString();
        if (!TextUtils.isEmpty(ids)) {
            if (cardClickedF) {
                new BaseTracerImpl("shorts_video_list")
                        .putString("videoid", clickedResourceId)
                        .putInt("action", 2)
                        .putLong("staytime", staytime)
                        .putInt("vtype", !TextUtils.isEmpty(clickedResourceId) ? 1 : 2)
                        .putInt("likecount", likeCount)
                        .putString("types", types)
                        .putInt("source", 1)
                        .report();
            }

            new BaseTracerImpl("shorts_video_list")
                    .putString("videoid", ids)
                    .putInt("action", 1)
                    .putLong("staytime", staytime)
                    .putInt("vtype", 1)
                    .putInt("likecount", likeCount)
                    .putString("types", types)
                    .putInt("source", 1)
                    .report();
        }
        // The counters are reset even when nothing was reported, so each resumed period starts
        // from zero.
        likeCount = 0;

        if (adapter != null) {
            adapter.clearVisibleFeeds();
        }

        cardClicked = false;
        cancelImpressionReport();
        resumed = false;
        // Removed here so the guide dialog cannot open while the fragment is paused.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flushes the queued tracer events when the fragment stops.
        SpecificTracerReport.getInstance().reportEvents();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops the pending impression run and flushes queued events; showing again does
        // not restart the run, which resumes with the next scroll or data change.
        if (hidden) {
            cancelImpressionReport();
            SpecificTracerReport.getInstance().reportEvents();
        }
    }

    /**
     * Scrolls to the first item, then starts the pull refresh spinner.
     */
    public final void scrollToTop() {
        if (refreshRecycler != null && recyclerView != null) {
            recyclerView.scrollToPosition(0);
            refreshRecycler.startRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports still-unseen ids first, while the adapter is still attached to the wrapper; the
        // listener removals and unregistrations afterwards mirror onCreate and onViewCreated.
        reportUnreportedVideos();
        if (adapter != null) {
            VideoShortAdapter videoAdapter = adapter;
            videoAdapter.notifyDataSetChanged();
        }
        if (downloadWrapper != null) {
            downloadWrapper.removeDataChangedListener("22", adapter);
        }

        ShortVideoGenerateManager.getInstance().setOnShortVideoTaskListener(null);
        ShortVideoGenerateManager.getInstance().removeOnPreUploadListener(preUploadListener);
        ShortVideoGenerateManager.getInstance().removeOnGenFileListener(genFileListener);

        EventBus.getDefault().unregister(this);
        if (bodyDanceRankRefresher != null) {
            bodyDanceRankRefresher.unregister();
        }
        hideBodyDanceGuide();
        if (triviaDialog != null && triviaDialog.isShowing()) {
            triviaDialog.dismiss();
        }
        triviaDialog = null;
    }

    /**
     * Called by EventBus on the main thread with a changed feed. It finds the first cached card
     * with the same feedId and copies the like state and like count only when isLiked differs. It
     * then rebinds the whole list and stops; if the adapter is null, the loop keeps looking.
     */
    public void onEventMainThread(FeedBO feedDO) {
        if (isActivityAlive()) {
            if (feedDO != null) {
                ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22");
                if (cards != null && !cards.isEmpty()) {
                    for (int i = 0; i < cards.size(); i++) {
                        CardDataBO card = cards.get(i);
                        if (card != null && card.data != null && card.data instanceof FeedBO) {
                            FeedBO feed = (FeedBO) card.data;
                            if (TextUtils.equals(feed.feedId, feedDO.feedId)) {
                                if (feedDO.isLiked) {
                                    if (!feed.isLiked) {
                                        feed.isLiked = true;
                                        feed.likeCount = feedDO.likeCount;
                                    }
                                } else if (feed.isLiked) {
                                    feed.isLiked = false;
                                    feed.likeCount = feedDO.likeCount;
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    scheduleImpressionReport();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * status is 1 for success and 2 for failure; type is the sort value worked out by uiHandler.
     */
    private static void reportListFresh(long requestTime, int size, int status, int type) {
        new BaseTracerImpl("shorts_video_listfresh")
                .putLong("length", requestTime)
                .putInt("number", size)
                .putInt("success", status)
                .putInt("types", type).report();
    }

    /**
     * Payload passed to notifyItemChanged so a card can apply just the upload change. position
     * stays -1 except for progress updates.
     */
    public class VideoShortNotifyMessage {
        public int position;
        public int state;

        public VideoShortNotifyMessage(int state) {
            this.position = -1;
            this.state = 0;
            this.state = state;
        }

        /**
         * This constructor always sets state to 2 and stores the progress in position; the byte
         * argument only selects this overload.
         */
        public VideoShortNotifyMessage(int position1, byte b) {
            this.position = -1;
            this.state = 0;
            this.position = position1;
            this.state = 2;
        }
    }


    @Override
    public void onClick(View v) {
        // Both daily-task views report action 2 and open the daily-task screen with the profile
        // source.
        switch (v.getId()) {
            case R.id.sign_dailytask:
            case R.id.sign_dailytask_toast:
                reportTaskTrace(2);
                DayTaskActivity.Companion.start(act, DayTaskActivity.Companion.getSOURCE_PROFILE());
                return;
            case R.id.login_entry:
                LoginMainActivity.startWithParam(getContext(), 0, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Returns null for any other host, so callers must check before using the sync banner views.
     */
    public final VideoShortActivity getVideoShortActivity() {
        if (act instanceof VideoShortActivity) {
            return (VideoShortActivity) act;
        }
        return null;
    }

    /**
     * Sends the shorts_task_new event; action 1 is sent when the task view is shown and action 2
     * when it is clicked.
     */
    private static void reportTaskTrace(int action) {
        new BaseTracerImpl("shorts_task_new").putInt("action", action).report();
    }
}
