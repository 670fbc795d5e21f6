// Stand-in for the Unity Ads SDK (com.unity3d.ads, not served by any registry): never initialized and never
// ready, so no ad is shown.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum FinishState {
        COMPLETED
    }

    public enum UnityAdsError {
    }

    public static void setListener(IUnityAdsListener listener) {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static boolean isReady() {
        return false;
    }

    public static void show(Activity activity) {
    }

    public static void show(Activity activity, String placementId) {
    }
}
