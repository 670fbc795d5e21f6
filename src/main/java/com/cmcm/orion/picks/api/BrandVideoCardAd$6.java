/*
 * Posted to the main thread by onLoadSuccess to hand the bound card view to the load listener,
 * which is read only when the task runs.
 */
package com.cmcm.orion.picks.api;

import android.view.View;

final class BrandVideoCardAd$6 implements Runnable {
    final BrandVideoCardAd ad;
    final View view;
    final int adType;

    BrandVideoCardAd$6(BrandVideoCardAd ad, View view, int adType) {
        this.ad = ad;
        this.view = view;
        this.adType = adType;
    }

    @Override
    public final void run() {
        if (this.ad.loadListener != null) {
            this.ad.loadListener.onLoaded(this.view);
        }
    }
}
