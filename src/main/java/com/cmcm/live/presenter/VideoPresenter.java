/*
 * Holds the shared video player and recovers live playback after stalls and errors. Player
 * callbacks post delayed messages to the main-thread handler, which then asks the server, through
 * TriviaInitCheckMessage, whether the show identified by vid is still running. If the show
 * matches, an error-triggered check releases and restarts the player from the last URL, and a
 * buffering-triggered check repeats while buffering lasts. A different show, or more than three
 * failed checks in a row, shows a network error and hides the view. startPlayer records the URL
 * and start time that the restart path and the prepared callback depend on.
 */
package com.cmcm.live.presenter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.game.trivia.data.TriviaConfigureBo;
import com.cmcm.game.trivia.message.TriviaInitCheckMessage;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.cmcm.live.callback.IViewDisplay;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.Random;

import org.json.JSONObject;

/**
 * 全局视频播放器控制
 */
public class VideoPresenter {

    public KewlPlayerVideoHolder player;

    public KewlPlayerConfiguration playerConfiguration;

    private int errorCount = 0;
    public VideoCacheMgr.EstimateResult estimateResult;
    public long startTime;
    public String vid;
    public boolean soundDisabled; // 是否需要静音
    public Context context;
    public ViewGroup parentView;
    public String videoUrl;
    /**
     * Written by VideoPresenterCallback and read when a check result arrives; a buffering check is
     * only rescheduled while this is still true.
     */
    volatile boolean buffering; // 是否正在缓冲
    /**
     * Returns a delay from 5000 to 9999 ms, so each check or retry waits between 5 and 10 seconds.
     */
    static int randomDelay() {
        Random rand = new Random();
        return 5000 + rand.nextInt(5000);
    }

    public boolean checkingLiveStream; // 正在查询直播节目状态
    /**
     * Counts consecutive failed or empty check responses; any successful response resets it to 0,
     * whether or not the vid matches.
     */
    int reInitCheckErrorCount; // 直播查询出错次数

    public String sourceTag;

    public boolean isPrepared;

    // a live stream rather than a recorded video
    public boolean isLive;
    // paused by the screen going to the background
    public boolean paused;
    // the time spent loading, reported when the screen closes
    public long loadingTime;

    public boolean active;

    // 控制显示隐藏视频播放窗口的接口
    public IViewDisplay viewDisplay;
    // 视频播放控制消息
    public Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is queued when buffering starts and 2 after a player error; both run the
            // same status check, while 4 ends playback with a toast.
            switch (msg.what) {
                case 1:
                case 2:
                    // A message that arrives while a check is pending is dropped rather than
                    // queued, so only one request is in flight at a time.
                    if (!checkingLiveStream) {
                        // 消息会被回收，先保存消息类型
                        final int what = msg.what;
                        LogHelper.d("zxhtest_video", "checkLiveStream");
                        checkingLiveStream = true;
                        // 检查直播节目状态
                        TriviaInitCheckMessage message = new TriviaInitCheckMessage(vid, new AsyncActionCallback() {
                            @Override
                            public void onResult(final int result, final Object object) {
                                // The result is handled through post on the main looper, so the
                                // flags and the player are changed on the same thread as the rest
                                // of the handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogHelper.d("zxhtest_video", "processResult reInitCheckErrorCount " + reInitCheckErrorCount);
                                        checkingLiveStream = false;
                                        // If the view was hidden or the player dropped during the
                                        // request, the result is ignored, no retry is scheduled
                                        // and the error count stays unchanged.
                                        if (viewDisplay == null || !viewDisplay.isVisible() || player == null) {
                                            return;
                                        }
                                        if (handler == null)
                                            return;

                                        if (result == 1 && object != null) {
                                            TriviaConfigureBo bo = TriviaConfigureBo.parseJson((JSONObject) object);
                                            if (!TextUtils.isEmpty(vid) && vid.equals(bo.vid)) {
                                                // 网络异常后，直接重连
                                                if (what == 2) {
                                                    // Release is given restartRunnable, which reattaches
                                                    // the player and plays videoUrl again.
                                                    player.release(restartRunnable);
                                                } else if (buffering) {
                                                    handler.sendEmptyMessageDelayed(what, randomDelay());
                                                }
                                            } else {
                                                // 可能已经切换到下一个直播节目
                                                handler.sendEmptyMessage(4);
                                            }
                                            reInitCheckErrorCount = 0;
                                        } else {
                                            // Example: three failures in a row give counts 1, 2
                                            // and 3, each with a retry after 5 to 10 s; the fourth
                                            // failure makes it 4 and sends message 4.
                                            reInitCheckErrorCount++;
                                            if (reInitCheckErrorCount > 3) {
                                                handler.sendEmptyMessage(4);
                                            } else {
                                                handler.sendEmptyMessageDelayed(what, randomDelay());
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        HttpManager.getInstance().add(message);
                    }
                    break;
                case 4:
                    // 网络异常 退出直播
                    if (viewDisplay != null) {
                        viewDisplay.showToast(R.string.net_err);
                    }
                    LogHelper.d("zxhtest_video", "quitLive");
                    if (viewDisplay != null)
                        viewDisplay.hide();
                    break;
            }
        }
    };

    /**
     * Skips the restart if the view is hidden or no URL was ever given; parentView must be set
     * whenever player is.
     */
    Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewDisplay == null || !viewDisplay.isVisible() || TextUtils.isEmpty(videoUrl))
                return;
            if (player != null) {
                parentView.removeView(player);
                player.setParentView(parentView);
            }
            // A null tag keeps the current sourceTag.
            startPlayer(videoUrl, null);
        }
    };

    /**
     * videoUrl and sourceTag are stored before the null-player check, so a later restart can still
     * use them.
     */
    public final void startPlayer(String url, String tag) {
        LogHelper.d("zxhtest_video", "startPlayer " + url);
        videoUrl = url;
        if (tag != null) {
            sourceTag = tag;
        }
        if (player == null)
            return;
        // start player video
        player.setVideoPath(url);
        isPrepared = false;
        // startTime holds a clock reading here; onPlayerPrepared turns it into the elapsed
        // preparation time.
        startTime = System.currentTimeMillis();
    }

    /**
     * Uri.parse throws NullPointerException for a null url, which is mapped to an empty string; a
     * URI without a host gives null from getHost.
     */
    public static String parseHost(String url) {
        try {
            return Uri.parse(url).getHost();
        } catch(NullPointerException e) {
            return "";
        }
    }
}
