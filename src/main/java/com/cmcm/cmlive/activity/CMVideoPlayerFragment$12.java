package com.cmcm.cmlive.activity;

import android.os.Message;
import android.text.TextUtils;

import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.activity.ChatFraCommon;
import com.torrovex.cmvideo.chat.activity.ChatFraWatchLive;

/**
 * Deferred setup for the player fragment. It attaches the player callback, builds the chat
 * fragment, and then starts playback. autoPlay is always true here.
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
        KewlLiveLogger.log(CMVideoPlayerFragment.logTag,
                " initChatView mVideoInfo = " + fragment.videoInfo + "  mVideoInfo.captureUrl " + fragment.videoInfo.captureUrl);
        // Only live videos that are not short videos get ChatFraWatchLive. Everything else gets
        // ChatFraCommon.
        if (!fragment.videoInfo.isShortVideo && fragment.videoInfo.isStatusLive()) {
            fragment.chatFragment = new ChatFraWatchLive();
        } else {
            fragment.chatFragment = ChatFraCommon.createFor(fragment.videoInfo);
        }
        if (fragment.chatFragment != null) {
            fragment.chatFragment.applyVideoInfo(fragment.videoInfo);
        }
        fragment.chatFragment.applyVideoInfo(fragment.videoInfo);
        fragment.chatFragment.setRoomInfo(fragment.videoInfo != null ? fragment.videoInfo.uname : fragment.anchorAccount != null ? fragment.anchorAccount.nickName : null,
                fragment.getHeadImageUrl(), fragment.videoInfo.videoId, fragment.videoInfo.isStatusLive(), fragment.videoInfo.userId,
                TextUtils.equals(fragment.videoInfo.userId, AccountManager.getInstance().getUid()), fragment.videoInfo.user_verify_type,
                fragment.videoInfo.topic, fragment.videoInfo.topicId);
        if (fragment.anchorAccount != null && !TextUtils.isEmpty(fragment.anchorAccount.short_id)) {
            fragment.chatFragment.showShortId(fragment.anchorAccount.short_id);
        }
        fragment.chatFragment.setCallBack(fragment);
        fragment.chatFragment.setAnchorDialogCacheManager(fragment.anchorDialogCache);
        fragment.chatFragment.setPlayerDelegate(new CMVideoPlayerFragment$16(fragment));
        // Message 102 is sent only while the activity exists and the fragment is not dismissed.
        // The chat fragment setup above runs regardless.
        if (fragment.act != null && !fragment.dismissed) {
            fragment.getChildFragmentManager().beginTransaction().replace(R.id.input_view_container_layout, fragment.chatFragment).commit();
            Message message = fragment.uiHandler.obtainMessage();
            message.what = 102;
            fragment.uiHandler.sendMessage(message);
        }

        // An empty videosrc skips playback.
        if (!TextUtils.isEmpty(this.playerFragment.videoInfo.videosrc)) {
            this.playerFragment.startPlayerIfNeeded(this.autoPlay);
        }
    }
}
