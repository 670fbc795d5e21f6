package com.cmcm.orion.picks.impl;

/**
 * A video ad view told when the screen goes off and on (see ReceiverUtils), to pause and resume.
 */
public interface VastListener {

    void onScreenOff();

    void onScreenOn();
}
