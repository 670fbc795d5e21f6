package com.cmcm.kewlplayer;

/**
 * Player events that KewlPlayerVideoHolder hands to its listener.
 */
public interface IKewlPlayerCallback {
    void onPlayerPrepared();

    void onPlayerEnd();

    void onPlayerError(int what, int extra);

    // what: 701 buffering starts, 702 buffering ends
    void onPlayerInfo(int what, int extra);

    void onPlayerPlayingTick(long position, long duration);
}
