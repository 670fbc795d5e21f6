/*
 * Receives the result of loading one ad's material and decides whether loading is finished, has
 * failed, or should move on to the next candidate ad. It shares the remainingAds list with
 * BrandVideoCardAd.loadNextMaterial, which removed this ad from the head of that list, so each
 * retry shrinks the same list until it is empty. In SINGLE mode a success must also produce a
 * bound card view. In PRELOAD mode successes are only counted against preloadCount. In both modes,
 * every path ends in one of loadNextMaterial, onLoadSuccess, onPreloadSuccess or onLoadError.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;

import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.impl.BrandCardView;
import com.cmcm.orion.picks.impl.CardViewOptions;
import com.cmcm.orion.picks.impl.CompactCardView;
import com.cmcm.orion.picks.impl.FullCardView;
import com.cmcm.orion.picks.impl.VastCallbacks;
import com.cmcm.orion.picks.impl.VideoSource;
import com.cmcm.orion.picks.internal.loader.LoadedAd;
import com.cmcm.orion.utils.NetworkUtils;

import java.util.HashMap;
import java.util.List;

final class BrandVideoCardAd$4 implements VastCallbacks.VastListener {
    final BrandVideoCardAd ad;
    /**
     * Candidate ads still to try. This is the same list object that loadNextMaterial removes from,
     * so its size here already excludes loadedAd.
     */
    final List remainingAds;
    final LoadedAd loadedAd;

    BrandVideoCardAd$4(BrandVideoCardAd ad, List remainingAds, LoadedAd loadedAd) {
        this.ad = ad;
        this.remainingAds = remainingAds;
        this.loadedAd = loadedAd;
    }

    @Override
    public final void onSuccess(HashMap<String, String> params, VideoSource videoSource) {
        // Counted before the mode check, so in SINGLE mode it also grows when binding fails below.
        // PRELOAD mode compares it with preloadCount.
        this.ad.loadedCount++;
        String tag = BrandVideoCardAd.TAG;
        new StringBuilder("onSuccess: already loaded ").append(this.ad.loadedCount).append(" ad; remain ")
                .append(this.remainingAds.size()).append(" ad");
        if (this.ad.loadMode == BrandVideoCardAd.LoadMode.SINGLE) {
            BrandVideoCardAd.BrandVideoCardAdListener cardListener = this.ad.createCardListener();
            Context context = this.ad.context;
            CardViewOptions options = this.ad.cardOptions;
            String appPackageName = this.ad.appPackageName;
            BrandCardView cardView = null;
            // Without a context, params or loaded ad, no view is built and cardView stays null,
            // which is then handled like a failed bind.
            if (context != null && this.ad != null && this.loadedAd != null && params != null) {
                // Only 50012 builds a FullCardView and only 50013 builds a CompactCardView; any
                // other type leaves cardView null. A view is kept only if bind returns true.
                switch (this.loadedAd.af_assetType) {
                    case 50012: {
                        FullCardView fullCardView = new FullCardView(context, options);
                        fullCardView.listener = cardListener;
                        if (fullCardView.bind(this.ad, this.ad.placementId, this.loadedAd, params, videoSource, appPackageName)) {
                            cardView = fullCardView;
                        }
                        break;
                    }
                    case 50013: {
                        CompactCardView compactCardView = new CompactCardView(context, options);
                        compactCardView.listener = cardListener;
                        if (compactCardView.bind(this.ad, this.ad.placementId, this.loadedAd, params, videoSource, appPackageName)) {
                            cardView = compactCardView;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Written even when cardView is null, so a failed bind clears any view the ad held
            // earlier.
            this.ad.cardView = cardView;
            this.ad.videoSource = videoSource;
            // A bind failure is treated like a material error: try the next ad, or report 125 when
            // none remain. Unlike onError, the ad is not abandoned here.
            if (cardView == null) {
                String tag2 = BrandVideoCardAd.TAG;
                if (this.remainingAds.isEmpty()) {
                    this.ad.onLoadError(125);
                    return;
                }
                this.ad.loadNextMaterial(this.remainingAds);
                return;
            }
            // mAdPicksLoadedAd is set before onLoadSuccess so the success event carries this ad.
            // onLoadSuccess then moves the state on from MATERIAL_LOADED to READY.
            this.ad.loadState = BrandVideoCardAd.LoadState.MATERIAL_LOADED;
            this.ad.mAdPicksLoadedAd = this.loadedAd;
            this.ad.onLoadSuccess(cardView, this.loadedAd.af_assetType);
        } else if (this.ad.loadMode == BrandVideoCardAd.LoadMode.PRELOAD) {
            // Stops at whichever comes first, no ads left or enough loaded. Example: with
            // preloadCount 1, loading ends after the first success even if 4 ads remain. With
            // preloadCount 3 and 2 candidates, it ends when the list empties, with loadedCount 2.
            if (this.remainingAds.isEmpty() || this.ad.loadedCount >= this.ad.preloadCount) {
                this.ad.onPreloadSuccess();
                return;
            }
            this.ad.loadNextMaterial(this.remainingAds);
        }
    }

    @Override
    public final void onError(InternalAdError error) {
        // The failed ad is reported as abandoned only while the device is online.
        if (NetworkUtils.isOnline(this.ad.context)) {
            String tag = BrandVideoCardAd.TAG;
            this.ad.abandonAd(this.loadedAd);
        }
        // In SINGLE mode, a failure with ads left falls through to load the next one; with none
        // left, the state becomes ERROR.
        if (this.ad.loadMode == BrandVideoCardAd.LoadMode.SINGLE) {
            if (this.remainingAds.isEmpty()) {
                String tag2 = BrandVideoCardAd.TAG;
                this.ad.loadState = BrandVideoCardAd.LoadState.ERROR;
                this.ad.onLoadError(error.errorCode);
                return;
            }
            String tag3 = BrandVideoCardAd.TAG;
        } else if (this.ad.loadMode != BrandVideoCardAd.LoadMode.PRELOAD) {
            return;
        } else {
            // With nothing left, PRELOAD still succeeds if any earlier material loaded; otherwise
            // the error code of this last failure is reported.
            if (this.remainingAds.isEmpty()) {
                if (this.ad.loadedCount > 0) {
                    this.ad.onPreloadSuccess();
                    return;
                }
                this.ad.onLoadError(error.errorCode);
                return;
            }
        }
        // Reached only in SINGLE or PRELOAD mode with ads remaining.
        this.ad.loadNextMaterial(this.remainingAds);
    }
}
