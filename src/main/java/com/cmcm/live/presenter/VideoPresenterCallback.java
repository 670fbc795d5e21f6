/*
 * Forwards player events to its VideoPresenter. Preparation applies muting and completes the
 * startTime measurement, while errors and buffering changes schedule or cancel the presenter's
 * delayed live-status checks (messages 2 and 1).
 */
package com.cmcm.live.presenter;

import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.ralviria.recordlib.service.util.LogHelper;

/**
 * 视频播放回调
 */
public final class VideoPresenterCallback implements IKewlPlayerCallback {

    final VideoPresenter owner;

    public VideoPresenterCallback(VideoPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void onPlayerPlayingTick(long absoluteTimeMs, long curItemRemainTimeMs) {

    }

    // prepared
    @Override
    public void onPlayerPrepared() {
        LogHelper.d("zxhtest_video", "onPlayerPrepared  ");
        if(owner.soundDisabled) {
            LogHelper.d("zxhtest_video", "disableSound");
            if (owner.player != null) {
                owner.player.setVolume(0.0F, 0.0F);
            }
        }
        owner.player.setPlayCache(3000);
        // Example: startPlayer at 10000 ms and prepared at 10800 ms leave startTime as 800.
        owner.startTime = System.currentTimeMillis() - owner.startTime;
    }

    @Override
    public void onPlayerEnd() {
        LogHelper.d("zxhtest_video", "onPlayerEnd  ");
    }

    // error
    @Override
    public void onPlayerError(int error, int extra) {
        LogHelper.d("zxhtest_video", "onPlayerError what " + error +" extra " + extra);
        // Pending checks are cleared first, so repeated errors leave a single reconnect check,
        // timed 5 to 10 s from the latest error.
        owner.handler.removeMessages(2);
        owner.handler.removeMessages(1);
        owner.handler.sendEmptyMessageDelayed(2, VideoPresenter.randomDelay());
    }

    // buffering: 701 开始缓冲，702 缓冲结束
    @Override
    public void onPlayerInfo(int what, int extra) {
        LogHelper.d("zxhtest_video", "onPlayerInfo what " + what +" extra " + extra);
        if (what == 701) {
            owner.buffering = true;
            owner.handler.sendEmptyMessageDelayed(1, VideoPresenter.randomDelay());
        } else if (what == 702) {
            owner.buffering = false;
            // Removes only a buffering check that has not run yet; a check already sent sees
            // buffering as false and does not reschedule.
            owner.handler.removeMessages(1);
        }
    }

}
