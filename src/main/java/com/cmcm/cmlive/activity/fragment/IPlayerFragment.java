package com.cmcm.cmlive.activity.fragment;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;

/**
 * Calls a host uses to control and query a video player fragment, its pager and its play state.
 */
public interface IPlayerFragment {
    void setPlayUrl(String url);

    void setSource(String source);

    void dealHomeKey();

    void dealScreenOff();

    CMVideoPlayerFragment getPlayerFragment();

    int getPageCount();

    boolean isFullScreen();

    boolean isPlaying();

    boolean isLive();

    byte getPlayState();

    int getVideoType();

    DirectionalViewPager getViewPager();

    void onBackPressed();

    boolean isMuted();

    String getVideoId();

    void resetPlayer();

    int getPlayPosition();

    int getSourceType();

    String getSource();

    /** The number of videos moved through so far. */
    int getCurrentIndex();

    /** Whether the pager may be made scrollable again now. */
    boolean canEnableScroll();

    void closePlayer();

    /** Whether the host is paused, so that a playing video should pause too. */
    boolean shouldPausePlayer();

    /** After an edit of the video shown: the player pages keep what they show, so nothing to do by default. */
    default void refreshVideo(String videoId) {
    }
}
