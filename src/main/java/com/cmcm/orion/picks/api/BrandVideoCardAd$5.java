/*
 * Relays user-facing events from a bound card view. Each event reports a BS_ event with its
 * VideoEventCode and zero duration, then forwards to the app's BrandVideoCardAdListener if one is
 * set. The listener is read on each call, so after release events are still reported but no longer
 * forwarded.
 */
package com.cmcm.orion.picks.api;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.impl.VideoEventCode;

final class BrandVideoCardAd$5 implements BrandVideoCardAd.BrandVideoCardAdListener {
    final BrandVideoCardAd ad;

    BrandVideoCardAd$5(BrandVideoCardAd ad) {
        this.ad = ad;
    }

    @Override
    public final void onImpression() {
        String tag = BrandVideoCardAd.TAG;
        // Marks the ad as shown before reporting, which makes isAdReady return false afterwards.
        this.ad.hasShown = true;
        this.ad.reportEvent(Const.Event.BS_IMPRESSION, VideoEventCode.IMPRESSION, 0L);
        if (this.ad.listener != null) {
            this.ad.listener.onImpression();
        }
    }

    @Override
    public final void onSkip() {
        String tag = BrandVideoCardAd.TAG;
        this.ad.reportEvent(Const.Event.BS_SKIP, VideoEventCode.SKIP, 0L);
        if (this.ad.listener != null) {
            this.ad.listener.onSkip();
        }
    }

    @Override
    public final void onLearnMore(String url) {
        String tag = BrandVideoCardAd.TAG;
        this.ad.reportEvent(Const.Event.BS_LEARN_MORE, VideoEventCode.LEARN_MORE, 0L);
        if (this.ad.listener != null) {
            this.ad.listener.onLearnMore(url);
        }
    }

    @Override
    public final void onReplay() {
        String tag = BrandVideoCardAd.TAG;
        this.ad.reportEvent(Const.Event.BS_REPLAY, VideoEventCode.REPLAY, 0L);
        if (this.ad.listener != null) {
            this.ad.listener.onReplay();
        }
    }

    @Override
    public final void onFinished() {
        String tag = BrandVideoCardAd.TAG;
        this.ad.reportEvent(Const.Event.BS_FINISHED, VideoEventCode.FINISHED, 0L);
        if (this.ad.listener != null) {
            this.ad.listener.onFinished();
        }
    }
}
