// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): a rewarded video. A load finds no video, so it is never loaded
// and nothing is rewarded.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public void loadAd(String adUnitId, AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
