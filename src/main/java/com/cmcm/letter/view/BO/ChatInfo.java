/*
 * Plain holder of per-chat flags and counters; the two static helpers turn pinned and muted into 1
 * or 0.
 */
package com.cmcm.letter.view.BO;

public class ChatInfo {
    public int count;
    public boolean pinned;
    public boolean muted;
    public int state;
    public boolean blocked;
    public boolean hidden;

    public static int getPinnedValue(ChatInfo chatInfo) {
        return chatInfo.pinned ? 1 : 0;
    }

    public static int getMutedValue(ChatInfo chatInfo) {
        return chatInfo.muted ? 1 : 0;
    }
}
