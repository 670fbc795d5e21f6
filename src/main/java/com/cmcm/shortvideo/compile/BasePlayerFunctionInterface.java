/*
 * Declares the two playback modes the player switches between: many sections in sequence, or one
 * section alone.
 */
package com.cmcm.shortvideo.compile;

/**
 * BasePlayer的播放器功能.
 */

public interface BasePlayerFunctionInterface {

    public enum PlayerType {
        PLAY_MANY_SECTIONS,
        PLAY_ONE_SECTION,
    }

}
