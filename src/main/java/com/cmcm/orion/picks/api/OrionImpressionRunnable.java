/*
 * Runs after a click has been handled and checks that the ad still has an impression listener and
 * that this index matches one of its two index slots.
 */
package com.cmcm.orion.picks.api;

/**
 * Impression event 触发器
 */
final class OrionImpressionRunnable implements Runnable {
    final OrionNativeAd ad;
    final int index;

    OrionImpressionRunnable(OrionNativeAd ad, int index) {
        this.ad = ad;
        this.index = index;
    }

    @Override
    public final void run() {
        if (ad.impressionListener == null) {
            return;
        }
        // An index in neither slot is ignored, e.g. index 3 with adIndex 1 and fallbackIndex 2.
        if (index == ad.adIndex || index == ad.fallbackIndex) {
            OrionNativeAd.OrionImpressionListener callback = ad.impressionListener;
        }
    }
}
