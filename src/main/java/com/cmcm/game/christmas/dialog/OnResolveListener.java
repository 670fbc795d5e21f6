package com.cmcm.game.christmas.dialog;

/**
 * Told once a christmas dialog is done, either with a result or closed without one.
 */
public interface OnResolveListener {
    void onResolve(ChristmasDialog dialog);
}
