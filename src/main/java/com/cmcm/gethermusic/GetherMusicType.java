/*
 * The three sources a piece of music can come from: original sound, a local file, or an online
 * track.
 */
package com.cmcm.gethermusic;

public enum GetherMusicType {
    /**
     * 原声
     */
    ORIGINAL,

    /**
     * 本地
     */
    LOCAL,

    /**
     * 线上
     */
    ONLINE
}
