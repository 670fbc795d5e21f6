/*
 * Wraps ShareMgr.resetDirectShare in a Runnable so the reset can be handed to anything that runs
 * one.
 */
package com.cmcm.shorts.utils;

final class ResetShareTask implements Runnable {
    final ShareMgr shareMgr;

    ResetShareTask(final ShareMgr shareMgr) {
        this.shareMgr = shareMgr;
    }

    @Override
    public final void run() {
        this.shareMgr.resetDirectShare();
    }
}
