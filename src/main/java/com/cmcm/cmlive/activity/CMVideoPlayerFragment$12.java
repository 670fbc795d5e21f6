package com.cmcm.cmlive.activity;

import android.os.Message;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.activity.ChatFraCommon;
import com.torrovex.cmvideo.chat.activity.ChatFraWatchLive;
import com.torrovex.cmvideo.chat.request.param.NewUserGuideMessage;

import java.util.Random;

/**
 * Deferred setup for the player fragment. It attaches the player callback, builds the chat
 * fragment, and then starts playback and the watch reports. autoPlay is always true here.
 */
final class CMVideoPlayerFragment$12 implements Runnable {
    final CMVideoPlayerFragment playerFragment;
    final boolean autoPlay;

    CMVideoPlayerFragment$12(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
        this.autoPlay = true;
    }

    @Override
    public final void run() {
        // Stop here if the fragment is detached, its activity is finishing, playback has ended or
        // it was dismissed. Nothing is rescheduled in that case.
        if (!this.playerFragment.isAdded() || this.playerFragment.act.isFinish2() || this.playerFragment.act.isFinishing() || this.playerFragment.isEnded || this.playerFragment.dismissed) {
            return;
        }
        // While the hosting CMVideoPlayerActivity has not finished its transition, retry every 100
        // ms with no limit. Other hosts proceed at once.
        if ((this.playerFragment.getActivity() instanceof CMVideoPlayerActivity) && !((CMVideoPlayerActivity) this.playerFragment.getActivity()).mTransitionAnimFinished) {
            this.playerFragment.uiHandler.postDelayed(this, 100);
            return;
        }
        this.playerFragment.playerHolder.setCallback(this.playerFragment);

        // Set up the chat fragment for the current video
        CMVideoPlayerFragment fragment = this.playerFragment;
        KewlLiveLogger.log(CMVideoPlayerFragment.TAG,
                " initChatView mVideoInfo = " + fragment.videoInfo + "  mVideoInfo.captureUrl " + fragment.videoInfo.captureUrl);
        // Only live videos that are not short videos get ChatFraWatchLive and the gift guide
        // handling. Everything else gets ChatFraCommon.
        if (!fragment.videoInfo.isShortVideo && fragment.videoInfo.isStatusLive()) {
            fragment.chatFragment = new ChatFraWatchLive();
            // A positive startPosition means playback resumes mid-video, so the chat fragment is
            // marked resumed.
            if (fragment.startPosition > 0L) {
                fragment.chatFragment.markResumed();
            }
            ((ChatFraWatchLive) fragment.chatFragment).setFromType(fragment.fromType);
            // A fixed account shows the gift guide after a random delay, others only until it has been seen once
            if (AccountManager.getInstance().getUid().equals("100000000000000001") && CommonConflict.isDebug) {
                // The delay is uniform in 0..1999 ms.
                int nextInt = new Random().nextInt(2000);
                fragment.uiHandler.postDelayed(new CMVideoPlayerFragment$15(fragment), nextInt);
            } else if (!ServiceConfigManager.getInstance(fragment.getContext()).getBooleanPref("what_live_gift_guide", false)) {
                NewUserGuideMessage message = new NewUserGuideMessage(AccountManager.getInstance().getUid(),
                        new CMVideoPlayerFragment$17(fragment));
                HttpManager.getInstance().add(message);
            }
        } else {
            fragment.chatFragment = ChatFraCommon.newInstance(fragment.videoInfo);
            if (fragment.startPosition > 0L) {
                fragment.chatFragment.markResumed();
            }
        }
        if (fragment.chatFragment != null) {
            fragment.chatFragment.setVideoInfo(fragment.videoInfo);
        }
        fragment.chatFragment.setPlayerFragment(fragment);
        fragment.chatFragment.setVideoInfo(fragment.videoInfo);
        fragment.chatFragment.setHostInfo(fragment.videoInfo != null ? fragment.videoInfo.uname : fragment.hostAccount != null ? fragment.hostAccount.nickName : null,
                fragment.getHostAvatar(), fragment.videoInfo.videoId, fragment.videoInfo.isStatusLive(), fragment.videoInfo.userId,
                TextUtils.equals(fragment.videoInfo.userId, AccountManager.getInstance().getUid()), fragment.videoInfo.user_verify_type,
                fragment.videoInfo.topic, fragment.videoInfo.topicId);
        if (fragment.hostAccount != null && !TextUtils.isEmpty(fragment.hostAccount.short_id)) {
            fragment.chatFragment.setShortId(fragment.hostAccount.short_id);
        }
        fragment.chatFragment.setChatListener(fragment.chatListener);
        fragment.chatFragment.setPlayerDelegate(new CMVideoPlayerFragment$16(fragment));
        // Message 102 is sent only while the activity exists and the fragment is neither dismissed
        // nor released. The chat fragment setup above runs regardless.
        if (fragment.act != null && !fragment.dismissed && !fragment.isReleased()) {
            fragment.getChildFragmentManager().beginTransaction().replace(R.id.input_view_container_layout, fragment.chatFragment).commit();
            Message message = fragment.uiHandler.obtainMessage();
            message.what = 102;
            fragment.uiHandler.sendMessage(message);
        }

        // An empty videosrc skips playback but still shows the bottom info and runs the reports.
        CMVideoPlayerFragment.showBottomInfo(this.playerFragment);
        if (!TextUtils.isEmpty(this.playerFragment.videoInfo.videosrc)) {
            this.playerFragment.playVideoSource(this.autoPlay);
        }
        // startWatchReport runs for any live video. reportWatchStart runs only for live videos
        // that are not short.
        if (this.playerFragment.videoInfo.isStatusLive()) {
            CMVideoPlayerFragment.startWatchReport(this.playerFragment);
        }
        if (this.playerFragment.videoInfo.isStatusLive() && !this.playerFragment.videoInfo.isShortVideo) {
            CMVideoPlayerFragment.reportWatchStart(this.playerFragment);
        }
    }
}
