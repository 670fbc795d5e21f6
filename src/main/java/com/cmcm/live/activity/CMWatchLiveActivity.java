/*
 * Plays one video passed in through the intent and shows an extra overlay fragment for trivia
 * videos. onCreate reads the LiveInfo, fills the shared VideoPresenter with the player setup and
 * starts playback, and it finishes early if there is no LiveInfo. onStop pauses the player and
 * onStart resumes it only if it was paused. onDestroy drops queued handler messages, releases the
 * player and reports playback stats. Download estimates that arrive for the current URL are kept
 * and sent in a second stats report.
 */
package com.cmcm.live.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cm.common.util.DnsCache;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.kewlplayer.KewlPlayerVideoPlayStats;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.cmcm.live.bean.LiveInfo;
import com.cmcm.live.callback.IViewDisplay;
import com.cmcm.live.fragment.TriviaFragment;
import com.cmcm.live.presenter.VideoPresenter;
import com.cmcm.live.presenter.VideoPresenterCallback;
import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.util.LogHelper;

public class CMWatchLiveActivity extends BaseActivity implements IViewDisplay {

    /**
     * Holds the player, its setup and its playback state, which every lifecycle method here reads.
     */
    private VideoPresenter presenter;
    private LiveInfo liveInfo;
    private TriviaFragment triviaFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_live);
        parseIntent();
        ViewGroup parentView = (ViewGroup) findViewById(R.id.video_layout);
        // presenter is created before the early return, so onStart, onStop and onDestroy, which
        // use presenter without a null check, still find it when liveInfo is missing.
        presenter = new VideoPresenter();
        if (liveInfo == null) {
            finishActWithAnim();
            return;
        }
        // Playback starts muted unless jumpDownTime is true, and enableSound later turns the
        // volume back up.
        if (liveInfo != null && !liveInfo.jumpDownTime) {
            presenter.soundDisabled = true;
        }
        presenter.vid = liveInfo.vid;
        // set up the player holder
        presenter.context = this;
        presenter.playerConfiguration = new KewlPlayerConfiguration();
        presenter.playerConfiguration.chasingEnabled = true;
        presenter.isLive = false;
        presenter.isPrepared = false;
        LogHelper.d("devtest_video", "initPlayerHolder ...");
        // The player is built from the context, configuration and isLive values set just above, so
        // those must be set before this point.
        if (presenter.player == null) {
            presenter.player = new KewlPlayerVideoHolder(presenter.context, presenter.playerConfiguration, presenter.isLive);
        }
        presenter.player.setCallback(new VideoPresenterCallback(presenter));
        presenter.parentView = parentView;
        if (presenter.player != null) {
            presenter.player.setParentView(parentView);
        }
        presenter.viewDisplay = this;
        // The callback, parent view and viewDisplay are set before startPlayer, so player events
        // can reach the presenter and this activity.
        presenter.startPlayer(liveInfo.videoPath, liveInfo.vid);
        // Only trivia videos add TriviaFragment into ui_layout, and the fragment gets the same
        // LiveInfo.
        if (liveInfo != null && liveInfo.isTrivia()) {
            triviaFragment = TriviaFragment.newInstance();
            triviaFragment.liveInfo = liveInfo;
            getSupportFragmentManager().beginTransaction().replace(R.id.ui_layout, triviaFragment).commit();
        }

    }

    /**
     * The liveinfo key must match the one parseIntent reads, and request code 5 is used for the
     * result.
     */
    public static void launch(final Activity activity, LiveInfo liveInfo) {
        Intent intent = getBaseIntent(activity, CMWatchLiveActivity.class);
        intent.putExtra("liveinfo", liveInfo);
        activity.startActivityForResult(intent, 5);
    }

    @Override
    public boolean parseIntent() {
        // If the base parse fails, the activity is finished but liveinfo is still read and true is
        // returned, so onCreate goes on to its own null check.
        if (!super.parseIntent()) {
            finishActWithAnim();
        }
        liveInfo = getIntent().getParcelableExtra("liveinfo");
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resumes only a player that onStop paused, so the first onStart after onCreate does not
        // call start a second time.
        if (presenter.player != null && presenter.paused) {
            presenter.player.start();
            presenter.paused = false;
            LogHelper.d("devtest_video", "reStartPlayer");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter.player != null) {
            presenter.player.pause();
            presenter.paused = true;
            LogHelper.d("devtest_video", "pausePlayer");
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d("devtest_video", "stopPlayer");
        // Queued messages with ids 1, 2 and 4 are removed before release, so they are not handled
        // after the player is released.
        presenter.handler.removeMessages(1);
        presenter.handler.removeMessages(2);
        presenter.handler.removeMessages(4);
        if (presenter.player != null) {
            presenter.player.release((Runnable) null);
            presenter.paused = false;
        }
        if (presenter.player != null) {
            KewlPlayerVideoPlayStats stats = presenter.player.getStats();
            // Reports the video id, buffering count, loading time, host, resolved address, stop
            // time, URL and quality level for this playback.
            new BaseTracerImpl("shorts_video_stopcount").putString("videoid", presenter.vid).putLong("times", stats.bufferingCount)
                    .putLong("loadingtime", presenter.loadingTime).putString("isloading", "")
                    .putString("service", VideoPresenter.parseHost(presenter.videoUrl))
                    .putString("serviceip", DnsCache.getInstance().getHostAddress(VideoPresenter.parseHost(presenter.videoUrl)))
                    .putLong("stoptime", stats.stopTime).putString("vurl", presenter.videoUrl)
                    .putString("highlow", stats.qualityLevel.desc).report();
            // The extended report is sent only if a download estimate for this URL arrived during
            // playback.
            if (presenter.estimateResult != null) {
                new BaseTracerImpl("shorts_video_stopcount2").putString("videoid", presenter.vid).putLong("times", stats.bufferingCount)
                        .putLong("loadingtime", presenter.loadingTime).putString("isloading", "")
                        .putString("service", VideoPresenter.parseHost(presenter.videoUrl))
                        .putString("serviceip", DnsCache.getInstance().getHostAddress(VideoPresenter.parseHost(presenter.videoUrl)))
                        .putLong("stoptime", stats.stopTime).putString("vurl", presenter.videoUrl)
                        .putLong("openms", presenter.estimateResult.openMs).putLong("totalsize", presenter.estimateResult.totalSize)
                        .putLong("speed", presenter.estimateResult.speed).putLong("downloadtime", presenter.estimateResult.downloadTime)
                        .putString("highlow", stats.qualityLevel.desc).report();
            }
        }
    }

    @Override
    public final boolean isVisible() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public final void hide() {
        finishActWithAnim();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // For trivia videos, the back key is handled by the fragment, and its confirmExit
                // result is returned. Other videos use the default back handling.
                if (triviaFragment != null) {
                    return triviaFragment.confirmExit();
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    public final void enableSound() {
        if (presenter != null) {
            LogHelper.d("devtest_video", "enableSound");
            presenter.soundDisabled = false;
            if (presenter.player != null) {
                presenter.player.setVolume(1.0F, 1.0F);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        triviaFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void onEventMainThread(VideoCacheMgr.EstimateResult result) {
        // Estimates for other URLs are ignored, so an estimate for another video is never stored
        // for this one.
        if (result != null && result.url != null && presenter.videoUrl != null && result.url.equals(presenter.videoUrl)) {
            presenter.estimateResult = result;
        }
    }
}
