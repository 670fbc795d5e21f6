package com.cmcm.dmc.sdk.base;

/**
 * Told on each batch check (BatchCheckTask).
 */
public interface Listener {

    void onEvent();
}
