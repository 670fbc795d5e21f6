/*
 * Runs the rewarded-ad flow as a singleton. start records the caller's ADStats listener and
 * context, then loadAd asks the server through AdUtil whether a watch may begin and reports the
 * verdict to that listener. While an ad plays, the Unity and Vungle presenters call back into this
 * class. It mutes the host player during playback and restores volume afterwards. On completion it
 * reports the end to the server, passes the result to the listener and loads again. reset clears
 * the listener, which turns later loadAd calls into no-ops.
 */
package com.cmcm.user.ad.presenter;

import android.content.Context;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.bo.StartAdBO;
import com.cmcm.user.ad.presenter.util.AdDispatcherUtil;
import com.cmcm.user.ad.presenter.util.AdUtil;
import com.cmcm.user.ad.view.dialog.AfterRechargeDialogManager;
import com.cmcm.user.ad.view.dialog.BeforeRechargeDialog;
import com.cmcm.util.CloudConfigDefine;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.unity3d.ads.UnityAds;

public class AdDialogPresenter implements IAdPresenter.AdInterface, UnityAdPresenter.UnityAdInterface {
    protected Context context;
    protected int adType;
    /**
     * Copied from the start response's count when that count is positive; nothing in this class
     * reads it.
     */
    protected int remainingCount;
    private BeforeRechargeDialog beforeRechargeDialog = null;
    private AfterRechargeDialogManager afterRechargeManager = null;
    /**
     * The last start response whose data was a StartAdBO.
     */
    protected StartAdBO startAdInfo = null;
    /**
     * Null until start runs with task ads switched on in cloud config, and null again after reset.
     * loadAd does nothing while it is null.
     */
    protected ADStats adStatsListener = null;

    public static AdDialogPresenter getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class gives lazy, thread-safe creation of the single instance through JVM class
     * initialisation.
     */
    final static class InstanceHolder {
        private static final AdDialogPresenter instance = new AdDialogPresenter();
    }

    public interface ADStats {
        void onStartAdResult(boolean status, StartAdBO adBO);

        void onEndAdResult(boolean status, EndAdBO adBO);

        void onAdReady();
    }

    public interface IsFreeCallBcak {
    }

    /**
     * context and type are stored even when the WebView check fails. The listener is only set, and
     * loading only begins, when that check passes and CloudConfigDefine.isTaskAdShow returns true.
     */
    public final void start(ADStats adStats, int type, final Context context) {
        this.context = context;
        adType = type;
        if (!IAdPresenter.isWebViewReady(false)) {
            return;
        }

        StringBuilder logBuilder = new StringBuilder("type--").append(type)
                .append("--CloundIsOpen--false--UnityAdPresenter.getInstance().isAdReady()--");
        UnityAdPresenter.getInstance();
        logBuilder.append(UnityAdPresenter.isAdReady());

        if (CloudConfigDefine.isTaskAdShow()) {
            // Registers with Unity before setting the listener and loading, so Unity events reach
            // this instance.
            UnityAdPresenter.getInstance().setListener(this);
            new StringBuilder("addialogPresenter此时的哈希值是：").append(this.toString());
            this.adStatsListener = adStats;
            this.loadAd();
        }

    }

    public final void showAfterRecharge(ExclusiveDialogBaseManager.ExclusiveDialogLock exclusiveDialogLock, Context context, EndAdBO adBO) {
        if (context == null) {
            return;
        }

        // The manager is created once and reused. Later calls show the first manager's dialog with
        // its original lock and adBO until dismissAfterRecharge or dismissAllDialogs releases it.
        if (afterRechargeManager == null) {
            afterRechargeManager = new AfterRechargeDialogManager(exclusiveDialogLock, context, adBO);
        }

        afterRechargeManager.showDialog();
    }

    public final void dismissAfterRecharge() {
        if (afterRechargeManager != null) {
            afterRechargeManager.release();
            afterRechargeManager = null;
        }
    }

    public final void dismissAllDialogs() {
        if (afterRechargeManager != null) {
            afterRechargeManager.release();
            afterRechargeManager = null;
        }

        if (beforeRechargeDialog != null) {
            beforeRechargeDialog.dismiss();
            beforeRechargeDialog = null;
        }
    }

    @Override
    public final void onAdReady() {
        // A ready ad, and likewise a closed one, restarts loadAd, so the listener hears a fresh
        // verdict from the server.
        loadAd();
    }

    /**
     * Volume goes to 0 when an ad starts or is muted, and back to 1 on error, finish, dismissal or
     * resume.
     */
    @Override
    public final void onAdError(UnityAds.UnityAdsError error) {
        setVideoVolume(1.0f, 1.0f);
    }

    @Override
    public final void onAdStarted() {
        setVideoVolume(0.0f, 0.0f);
    }

    @Override
    public final void onAdFinished(boolean result) {
        setVideoVolume(1.0f, 1.0f);
        // Unity's finish and the other networks' dismissal share handleAdResult; only a completed
        // view passes true.
        handleAdResult(result);
    }

    @Override
    public final void onAdClosed() {
        loadAd();
    }

    @Override
    public final void onAdMuted() {
        setVideoVolume(0.0f, 0.0f);
    }

    @Override
    public final void onAdDismissed(boolean result) {
        setVideoVolume(1.0f, 1.0f);
        handleAdResult(result);
    }

    @Override
    public final void onAdResumed() {
        setVideoVolume(1.0f, 1.0f);
    }

    /**
     * One server round trip decides the outcome. Vungle and Unity are pointed at this instance
     * first so that playback events come here.
     */
    public final void loadAd() {
        if (adStatsListener == null) {
            return;
        }

        VungleAdPresenter.getInstance().setAdInterface(this);
        UnityAdPresenter.getInstance().setListener(this);

        AdUtil.getInstance().startWatchAd(new AsyncActionCallback() {
            @Override
            public final void onResult(int result, Object data) {
                if (result == 1) {
                    // Result 1 with missing or non-StartAdBO data reports failure with no info.
                    if (data == null || (!(data instanceof StartAdBO))) {
                        if (adStatsListener == null) {
                            return;
                        }
                        adStatsListener.onStartAdResult(false, null);
                    }else {
                        startAdInfo = (StartAdBO) data;
                        // noMoney goes straight to onAdReady, with no onStartAdResult call and
                        // remainingCount unchanged.
                        if (startAdInfo.noMoney) {
                            if (adStatsListener != null) {
                                adStatsListener.onAdReady();
                            }
                            return;
                        }
                        new StringBuilder("AdDialogPresenter  Startcount = ").append(startAdInfo.count)
                                .append(" AdDispatcherUtil = ").append(AdDispatcherUtil.getAvailableAdType());

                        // An empty token with a positive count is reported once as failure, and
                        // the branches below do not run for that response.
                        if (startAdInfo.adToken.length() <= 0 && startAdInfo.count > 0 && adStatsListener != null) {
                            adStatsListener.onStartAdResult(false, null);
                            return;
                        }

                        // An available type of 400 from AdDispatcherUtil blocks success even with
                        // chances left. Count 3 with any other type reports success and sets
                        // remainingCount to 3. Count 0 with time 0 or more reports success. Count
                        // 3 with type 400 stores 3 but reports failure with the info. A negative
                        // count, or count 0 with a negative time, reports failure with the info.
                        if (startAdInfo.count > 0 && AdDispatcherUtil.getAvailableAdType() != 400) {
                            remainingCount = startAdInfo.count;
                            if (adStatsListener == null) {
                                return;
                            }
                            adStatsListener.onStartAdResult(true, startAdInfo);
                        }else {
                            if (startAdInfo.count == 0 && startAdInfo.time >= 0) {
                                if (adStatsListener == null) {
                                    return;
                                }
                                adStatsListener.onStartAdResult(true, startAdInfo);
                            }else {
                                if (startAdInfo.count > 0 && AdDispatcherUtil.getAvailableAdType() == 400) {
                                    remainingCount = startAdInfo.count;
                                }
                                if (adStatsListener != null) {
                                    adStatsListener.onStartAdResult(false, startAdInfo);
                                }
                            }
                        }
                    }
                } else {
                    // Any result code other than 1 reports failure with no info.
                    if (adStatsListener == null) {
                        return;
                    }
                    adStatsListener.onStartAdResult(false, null);
                }
            }
        });
    }

    /**
     * Only a completed view is reported to the server. An incomplete one posts a failure to the
     * listener and does not reload.
     */
    private void handleAdResult(boolean completed) {
        if (completed) {
            AdUtil.getInstance().endWatchAd(new AsyncActionCallback() {
                @Override
                public final void onResult(final int code, final Object result) {
                    Runnable run = null;
                    // Code 1 passes on the parsed EndAdBO, or reports failure when it is null.
                    // Code 2 still reports success, but with no data. Both then call loadAd to
                    // begin the next round. Any other code returns without notifying the listener
                    // or reloading.
                    switch (code) {
                        default:
                            return;
                        case 1:
                            run = new Runnable() {
                                @Override
                                public final void run() {
                                    final EndAdBO adBO = (EndAdBO) result;
                                    if ((adBO != null) && (adStatsListener != null)) {
                                        adStatsListener.onEndAdResult(true, adBO);
                                    } else if (adStatsListener != null) {
                                        adStatsListener.onEndAdResult(false, null);
                                    }
                                    loadAd();
                                }
                            };
                            break;
                        case 2:
                            run = new Runnable() {
                                @Override
                                public final void run() {
                                    if (adStatsListener != null) {
                                        adStatsListener.onEndAdResult(true, null);
                                    }
                                    loadAd();
                                }
                            };
                            break;
                    }

                    // Listener calls and the reload run on the main thread, not on the thread that
                    // delivered the HTTP result.
                    MainThreadHandler.post(run);
                }
            });
        } else {
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (adStatsListener != null) {
                        adStatsListener.onEndAdResult(false, null);
                    }
                }
            });
        }
    }


    /**
     * 设置音量
     */
    private void setVideoVolume(float leftVolume, float rightVolume) {
        // Acts only when the context is the video player activity, using the player holder of its
        // current fragment; it skips when that holder is null.
        if (context != null && context instanceof CMVideoPlayerActivity) {
            KewlPlayerVideoHolder videoHolder = ((CMVideoPlayerActivity) context).mCurrentFragment.playerHolder;
            if (videoHolder != null) {
                videoHolder.setVolume(leftVolume, rightVolume);
            }
        }
    }

    /**
     * Leaves the dialogs, ad-network registrations and startAdInfo in place. Only start sets the
     * listener again.
     */
    public final void reset() {
        context = null;
        adStatsListener = null;
    }
}
