package com.cmcm.orion.picks.api;

import android.content.Context;
import android.view.View;

import com.cmcm.orion.picks.impl.IncentiveVideoPlayActivity;
import com.cmcm.orion.utils.ThreadUtils;

/**
 * 激励视频接口
 */
public class IncentiveVideoAd {
    public Context context;
    public String posId;

    public boolean loading;
    public BrandVideoCardAd brandCard;
    private View adView;

    public boolean muted = false;

    public IncentiveBrandVideoAdListener brandListener;
    public IncentiveVideoPreLoadAdListener preLoadListener;
    public IncentiveUserBehaviorListener behaviorListener;

    /**
     * Load results are posted as IncentiveVideoEventTask codes 2 (loaded) and 1 (failed, with
     * res). The listeners are called from that task, not from here.
     */
    public BrandVideoCardAd.BrandVideoCardAdLoadListener loadListener =
            new BrandVideoCardAd.BrandVideoCardAdLoadListener() {
                @Override
                public void onLoaded(View brandCardView) {
                    // Cleared before posting, so show() called from onAdLoaded already sees
                    // loading as false.
                    loading = false;
                    // Only set on success. show() refuses to launch until this view exists.
                    adView = brandCardView;
                    ThreadUtils.post(new IncentiveVideoEventTask(IncentiveVideoAd.this, 2, 0));
                }

                @Override
                public void onError(final int res) {
                    loading = false;
                    ThreadUtils.post(new IncentiveVideoEventTask(IncentiveVideoAd.this, 1, res));
                }
            };


    /**
     * 激励视频广告
     */
    public IncentiveVideoAd(Context context, String posId) {
        // Fails fast at construction so show() and the listeners never work with a null context or
        // position.
        if (context == null || posId == null) {
            throw new RuntimeException("context or posId can not be null.");
        }
        this.context = context;
        this.posId = posId;
    }

    /**
     * 激励视频 加载广告监听器.
     */
    public interface IncentiveBrandVideoAdListener {
        /**
         * The ad is failed loading from the SDK server.
         * @param res the error code.
         */
        void onAdLoadFailed(int res);

        /**
         * Both ad info and video file are finished loading from the SDK server.
         */
        void onAdLoaded();

        /**
         * The ad view is successfully showed to end users.
         */
        void onAdShow();

        /**
         * The ad view is failed showed to end users.
         * @param msg the error message.
         */
        void onViewShowFail(String msg);

        /**
         * The ad view is completed playing or skiped by end users.
         */
        void onFinished();
    }

    /**
     * 激励视频 预加载监听器
     */
    public interface IncentiveVideoPreLoadAdListener {
        /**
         * The video ad is failed preloading from the SDK server.
         * @param res the error code.
         */
        void onPreLoadFailed(int res);
    }

    /**
     * 用户在激励视频中的行为监听器
     */
    public interface IncentiveUserBehaviorListener {
        /**
         * The ad view is clicked by end users.
         */
        void onVideoClicked();
    }

    /**
     * 广告就绪时启动 IncentiveVideoPlayActivity 播放激励视频.
     */
    public final boolean show() {
        // Shows only after a finished load with a ready card and a delivered view. Otherwise
        // returns false without launching anything.
        boolean ready = !loading && context != null && brandCard != null && brandCard.isAdReady() && adView != null;
        return ready && brandCard != null && IncentiveVideoPlayActivity.launch(context, this, muted);
    }


}
