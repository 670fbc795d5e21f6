/*
 * Loads one brand video card ad, or preloads several, for a placement and reports each stage as
 * analytics events. loadAd checks network, SDK level and parameters, then fetchAdList requests an
 * ad list. The request callback filters that list and hands it to loadNextMaterial, which takes
 * ads from the head one at a time and loads their material through a BrandVideoCardAd$4 callback;
 * that callback either finishes or moves on to the next ad. Success and failure end in
 * onLoadSuccess, onPreloadSuccess or onLoadError, which post listener calls to the main thread.
 * loadState only moves forward from IDLE, and loadMode decides which listener and events are used.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.cmcm.orion.adsdk.AdStatus;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.impl.VastCallbacks;
import com.cmcm.orion.picks.impl.VastCallbacks$1;
import com.cmcm.orion.picks.impl.BrandCardView;
import com.cmcm.orion.picks.impl.CardViewOptions;
import com.cmcm.orion.picks.impl.AdErrorReporter;
import com.cmcm.orion.picks.impl.VideoSource;
import com.cmcm.orion.picks.impl.setup.SdkInitializer;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.AdListRequest;
import com.cmcm.orion.picks.internal.loader.AdConfigStore;
import com.cmcm.orion.picks.internal.loader.LoadedAd;
import com.cmcm.orion.utils.AsyncRunner;
import com.cmcm.orion.utils.ConfigUtils;
import com.cmcm.orion.utils.NetworkUtils;
import com.cmcm.orion.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandVideoCardAd {
    static final String TAG = "BrandVideoCardAd";
    /**
     * Start of the current loadAd call; SINGLE-mode success and failure durations are measured
     * from it.
     */
    long loadStartTime;
    /**
     * Start of the ad-list request, used for the LOAD_PICKS_AD_SUCCESS and LOAD_PICKS_AD_FAIL
     * durations.
     */
    private long fetchStartTime;
    public BrandVideoCardAdPreloadListener preloadListener;
    public BrandCardView cardView;
    public VideoSource videoSource;
    /**
     * Base for PRELOAD-mode durations. Nothing in this class assigns it, so those durations are
     * measured from whatever value it holds.
     */
    public long preloadStartTime;
    BrandVideoCardAdLoadListener loadListener;
    /**
     * The ad whose material loaded in SINGLE mode. isAdReady reads it, and every reported event
     * carries it.
     */
    LoadedAd mAdPicksLoadedAd;
    /**
     * When non-empty, fetched ads are further filtered to those whose app list allows this
     * package.
     */
    String appPackageName;
    /**
     * Number of successful material loads, counted in both modes. PRELOAD mode stops at
     * preloadCount and reports this value.
     */
    int loadedCount = 0;
    public int preloadCount = 1;
    private int maxPreloadCount = 5;
    public boolean autoPlay = true;
    public boolean muted = false;
    public boolean showCountdown = true;
    /**
     * Set by the card listener on impression; once true, isAdReady returns false.
     */
    boolean hasShown = false;
    public boolean autoReplay = false;
    private boolean compactCardDisabled = false;
    private boolean fullCardDisabled = false;
    /**
     * Copied, together with adCount, into each ad-list request.
     */
    public int startIndex = 0;
    public CardViewOptions cardOptions = new CardViewOptions();
    private int adCount = 20;
    public float aspectRatio = 0.0F;
    /**
     * Chooses the listener and event names used by onLoadError and the stop rules in the material
     * callbacks; loadAd forces SINGLE.
     */
    public int loadMode = LoadMode.SINGLE;
    public LoadState loadState = LoadState.IDLE;
    public Context context;
    String placementId;
    public BrandVideoCardAdListener listener;

    public interface BrandVideoCardAdLoadListener extends ErrorCallback {
        void onLoaded(View view);
    }

    public interface BrandVideoCardAdPreloadListener extends ErrorCallback {
        void onPreloaded(int count);
    }

    public interface BrandVideoCardAdListener {
        void onFinished();

        void onImpression();

        void onLearnMore(String url);

        void onReplay();

        void onSkip();
    }

    public interface ErrorCallback {
        void onError(int errorCode);
    }


    /**
     * Prepares the placement's config store entry at once. If the SDK is not initialized yet,
     * initialization is handed to AsyncRunner.runOnWorker rather than run here.
     */
    public BrandVideoCardAd(Context context, String placementId, BrandVideoCardAdListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
        AdConfigStore.prepare(placementId);
        if (!SdkInitializer.initialized) {
            AsyncRunner.runOnWorker(new Runnable() {
                @Override
                public final void run() {
                    SdkInitializer.init(BrandVideoCardAd.this.context);
                }
            });
        }
    }

    /**
     * Starts a single load. Each failing check ends in onLoadError with its own code; only after
     * the BS_LOAD event and a passing checkParams does fetchAdList run. The outcome arrives later
     * through loadListener on the main thread.
     */
    public final void loadAd(BrandVideoCardAdLoadListener loadListener) {
        // loadMode is set before any error, so onLoadError routes to loadListener and
        // the BS_LOAD_FAIL event.
        this.loadMode = LoadMode.SINGLE;
        this.loadListener = loadListener;
        this.loadStartTime = System.currentTimeMillis();
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            // Reported when there is no network.
            onLoadError(115);
        } else if (Build.VERSION.SDK_INT < 14) {
            onLoadError(130);
        } else {
            reportEvent(Const.Event.BS_LOAD, 0, 0);
            if (checkParams()) {
                fetchAdList();
            }
        }
    }

    /**
     * Ready means a material-loaded ad that is still valid, not yet shown, with network available.
     * Validity is either the flag parsed from af_adExpireTime or an age check. Example: with a
     * cache time of 3600000 ms, an ad hit 1000000 ms ago is valid, while one hit 4000000 ms ago is
     * not.
     */
    public final boolean isAdReady() {
        boolean isValid;
        if (this.mAdPicksLoadedAd != null) {
            LoadedAd loadedAd = this.mAdPicksLoadedAd;
            if (ConfigUtils.getBoolean(loadedAd.af_adExpireTime, false)) {
                isValid = true;
            } else {
                long cacheTime = AdConfigStore.getCacheTime(loadedAd.posId);
                long currentTimeMillis = System.currentTimeMillis();
                isValid = currentTimeMillis - loadedAd.af_dataHitCacheTime < cacheTime;
            }
            if (isValid && !this.hasShown && NetworkUtils.isNetworkAvailable(this.context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null until a card view has been bound.
     */
    public final AdErrorReporter getVastAgent() {
        if (this.cardView != null) {
            return this.cardView.getVastAgent();
        }
        return null;
    }

    public final void pauseVideo() {
        if (this.cardView != null) {
            this.cardView.pauseVideo();
        }
    }

    public final void resumeVideo() {
        if (this.cardView != null) {
            this.cardView.resumeVideo();
        }
    }

    /**
     * Reports 138 when the placement id is empty or the context is missing; callers must stop on
     * false.
     */
    public final boolean checkParams() {
        if (TextUtils.isEmpty(this.placementId) || this.context == null) {
            onLoadError(138);
            return false;
        }
        return true;
    }

    /**
     * Runs only from IDLE, because LoadState.isAfter treats every later state as busy. Nothing
     * here returns loadState to IDLE, so a second load on the same object fails with 120 unless
     * loadState is set back.
     */
    public final void fetchAdList() {
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            onLoadError(115);
        } else if (LoadState.isAfter(this.loadState, LoadState.IDLE)) {
            onLoadError(120);
        } else {
            this.loadState = LoadState.LOADING_AD;
            this.fetchStartTime = System.currentTimeMillis();
            reportEvent(Const.Event.LOAD_PICKS_AD_START, 0, 0);
            AdListRequest request = new AdListRequest(this.placementId);
            request.startIndex = this.startIndex;
            request.adCount = this.adCount;
            if (this.loadMode == LoadMode.PRELOAD) {
                request.preload = true;
            }
            // A non-empty list that survives filtering goes to loadNextMaterial; every other
            // outcome ends in onLoadError.
            request.listener = new VastCallbacks.VastListener() {
                @Override
                public final void onAdLoaded(AdEventTracker result) {
                    String tag = BrandVideoCardAd.TAG;
                    BrandVideoCardAd.this.loadState = LoadState.AD_LOADED;
                    // Copied into a new list, because the filters and loadNextMaterial remove
                    // entries and result.ads is left untouched.
                    ArrayList adList = new ArrayList(result.ads);
                    // An empty response leaves the state at AD_LOADED and reports no
                    // LOAD_PICKS_AD_FAIL, only the load error 125.
                    if (adList.isEmpty()) {
                        BrandVideoCardAd.this.onLoadError(125);
                        return;
                    }
                    BrandVideoCardAd.this.reportEvent(Const.Event.LOAD_PICKS_AD_SUCCESS, 0, System.currentTimeMillis() - BrandVideoCardAd.this.fetchStartTime);
                    String tag2 = BrandVideoCardAd.TAG;
                    new StringBuilder("onAdLoaded: loaded ad count = ").append(adList.size());
                    ArrayList validAds = BrandVideoCardAd.this.filterInvalidAds(adList);
                    if (BrandVideoCardAd.this.appPackageName != null && !BrandVideoCardAd.this.appPackageName.isEmpty()) {
                        validAds = BrandVideoCardAd.this.filterByAppPackage(validAds);
                    }
                    // Ads left after filtering go to material loading one at a time. If filtering
                    // leaves nothing, the event gets 146 and the listener gets 121.
                    if (!validAds.isEmpty()) {
                        BrandVideoCardAd.this.loadNextMaterial(validAds);
                        return;
                    }
                    BrandVideoCardAd.this.reportEvent(Const.Event.LOAD_PICKS_AD_FAIL, 146, System.currentTimeMillis() - BrandVideoCardAd.this.fetchStartTime);
                    String tag3 = BrandVideoCardAd.TAG;
                    BrandVideoCardAd.this.onLoadError(121);
                }

                @Override
                public final void onFailed(AdEventTracker result) {
                    String tag = BrandVideoCardAd.TAG;
                    new StringBuilder("onFailed: loadAdList error = ").append(result.errorCode);
                    // ERROR is set before the callback, so any later fetchAdList call on this
                    // object is rejected with 120.
                    BrandVideoCardAd.this.loadState = LoadState.ERROR;
                    BrandVideoCardAd.this.reportEvent(Const.Event.LOAD_PICKS_AD_FAIL, result.errorCode, System.currentTimeMillis() - BrandVideoCardAd.this.fetchStartTime);
                    BrandVideoCardAd.this.onLoadError(result.errorCode);
                }
            };
            request.load();
        }
    }

    /**
     * Reports the ad with ABANDON status through AsyncRunner.runAsync instead of on the caller's
     * thread.
     */
    void abandonAd(final LoadedAd loadedAd) {
        AsyncRunner.runAsync(new Runnable() {
            @Override
            public final void run() {
                AdEventTracker.report(loadedAd.posId, loadedAd, AdStatus.ABANDON);
            }
        });
    }

    // True when the ad targets no app, or its "app" list contains the given package name.
    private static boolean isAppAllowed(String extra, String packageName) {
        String defaultValue = "";
        if (TextUtils.isEmpty(packageName) || isAppListValid(extra)) {
            return true;
        }
        try {
            // The app value is read as text and then parsed as a JSON array; a malformed value
            // lands in the catch and rejects the ad.
            String appList = new JSONObject(extra).optString("app", defaultValue);
            JSONArray apps = new JSONArray(appList);
            int index = 0;
            while (true) {
                if (index >= apps.length()) {
                    return false;
                }
                new StringBuilder("check app pkgName:").append(packageName).append(",app str:").append(apps.get(index));
                // Matching is exact, using equals. Example: with an app list of com.a and com.b,
                // package com.b returns true and com.c returns false.
                if (packageName.equals(apps.get(index))) {
                    return true;
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // True when the "app" list is missing or holds only empty entries.
    private static boolean isAppListValid(String extra) {
        String defaultValue = "";
        // A non-string entry fails the cast and, like malformed JSON, returns false, so
        // isAppAllowed goes on to parse the list itself.
        if (TextUtils.isEmpty(extra)) {
            return true;
        }
        try {
            String appList = new JSONObject(extra).optString("app", defaultValue);
            if (!TextUtils.isEmpty(appList)) {
                JSONArray apps = new JSONArray(appList);
                if (apps.length() > 0) {
                    for (int index = 0; index < apps.length(); index++) {
                        if (!TextUtils.isEmpty((String) apps.get(index))) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Picks the listener and fail event by loadMode and reports the duration since the matching
     * start time; in any other mode nothing is reported or called. The callback is captured now
     * and posted to the main thread, so calling release after this does not stop it.
     */
    public final void onLoadError(final int errorCode) {
        ErrorCallback errorCallback = null;
        if (this.loadMode == LoadMode.SINGLE) {
            errorCallback = this.loadListener;
            reportEvent(Const.Event.BS_LOAD_FAIL, errorCode, System.currentTimeMillis() - this.loadStartTime);
        } else if (this.loadMode == LoadMode.PRELOAD) {
            errorCallback = this.preloadListener;
            reportEvent(Const.Event.BS_PRELOAD_FAIL, errorCode, System.currentTimeMillis() - this.preloadStartTime);
        }
        if (errorCallback != null) {
            final ErrorCallback callback = errorCallback;
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (callback != null) {
                        callback.onError(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Sends the event both to the picks tracker, with the current material-loaded ad, and to
     * OrionSdk under type brand, with empty video fields; reportEventWithVideo fills those fields
     * instead.
     */
    public final void reportEvent(Const.Event event, int code, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("video_length", "");
        params.put("video_url", "");
        VastCallbacks$1.reportEvent(event, this.mAdPicksLoadedAd, this.placementId, code, duration, params);
        OrionSdk.report(this.placementId, "brand", duration, String.valueOf(code), params);
    }

    public final void reportEventWithVideo(Const.Event event, int code, long duration, long videoLength, String videoUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("video_length", String.valueOf(videoLength));
        params.put("video_url", videoUrl);
        VastCallbacks$1.reportEvent(event, this.mAdPicksLoadedAd, this.placementId, code, duration, params);
        OrionSdk.report(this.placementId, "brand", duration, String.valueOf(code), params);
    }

    /**
     * Drops the listeners and the card view reference. Tasks already posted by onLoadSuccess or
     * onPreloadSuccess read their listener when they run, so after this they do nothing.
     */
    public final void release() {
        this.listener = null;
        this.loadListener = null;
        this.preloadListener = null;
        if (this.cardView != null) {
            this.cardView = null;
        }
    }

    // Removes ads with an unsupported show type, a disabled card type or no file url.
    ArrayList filterInvalidAds(ArrayList adList) {
        // Modifies and returns the same list. Null entries are dropped silently, while other
        // rejected ads are also reported as abandoned. Example: a 50012 ad with a url, a 50013 ad
        // with an empty url and a null entry leave only the first.
        Iterator iterator = adList.iterator();
        while (iterator.hasNext()) {
            LoadedAd loadedAd = (LoadedAd) iterator.next();
            boolean valid = true;
            if (loadedAd != null) {
                switch (loadedAd.af_assetType) {
                    case 50012:
                        if (TextUtils.isEmpty(loadedAd.af_fileUrl) || this.fullCardDisabled) {
                            valid = false;
                        }
                        break;
                    case 50013:
                        if (TextUtils.isEmpty(loadedAd.af_fileUrl) || this.compactCardDisabled) {
                            valid = false;
                        }
                        break;
                    default:
                        new StringBuilder("checkAdIsValid: invalid app show type = ").append(loadedAd.af_assetType);
                        valid = false;
                        break;
                }
            } else {
                valid = false;
            }
            if (!valid) {
                if (loadedAd != null) {
                    new StringBuilder("filterAdList: filter invalid ad, title = ").append(loadedAd.af_assetTitle);
                    abandonAd(loadedAd);
                }
                iterator.remove();
            }
        }
        return adList;
    }

    // Keeps only ads allowed for the configured app package.
    ArrayList filterByAppPackage(ArrayList adList) {
        // Also modifies the list in place, but ads removed here are not reported as abandoned,
        // unlike in filterInvalidAds.
        Iterator iterator = adList.iterator();
        while (iterator.hasNext()) {
            LoadedAd loadedAd = (LoadedAd) iterator.next();
            new StringBuilder("app locker get ad:").append(loadedAd.af_launchedPage);
            if (!isAppAllowed(loadedAd.af_adExpireTime, this.appPackageName)) {
                iterator.remove();
            }
        }
        return adList;
    }

    /**
     * Takes the head of the list, so each retry through BrandVideoCardAd$4 works on the same
     * shrinking list. Example: 3 valid ads allow at most 3 material attempts before 125. The state
     * becomes LOADING_MATERIAL even when the list is empty.
     */
    void loadNextMaterial(List adList) {
        this.loadState = LoadState.LOADING_MATERIAL;
        if (adList != null && !adList.isEmpty()) {
            LoadedAd loadedAd = (LoadedAd) adList.remove(0);
            VastCallbacks.loadMaterial(this, this.context, loadedAd, new BrandVideoCardAd$4(this, adList, loadedAd));
            return;
        }
        onLoadError(125);
    }

    BrandVideoCardAdListener createCardListener() {
        return new BrandVideoCardAd$5(this);
    }

    /**
     * Moves to READY and reports the load duration. The view is posted to the main thread only if
     * a load listener is set at this moment.
     */
    void onLoadSuccess(View view, int adType) {
        this.loadState = LoadState.READY;
        reportEvent(Const.Event.BS_LOAD_SUCCESS, 0, System.currentTimeMillis() - this.loadStartTime);
        if (this.loadListener != null) {
            ThreadUtils.runOnMainThread(new BrandVideoCardAd$6(this, view, adType));
        }
    }

    /**
     * The PRELOAD counterpart of onLoadSuccess: it is timed from preloadStartTime and reports
     * loadedCount through BrandVideoCardAd$7.
     */
    void onPreloadSuccess() {
        this.loadState = LoadState.READY;
        reportEvent(Const.Event.BS_PRELOAD_SUCCESS, 0, System.currentTimeMillis() - this.preloadStartTime);
        if (this.preloadListener != null) {
            ThreadUtils.runOnMainThread(new BrandVideoCardAd$7(this));
        }
    }

    /**
     * States in load order; mValue holds the order that isAfter compares.
     */
    public enum LoadState {
        IDLE(0),
        LOADING_AD(1),
        AD_LOADED(2),
        LOADING_MATERIAL(3),
        MATERIAL_LOADED(4),
        READY(5),
        ERROR(6);

        private int mValue;

        private LoadState(int value) {
            this.mValue = value;
        }

        /**
         * True when loadState is strictly later than other, or when other is null. Example:
         * isAfter(READY, IDLE) compares 5 > 0 and is true, while isAfter(IDLE, IDLE) is false. A
         * null loadState with a non-null other throws a NullPointerException.
         */
        public static boolean isAfter(LoadState loadState, LoadState other) {
            return other == null || loadState.mValue > other.mValue;
        }
    }

    /**
     * Int constants for loadMode. getModes returns a clone, so callers cannot change MODES.
     */
    public static final class LoadMode {
        public static final int PRELOAD = 2;
        public static final int SINGLE = 1;
        private static final int[] MODES = {SINGLE, PRELOAD};

        protected LoadMode() {
        }

        public static int[] getModes() {
            return (int[]) MODES.clone();
        }
    }
}
