// Stand-in for the Vungle ads SDK (com.vungle.publisher, not served by any registry): never initialized, no ad
// is ever playable, so playAd shows nothing.
package com.vungle.publisher;

public class VunglePub {
    private static final VunglePub INSTANCE = new VunglePub();
    private VungleAdEventListener[] listeners = new VungleAdEventListener[0];

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return false;
    }

    public boolean isAdPlayable(String placementId) {
        return false;
    }

    public void playAd(String placementId, AdConfig config) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners = eventListeners == null ? new VungleAdEventListener[0] : eventListeners;
    }
}
