/*
 * Wraps the Unity Ads SDK as a lazily created singleton. Readiness checks and showing go straight
 * to static UnityAds calls. SDK events pass through one IUnityAdsListener that forwards them to a
 * single weakly held UnityAdInterface. setListener must be called before any event arrives,
 * because that is where the forwarding listener is registered with the SDK. The class also sends
 * tracking events for ad details and playback errors.
 */
package com.cmcm.user.ad.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;

public class UnityAdPresenter extends IAdPresenter {

    private String appSalt = null;

    private String secondaryToken = null;

    private String tertiaryToken = null;

    private WeakReference<UnityAdInterface> listenerRef = null;

    /**
     * Reads the application salt from the app's manifest meta-data; if the package lookup fails,
     * appSalt stays null.
     */
    private UnityAdPresenter() {
        ApplicationInfo appInfo;
        try {
            appInfo = BloodEyeApplication.getInstance().getPackageManager().getApplicationInfo(BloodEyeApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        appSalt = appInfo.metaData.getString("com.cm.show.ApplicationSalt");
    }

    public static UnityAdPresenter getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The context must be an Activity, since it is cast for UnityAds.show. Nothing happens when no
     * ad is ready.
     */
    public static void showAd(Context context) {
        if (isAdReady()) {
            UnityAds.show((Activity) context);
        }
    }

    public static boolean isAdReady() {
        new StringBuilder(" UnityAdPresenter: isReady : ").append(UnityAds.isReady())
                .append(" , isInitialized : ").append(UnityAds.isInitialized());

        // Both SDK flags must be true; the StringBuilder above is built and then discarded.
        boolean isReady = UnityAds.isReady() && UnityAds.isInitialized();
        return isReady;
    }

    /**
     * Replaces any earlier listener and registers the forwarding listener with the SDK again. The
     * weak reference does not keep the listener alive, and forwarding stops silently once it is
     * collected.
     */
    public final void setListener(UnityAdInterface uai) {
        listenerRef = new WeakReference<>(uai);
        UnityAds.setListener(adsListener);
    }

    /**
     * 方法描述: kinfoc Counts. 视频广告详情页数据
     */
    public static void trackVideoDetail(String vid, int show) {
        new BaseTracerImpl("shorts_unity_detail").set("source", 1)
                .set("vid", vid).set("buttonshow", show)
                .set("userid2", AccountManager.getInstance().getUid()).report();
    }

    /**
     * 方法描述: kinfoc Counts. 视频广告性能数据
     */
    public static void trackPlayError(int errorCode, String errorMessage) {
        new BaseTracerImpl("shorts_unity_play_detail").set("aderror1", errorCode)
                .set("aderror2", errorMessage).report();
    }

    static final class InstanceHolder {
        private static final UnityAdPresenter instance = new UnityAdPresenter();
    }

    public interface UnityAdInterface {

        void onAdError(UnityAds.UnityAdsError error);

        void onAdFinished(boolean completed);

        void onAdReady();

        void onAdStarted();
    }

    /**
     * Every callback checks both the reference and its target, so events arriving before
     * setListener, or after the listener is collected, are dropped.
     */
    private IUnityAdsListener adsListener = new IUnityAdsListener() {

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            new StringBuilder("UnityAdPresenter: unityAdsError : ").append(error.name()).append(message);
            if (listenerRef != null) {
                UnityAdInterface uai = listenerRef.get();
                if (uai != null) {
                    uai.onAdError(error);
                }
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            if (listenerRef != null) {
                UnityAdInterface uai = listenerRef.get();
                if (uai != null) {
                    uai.onAdStarted();
                }
            }
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            // Ready events are tracked before forwarding, even when no listener is set.
            new BaseTracerImpl("shorts_unity_initiation_Android").set("unity_init_count", 2).report();

            if (listenerRef != null) {
                UnityAdInterface uai = listenerRef.get();
                if (uai != null) {
                    uai.onAdReady();
                }
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            new StringBuilder("UnityAdPresenter: onUnityAdsFinish : ").append(finishState.name());

            if (listenerRef != null) {
                UnityAdInterface uai = listenerRef.get();
                if (uai != null) {
                    // Only COMPLETED maps to true; any other finish state is passed on as false.
                    uai.onAdFinished(UnityAds.FinishState.COMPLETED == finishState);
                }
            }
        }

    };
}
