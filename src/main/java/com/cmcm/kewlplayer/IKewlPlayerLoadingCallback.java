/*
 * Callback telling the host whether a loading indicator should be shown.
 */
package com.cmcm.kewlplayer;

public interface IKewlPlayerLoadingCallback {
    void onPlayerLoadingShouldShow(boolean shouldShow);
}
