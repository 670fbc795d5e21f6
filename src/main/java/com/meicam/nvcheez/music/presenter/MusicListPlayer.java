/*
 * Previews one MusicBean at a time by playing its URL on a looping KewlPlayerVideoHolder tied to
 * an activity. The holder is made in the constructor, and play() makes it again after release()
 * has cleared it. isPause and mPlayBean track state apart from the player. pause() marks the track
 * as paused so rePlay() can resume it, cancel() stops and forgets the track but keeps the holder,
 * and release() frees the holder.
 */
package com.meicam.nvcheez.music.presenter;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.meicam.nvcheez.music.bean.MusicBean;

public class MusicListPlayer {
    private BaseActivity mActivity;

    private boolean isPause;
    private KewlPlayerVideoHolder mPlayerHolder;
    private MusicBean mPlayBean;

    public MusicListPlayer(BaseActivity activity) {
        mActivity=activity;
        initPlayer();
    }

    private void initPlayer() {
        if (mPlayerHolder == null) {
            mPlayerHolder = new KewlPlayerVideoHolder(mActivity, new KewlPlayerConfiguration(), true);
            mPlayerHolder.setLoadingCallback(new IKewlPlayerLoadingCallback() {
                @Override
                public void onPlayerLoadingShouldShow(boolean bShow) {

                }
            });
            mPlayerHolder.setCallback(new IKewlPlayerCallback() {
                @Override
                public void onPlayerEnd() {

                }

                @Override
                public void onPlayerError(int what, int extra) {

                }

                @Override
                public void onPlayerInfo(int what, int extra) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("onPlayerInfo what = ").append(what).append(" extra ").append(extra);
                }

                @Override
                public void onPlayerPrepared() {

                }

                @Override
                public void onPlayerPlayingTick(long l, long l1) {

                }
            });
        }
    }

    public boolean isPlaying(){

        return mPlayerHolder == null ? false : mPlayerHolder.isPlaying();
    }

    public boolean isPause() {
        return isPause;
    }

    public MusicBean getPlayingMusic() {
        return mPlayBean;
    }

    public void play(MusicBean bean){
        // Play requests are dropped while the activity is gone or closing, and mPlayBean keeps its
        // old value.
        if (mActivity == null || mActivity.isDestroyed()){
            return;
        }
        if(mActivity.isFinishing()){
            return;
        }
        mPlayBean = bean;
        if (mPlayerHolder == null) {
            initPlayer();
        }
        // bean must be non-null, since its URL is read straight away. Each call replaces the
        // current source and restarts playback with looping on.
        mPlayerHolder.setVideoPath(mPlayBean.getUrl());
        mPlayerHolder.setLoop(true);
        mPlayerHolder.start();
        isPause = false;
    }

    public void pause() {
        if (mPlayerHolder != null){
            if (mPlayerHolder.isPlaying()){
                mPlayerHolder.pause();
            }
        }
        // This is set even when nothing was playing, so a later rePlay() calls start() on whatever
        // source the holder has.
        isPause = true;
    }

    public void rePlay() {
        // Resumes only after pause(). cancel() and release() clear isPause, so rePlay() does
        // nothing after them.
        if (isPause && mPlayerHolder != null){
            isPause = false;
            mPlayerHolder.start();
        }
    }

    public void release() {
        if (mPlayerHolder != null){
            mPlayerHolder.release((Runnable) null);
        }
        // Clearing the holder makes isPlaying() return false and lets play() build a new one.
        mPlayerHolder = null;
        isPause = false;
    }

    public void cancel() {
        if (mPlayerHolder != null){
            if (mPlayerHolder.isPlaying()){
                mPlayerHolder.pause();
            }
        }
        isPause = false;
        // Unlike release(), the holder stays for reuse, while getPlayingMusic() now returns null.
        mPlayBean = null;
    }
}
