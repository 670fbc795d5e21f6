package com.cm.kinfoc;

/** Told how long (ms) to wait before the next service heartbeat check. */
public interface INRDCallback {
    void onDelay(long delay);
}
