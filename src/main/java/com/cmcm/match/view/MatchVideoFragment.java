/*
 * Plays an intro video before matching: a file named match_video in the downloads storage
 * directory is played through a KewlPlayerVideoHolder, and a tracer reports whether it was shown.
 * The fragment takes the hosting MatchActivity's stateHandler in onCreate, so onCreateView relies
 * on onCreate having run first. The two click listeners and onPlayerError set playState, and
 * handleState acts on it. Every outcome except back sends message 0 to the activity's handler.
 * That includes skip, end, error and a missing file. The first playback tick with a positive
 * position hides the loading indicator.
 */
package com.cmcm.match.view;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.match.presenter.MatchVideoDownloader;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;

import java.io.File;

public class MatchVideoFragment extends BaseFra implements IKewlPlayerCallback {
    private MatchActivity matchActivity;
    private View rootView;
    private ImageView backView;
    private TextView skipView;
    public static IKewlPlayerConfiguration playerConfig = new KewlPlayerConfiguration();
    private MatchVideoDownloader.MatchVideo matchVideo;
    private KewlPlayerVideoHolder playerHolder;
    private ViewGroup playerContainer;
    private boolean loadingShown = false;
    private Handler handler;
    /**
     * 1 is the default, used on natural end; 2 is back, 3 is skip and 4 is a player error. It is
     * package-private so the listener classes can write it before calling handleState.
     */
    int playState = 1;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is cached, so a second onCreateView returns the same views without restarting
        // the player or re-reporting the tracer.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_match_video,container,false);
            playerContainer = (ViewGroup) rootView.findViewById(R.id.player_view);
            backView = (ImageView) rootView.findViewById(R.id.back_ico);
            skipView = (TextView) rootView.findViewById(R.id.skip_match);
            backView.setOnClickListener(new MatchVideoFragment$1(this));
            skipView.setOnClickListener(new MatchVideoFragment$2(this));
            if (!loadingShown) {
                showLoading();
                loadingShown = true;
            }
            MatchVideoDownloader downloader = MatchVideoDownloader.getInstance();
            // The downloader singleton's zipFile is repointed at the downloads directory, and the
            // video is looked for as an entry named match_video inside it.
            downloader.zipFile = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator);
            boolean isMatchVideoReady = true;
            if (downloader.zipFile != null) {
                // The video counts as ready only when the directory exists and match_video inside
                // it is a plain file. A missing entry or a directory of that name means not ready.
                // A missing directory is created, and nothing plays this time.
                if (downloader.zipFile.exists() && downloader.zipFile.isDirectory()) {
                    downloader.extractDir = new File(downloader.zipFile.getAbsolutePath(), "match_video");
                    if (downloader.extractDir.exists() && downloader.extractDir.isFile()) {
                        downloader.currentType = downloader.extractDir.getAbsolutePath();
                    } else {
                        isMatchVideoReady = false;
                    }
                } else {
                    isMatchVideoReady = false;
                    downloader.zipFile.mkdirs();
                    downloader.extractDir = new File(downloader.zipFile.getAbsolutePath(), "match_video");
                }
            }

            // Type 11 with an empty path marks a missing video; type 12 carries the absolute path
            // stored in currentType.
            if (!isMatchVideoReady)  {
                matchVideo = new MatchVideoDownloader.MatchVideo(11,"");
            } else {
                matchVideo = new MatchVideoDownloader.MatchVideo(12, downloader.currentType);
            }
            // An empty path skips playback: videoshow 2 is reported, loading is hidden, and
            // message 0 goes straight to the activity's handler.
            if (!TextUtils.isEmpty(matchVideo.type)) {
                playerHolder = new KewlPlayerVideoHolder(matchActivity, playerConfig);
                playerHolder.setVideoPath(matchVideo.type);
                playerHolder.setParentView(playerContainer);
                // The callback is registered before start, so tick, end and error events from the
                // first frame reach this fragment.
                playerHolder.setCallback(this);
                playerHolder.start();
                new BaseTracerImpl("shorts_match_first")
                        .set("videoshow", 1)
                        .report();
            } else {
                new BaseTracerImpl("shorts_match_first")
                        .set("videoshow", 2)
                        .report();
                hideLoading();
                handler.sendEmptyMessage(0);
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unchecked cast requires a MatchActivity host; any other activity throws
        // ClassCastException here.
        matchActivity = (MatchActivity) getActivity();
        handler = matchActivity.stateHandler;
    }

    /**
     * Cases 1 and 3 send message 0, then record a stop or user stop and release the player. Case 2
     * records a user stop, releases and drops the holder, then finishes the activity. Case 4
     * releases, then sends 0. Every case uses playerHolder, so the player must have been created;
     * other values do nothing.
     */
    final void handleState() {
        switch (playState) {
            case 1:
                handler.sendEmptyMessage(0);
                playerHolder.getStats().onStop();
                playerHolder.release(null);
                break;
            case 2:
                playerHolder.getStats().onUserStop();
                playerHolder.release(null);
                playerHolder = null;
                matchActivity.finish();
                break;
            case 3:
                handler.sendEmptyMessage(0);
                playerHolder.getStats().onUserStop();
                playerHolder.release(null);
                break;
            case 4:
                playerHolder.release(null);
                handler.sendEmptyMessage(0);
                break;
        }
    }

    @Override
    public void onPlayerInfo(int what, int extra) {

    }

    @Override
    public void onPlayerPrepared() {

    }

    @Override
    public void onPlayerEnd() {
        // Runs with whatever playState is current, which is 1 unless a button or an error changed
        // it.
        handleState();
    }

    @Override
    public void onPlayerError(int what, int extra) {
        // State 4 releases the player before the handler is notified.
        playState = 4;
        hideLoading();
        handleState();
    }

    @Override
    public void onPlayerPlayingTick(long pos, long duration) {
        // loadingShown makes this run once, on the first tick with a positive position. The
        // service config then disables the match video status for the current account's uid.
        if (loadingShown && pos > 0) {
            hideLoading();
            loadingShown = false;
            ServiceConfigManager.getInstance(matchActivity).disableMatchVideoStatus(AccountManager.getInstance().getUid());
        }
    }

    @Override
    public void onStop()  {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the holder unless back already released and nulled it. Loading is also hidden
        // for the case where the video never ticked.
        if (playerHolder != null) {
            playerHolder.release(null);
            playerHolder = null;
        }
        hideLoading();
    }
}
