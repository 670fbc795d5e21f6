/*
 * Posted to the main thread by onPreloadSuccess; passes loadedCount, read when the task runs, to
 * the preload listener if one is set.
 */
package com.cmcm.orion.picks.api;

final class BrandVideoCardAd$7 implements Runnable {
    final BrandVideoCardAd ad;

    BrandVideoCardAd$7(BrandVideoCardAd ad) {
        this.ad = ad;
    }

    @Override
    public final void run() {
        if (this.ad.preloadListener != null) {
            this.ad.preloadListener.onPreloaded(this.ad.loadedCount);
        }
    }
}
