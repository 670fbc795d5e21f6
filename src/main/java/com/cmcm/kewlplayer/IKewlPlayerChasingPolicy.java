package com.cmcm.kewlplayer;

/**
 * Gives the playback speed factor for the buffered amount of a live stream: above 1 to catch up.
 */
public interface IKewlPlayerChasingPolicy {
    float getSpeedFactor(int bufferedAmount, boolean chasing);
}
