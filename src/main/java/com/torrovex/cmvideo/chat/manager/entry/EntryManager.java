/*
 * Drives the views of a live room's bottom bar. It can show the fold panel and make it clickable,
 * make every entry view visible, and refresh. All three refuse to run off the main thread,
 * throwing the message Android uses for view access from another thread.
 */
package com.torrovex.cmvideo.chat.manager.entry;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import com.torrovex.cmvideo.chat.manager.ILiveContext;
import com.torrovex.cmvideo.chat.manager.ILiveManager;

/**
 * Manage the entries in the bottom bar of live rooms.
 */
public class EntryManager extends ILiveManager implements IEntryManager {

    /**
     * Entries keyed by int; showEntries walks them by position, not by key.
     */
    private final SparseArray<ConfigEntry> entries = new SparseArray<>();

    private View panel;

    private OpCallback callback = new OpCallback() {

    };

    public EntryManager(ILiveContext context) {
        super(context);
    }

    @Override
    public final void showFold() {
        checkMainThread();
        // Does nothing until a panel has been assigned.
        if (panel == null) {
            return;
        }
        panel.setVisibility(View.VISIBLE);
        panel.setClickable(true);
    }

    @Override
    public final void showEntries() {
        checkMainThread();
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            ConfigEntry entry = entries.valueAt(i);
            // Entries that are null or have no view are skipped.
            if (entry != null && entry.view != null) {
                entry.view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void refresh() {
        checkMainThread();
    }

    private static void checkMainThread() {
        // Compares loopers, so a background thread that has its own Looper still fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Only the original thread that created a view hierarchy can touch its views.");
        }
    }
}
