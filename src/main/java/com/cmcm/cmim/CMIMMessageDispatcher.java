package com.cmcm.cmim;

/**
 * Hands received messages to the receive listener; the filter is told how many wait for it.
 * No receive path feeds it, so none wait.
 */
public final class CMIMMessageDispatcher {
    private static final CMIMMessageDispatcher instance = new CMIMMessageDispatcher();

    private int pendingCount;

    private CMIMMessageDispatcher() {
    }

    public static CMIMMessageDispatcher getInstance() {
        return instance;
    }

    public synchronized int getPendingCount() {
        return pendingCount;
    }
}
