/*
 * Wraps one incentive video ad. load() builds an IncentiveVideoAd, attaches the brand and
 * behaviour listeners and starts the card loading once, and the ad shows itself as soon as
 * onAdLoaded fires. Load, view-failure and finish events show a toast and are forwarded to the
 * caller's CallBack, while shows, load failures, finishes and clicks are each reported to the
 * "shorts_ad" tracer. preLoadAd() is a separate static path: it builds its own ad only to preload
 * cards and reports back through a preload listener.
 */
package com.cmcm.pullnew.bean;

import android.content.Context;
import android.os.Build;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.api.BrandVideoCardAd;
import com.cmcm.orion.picks.api.IncentiveVideoAd;
import com.cmcm.orion.picks.api.IncentiveVideoAd$1;
import com.cmcm.orion.picks.impl.IncentiveVideoPlayActivity;
import com.cmcm.orion.utils.CommonUtils;
import com.cmcm.util.ToastUtils;

public class LieHuAdBean {

    /**
     * load() and preLoadAd() use the same position id.
     */
    private static String mAdPosid = "YOUR_INCENTIVE_AD_POS_ID";

    private Context context;
    private IncentiveVideoAd incentiveVideoAd;
    /**
     * Set by load() and null until then, so each forwarding callback checks it first.
     */
    private CallBack mCallback;

    private IncentiveVideoAd.IncentiveUserBehaviorListener mIncentiveUserBehaviorListener = new IncentiveVideoAd.IncentiveUserBehaviorListener() {

        @Override public void onVideoClicked() {
            reportshortsAd(4);
        }
    };

    private IncentiveVideoAd.IncentiveBrandVideoAdListener mBrandVideoCardAdListener =
            new IncentiveVideoAd.IncentiveBrandVideoAdListener() {

                @Override public void onAdShow() {
                    reportshortsAd(1);
                }

                @Override public void onFinished() {
                    ToastUtils.show("视频看完");
                    reportshortsAd(3);
                    if (mCallback != null) {
                        mCallback.onFinished();
                    }
                }

                @Override public void onViewShowFail(String s) {
                    ToastUtils.show("view展示失败");
                    if (mCallback != null) {
                        mCallback.onViewShowFail();
                    }
                }

                @Override public void onAdLoadFailed(int i) {
                    ToastUtils.show("加载失败");
                    reportshortsAd(2);
                    if (mCallback != null) {
                        mCallback.onAdLoadFailed();
                    }
                }

                @Override public void onAdLoaded() {
                    ToastUtils.show("加载成功");
                    if (mCallback != null) {
                        mCallback.onAdLoaded();
                    }
                    // The ad is shown straight after it loads, so the caller does not need to call
                    // show() itself.
                    incentiveVideoAd.show();
                }
            };

    /**
     * Only usable after load(), because incentiveVideoAd is created there.
     */
    public void show() {
        incentiveVideoAd.show();
    }

    public interface CallBack {
        void onAdLoadFailed();

        void onViewShowFail();

        void onAdLoaded();

        void onFinished();

    }

    public LieHuAdBean(Context context) {
        this.context = context;
    }

    public void load(CallBack callback) {

        mCallback = callback;
        incentiveVideoAd = new IncentiveVideoAd(context, mAdPosid);
        // The brand listener is assigned to the ad and passed to IncentiveVideoPlayActivity in the
        // same expression, so both refer to this bean's listener.
        IncentiveVideoPlayActivity.setAdListener(
                incentiveVideoAd.brandListener = mBrandVideoCardAdListener);
        incentiveVideoAd.behaviorListener = mIncentiveUserBehaviorListener;

        IncentiveVideoAd ad = incentiveVideoAd;
        // load only once per ad; the card's buttons are hidden for the incentive video
        if (!ad.loadStarted) {
            ad.loadStarted = true;
            ad.brandVideoCardAd = new BrandVideoCardAd(ad.context, ad.posId, null);
            ad.brandVideoCardAd.timeout = 3000;
            ad.brandVideoCardAd.viewConfig.skipButton.visible = false;
            ad.brandVideoCardAd.viewConfig.learnMoreButton.visible = false;
            ad.brandVideoCardAd.viewConfig.replayButton.visible = false;
            ad.brandVideoCardAd.viewConfig.muteButton.visible = false;
            ad.brandVideoCardAd.loadAd(ad.loadListener);
        }
        // muted is set only after loadAd has already been called on the card.
        incentiveVideoAd.muted = true;
    }

    public static void preLoadAd(Context context, int number,
                                 IncentiveVideoAd.IncentiveVideoPreLoadAdListener preLoadListener) {
        IncentiveVideoAd ad = new IncentiveVideoAd(context, mAdPosid);

        ad.preLoadListener = preLoadListener;
        ad.brandVideoCardAd = new BrandVideoCardAd(ad.context, ad.posId, null);
        BrandVideoCardAd card = ad.brandVideoCardAd;
        // A negative number keeps the card's default preloadCount, while zero or more overrides
        // it.
        if (number >= 0) {
            card.preloadCount = number;
        }
        card.timeout = 3000;
        IncentiveVideoAd$1 listener = new IncentiveVideoAd$1(ad);
        int errorCode;
        // Example: with no network, errorCode is 115; with a network but an SDK below 14, it is
        // 130. Either value is passed to card.notifyError. On SDK 14 or later, the card switches
        // to preload mode, records its start time, reports BS_PRELOAD and starts loading only if
        // canLoad() allows, then returns without an error code.
        if (!CommonUtils.isNetworkAvailable(card.context)) {
            errorCode = 115;
        } else {
            if (Build.VERSION.SDK_INT >= 14) {
                card.loadMode = BrandVideoCardAd.LoadMode.PRELOAD;
                card.preloadListener = listener;
                card.loadStartTime = System.currentTimeMillis();
                card.reportEvent(Const.Event.BS_PRELOAD, 0, 0L);
                if (card.canLoad()) {
                    card.startLoad();
                }
                return;
            }
            errorCode = 130;
        }
        card.notifyError(errorCode);
    }

    /**
     * 广告行为报告  1曝光  2失败 3激励 4点击
     */
    private void reportshortsAd(int i) {
        // Each report carries the action code and an empty "ad" field.
        new BaseTracerImpl("shorts_ad").putInt("action", i).putString("ad", "").report();
    }

}
