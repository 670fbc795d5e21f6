/*
 * Wraps the Vungle publisher SDK in a process-wide singleton so the rest of the ad code can ask
 * whether one fixed placement can play, start it, and hear its lifecycle events. An ad counts as
 * ready only when the SDK is initialized and reports the placement playable. setAdInterface
 * installs this class's single event listener on the SDK and keeps the caller's callback through a
 * weak reference. The listener forwards events only while that callback is still reachable, so
 * events that arrive before setAdInterface, or after the callback is collected, are dropped.
 */
package com.cmcm.user.ad.presenter;

import android.support.annotation.NonNull;

import com.cm.kinfoc.BaseTracerImpl;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

import java.lang.ref.WeakReference;

public class VungleAdPresenter extends IAdPresenter{
    /**
     * Placement id used by both playAd and isAdPlayable, so readiness and playback always refer to
     * the same placement.
     */
    final String placementId = "TASKPAG50473";

    private final String[] placementIds = new String[]{"TASKPAG50473"};

    public VunglePub vunglePub;

    private WeakReference<IAdPresenter.AdInterface> adInterfaceRef;

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, which
     * makes creation lazy and thread-safe by class initialization rules.
     */
    static final class InstanceHolder {
        public static VungleAdPresenter instance = new VungleAdPresenter();
    }

    public static VungleAdPresenter getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Each instance takes the SDK's shared VunglePub object from VunglePub.getInstance.
     */
    public VungleAdPresenter(){
        if (vunglePub == null) {
            vunglePub = VunglePub.getInstance();
        }

    }

    /**
     * Plays only when isAdReady is true, so a call made while the ad is still loading does
     * nothing. A NullPointerException from the SDK is printed rather than rethrown.
     */
    public final void showAd() {
        if (isAdReady()) {
            try {
                vunglePub.playAd(placementId, null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean isAdReady() {
        // Both values stay false when vunglePub is null or the SDK is not initialized, so the
        // result is false in either case.
        Boolean isReady = false;
        Boolean isInitialized = false;
        if (vunglePub != null) {
            isInitialized = vunglePub.isInitialized();
            if (isInitialized) {
                isReady = vunglePub.isAdPlayable(placementId);
            }
        }

        new StringBuilder("vungleAdPresenter: isReady : ").append(isReady).append(" , isInitialized : ").append(isInitialized);

        return isReady;
    }

    public final void setAdInterface(IAdPresenter.AdInterface adInterface) {
        // Replaces the listeners registered on the SDK with this class's own listener. Calling
        // this again keeps one listener and only swaps the weakly held callback.
        vunglePub.clearAndSetEventListeners(eventListener);
        adInterfaceRef = new WeakReference<>(adInterface);
    }

    /**
     * Maps SDK events onto the callback: ad end goes to onAdDismissed with whether the view was
     * complete, start to onAdMuted, failure to play to onAdResumed, and availability to
     * onAdClosed.
     */
    private final VungleAdEventListener eventListener = new VungleAdEventListener() {
        @Override
        public final void onAdEnd(@NonNull String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            // wasSuccessfulView is true if the user watched the ad in its entirety
            if (adInterfaceRef != null && adInterfaceRef.get() != null) {
                adInterfaceRef.get().onAdDismissed(wasSuccessfulView);
            }
        }

        @Override
        public final void onAdStart(@NonNull final String placementId) {
            if (adInterfaceRef != null && adInterfaceRef.get() != null) {
                adInterfaceRef.get().onAdMuted();
            }
        }

        @Override
        public final void onUnableToPlayAd(@NonNull final String placementReferenceId, final String reason) {
            if (adInterfaceRef != null && adInterfaceRef.get() != null) {
                adInterfaceRef.get().onAdResumed();
            }

        }

        @Override
        public final void onAdAvailabilityUpdate(@NonNull final String placementId, final boolean isAdAvailable) {
            // isAdAvailable is true if an ad is available to be played
            if (isAdAvailable) {
                // Availability changes go to the tracer with init_count 2 when an ad became
                // available and 3 when it did not.
                new BaseTracerImpl("shorts_Vungle_initiation_Android").set("init_count", 2).report();

                if (adInterfaceRef != null && adInterfaceRef.get() != null) {
                    adInterfaceRef.get().onAdClosed();
                }
            } else {
                new BaseTracerImpl("shorts_Vungle_initiation_Android").set("init_count", 3).report();
            }
        }
    };
}
