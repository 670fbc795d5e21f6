package com.torrovex.cmvideo.chat.manager.entry;

/**
 * Manage the entries in the bottom bar of live rooms.
 */
public interface IEntryManager {

    void showFold();

    void showEntries();

    /**
     * DialogManager calls this after showing a dialog, and it must run on the main thread.
     */
    void refresh();

    interface OpCallback {

    }
}
