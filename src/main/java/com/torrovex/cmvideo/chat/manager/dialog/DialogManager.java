/*
 * Routes MemoryDialog show and dismiss calls for a live room and keeps a list of the dialogs it
 * has shown. It finds the bottom-entry manager by name through the shared context, refreshing it
 * after a show and showing its fold after a dismiss. Dismissal closes the dialog at once, but the
 * list cleanup and the fold step are posted to the main thread.
 */
package com.torrovex.cmvideo.chat.manager.dialog;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.utils.Commons;
import com.torrovex.cmvideo.chat.manager.ILiveContext;
import com.torrovex.cmvideo.chat.manager.ILiveManager;
import com.torrovex.cmvideo.chat.manager.entry.IEntryManager;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage all live dialogs.
 */
public class DialogManager extends ILiveManager implements IDialogManager {

    /**
     * Holds each shown dialog at most once.
     */
    private final List<MemoryDialog> dialogs = new ArrayList<>();
    private OnBottomEntryDialogListener bottomEntryListener;

    private final Map<Priority, ExclusiveDialogBaseManager.ExclusiveDialogLock> priorityLocks = new ConcurrentHashMap<>();

    public DialogManager(ILiveContext context) {
        super(context);
        // One lock per Priority constant, so a lookup by any of the three values finds an entry.
        for (int i = 0; i < Priority.values().length; i++) {
            priorityLocks.put(Priority.values()[i], new ExclusiveDialogBaseManager.ExclusiveDialogLock());
        }
    }

    @Override
    public final void showDialog(final MemoryDialog dialog) {
        Commons.checkMainThread();
        dialog.showDirectly();
        // A second show of the same dialog leaves the list unchanged.
        if (!dialogs.contains(dialog)) {
            dialogs.add(dialog);
        }
        if (context != null) {
            IEntryManager manager = (IEntryManager) context.getManager("MANAGER_BOTTOM_ENTRY");
            if (manager != null) {
                manager.refresh();
                manager.refresh();
                manager.refresh();
                manager.refresh();
                manager.refresh();
                manager.refresh();
            }
        }
    }

    @Override
    public final void dismissDialog(final MemoryDialog dialog) {
        dialog.dismissDirectly();
        // Posted so that the list, which is not synchronized, is changed on the main thread even
        // when dismiss is called from another thread.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (dialogs.contains(dialog)) {
                    dialogs.remove(dialog);
                }
                if (dialog.isDismissed()) {
                    // When this listener is set, the fold step is skipped.
                    if (bottomEntryListener != null) {
                        return;
                    }
                    IEntryManager manager = (IEntryManager) context.getManager("MANAGER_BOTTOM_ENTRY");
                    if (manager != null) {
                        manager.showFold();
                    }
                }
            }
        });
    }

}
