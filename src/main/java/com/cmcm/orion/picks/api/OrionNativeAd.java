/*
 * Handles clicks on a native ad view. An optional delegate may stop the click first. The click is
 * then either only reported, or passed to ClickHandler, whose completion posts an
 * OrionImpressionRunnable for fallbackIndex. The index fields and the impression listener are
 * package-private so that runnable can read them.
 */
package com.cmcm.orion.picks.api;

import android.view.View;

import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.impl.VastCallbacks;
import com.cmcm.orion.picks.internal.AdReporter;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.ThreadUtils;

import java.util.HashMap;

/**
 * 原生广告，处理广告视图的点击。
 */
public class OrionNativeAd implements View.OnClickListener {
    private OrionClickDelegateListener clickDelegate;
    protected String posId;
    protected AdInfo loadedAd;
    OrionImpressionListener impressionListener;

    private HashMap<String, String> extras;
    private boolean directClickEnabled;
    int adIndex;
    int fallbackIndex;

    @Override
    public void onClick(View view) {
        // With no delegate the default handling runs; with one, interceptClick() returning false
        // ends the click here.
        boolean intercept = this.clickDelegate == null || this.clickDelegate.interceptClick();
        if (!intercept) {
            return;
        }

        // Direct mode only reports a "click" event with loadedAd's report extras, so loadedAd must
        // be set before any click arrives.
        if (directClickEnabled) {
            AdReporter.report("click", this.loadedAd, this.loadedAd.reportExtra, null, null);
        } else {
            // ClickHandler gets the context from OrionSdk, the position id, the loaded ad, an
            // empty string and the extras map.
            com.cmcm.orion.picks.click.ClickHandler.handleClick(OrionSdk.getContext(), this.posId, this.loadedAd, "", extras, new VastCallbacks.VastListener() {
                @Override
                public void onClickHandled() {
                    // fallbackIndex is read when the click completes, not when it starts.
                    ThreadUtils.post(new OrionImpressionRunnable(OrionNativeAd.this, fallbackIndex));
                }
            });
        }
    }

    /**
     * 展示监听器
     */
    public interface OrionImpressionListener {
    }

    public interface OrionNativeListener {
    }

    public interface ImpressionListener {
    }

    /**
     * clicks 委派监听器
     */
    public interface OrionClickDelegateListener {
        /**
         * will be called before handling a click action.
         * @return true to continue with default click handling, false to skip it.
         */
        boolean interceptClick();
    }
}
