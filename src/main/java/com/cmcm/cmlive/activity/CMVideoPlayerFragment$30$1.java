/*
 * Main-thread task that draws video-call beam views from a VCallUserInfo reply. It shows the first
 * guest's beam, and a second beam when a second uid is present. It then refreshes the beam view
 * and opens the top-contribution view for the current call's uid.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

final class CMVideoPlayerFragment$30$1 implements Runnable {
    final CMVideoPlayerFragment$30 callback;
    final VCallUserQueryMessage.VCallUserInfo userInfo;

    CMVideoPlayerFragment$30$1(CMVideoPlayerFragment$30 cMVideoPlayerFragment$30, VCallUserQueryMessage.VCallUserInfo vCallUserInfo) {
        this.callback = cMVideoPlayerFragment$30;
        this.userInfo = vCallUserInfo;
    }

    @Override
    public final void run() {
        // showBeam takes the Y coordinate before X. Both guests share the stream width and height
        // as the reference size, and the level is truncated to int by the cast.
        this.callback.playerFragment.showBeam(this.userInfo.interviewY, this.userInfo.interviewX, this.userInfo.interviewWidth, this.userInfo.interviewHeight, this.userInfo.streamWidth, this.userInfo.streamHeight, this.userInfo.uid, this.userInfo.nickname, (int) this.userInfo.level);
        // A null or empty secondUid means a single guest, so no second beam is drawn.
        if (!TextUtils.isEmpty(this.userInfo.secondUid)) {
            this.callback.playerFragment.showBeam(this.userInfo.secondInterviewY, this.userInfo.secondInterviewX, this.userInfo.secondInterviewWidth, this.userInfo.secondInterviewHeight, this.userInfo.streamWidth, this.userInfo.streamHeight, this.userInfo.secondUid, this.userInfo.secondNickname, (int) this.userInfo.secondLevel);
        }
        this.callback.playerFragment.updateBeamView(true, 0);
        // Skipped when either the chat fragment or vcallInfo is null.
        if (!(this.callback.playerFragment.chatFragment == null || this.callback.playerFragment.vcallInfo == null)) {
            this.callback.playerFragment.chatFragment.openTopContribution(this.callback.playerFragment.vcallInfo.uid, 0);
        }
    }
}
