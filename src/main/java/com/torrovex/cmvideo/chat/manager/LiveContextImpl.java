/*
 * Holds one manager of each kind for a live context, keyed by a string name. The constructor
 * builds the entry manager and the dialog manager and passes itself to both, so each can later
 * find the other through getManager.
 */
package com.torrovex.cmvideo.chat.manager;

import com.torrovex.cmvideo.chat.manager.dialog.DialogManager;
import com.torrovex.cmvideo.chat.manager.entry.EntryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveContextImpl implements ILiveContext {

    /**
     * A second put under the same name would replace the first manager.
     */
    private final Map<String, ILiveManager> managers = new HashMap<>();
    private final List<OnLiveStateListener> stateListeners = new ArrayList<>();
    private int liveState = 1;
    private boolean foreground = true;

    public LiveContextImpl() {
        putManager("MANAGER_BOTTOM_ENTRY", new EntryManager(this));
        putManager("MANAGER_DIALOG", new DialogManager(this));
    }

    private void putManager(String name, ILiveManager manager) {
        managers.put(name, manager);
    }

    @Override
    public final ILiveManager getManager(String name) {
        // Returns null for any name other than the two registered in the constructor.
        return managers.get(name);
    }
}
