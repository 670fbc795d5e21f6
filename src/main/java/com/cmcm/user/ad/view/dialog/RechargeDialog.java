/*
 * Shows a bottom-anchored coin recharge dialog that lists up to five purchasable commodities, buys
 * them through a Google Play pay manager and reacts to rewarded video ad callbacks. The
 * constructor builds the window, binds the five item views and loads product info, either at once
 * from the recharge manager's cache or later through the handler, which leads to applyProduct and
 * then bindCommodities. Purchase results, coin updates and ad events arrive through the
 * implemented callback interfaces, and the UI changes they cause are posted to the main thread.
 * Dismissing the dialog releases the pay manager and the ad dialog managers before the public
 * dismiss listener is called.
 */
package com.cmcm.user.ad.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.ad.presenter.IAdPresenter;
import com.cmcm.user.ad.presenter.UnityAdPresenter;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.util.AdUtil;
import com.cmcm.user.dialog.CashDialog;
import com.cmcm.user.dialog.GuidePaypalToBrowserDialog;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.FacebookHelper;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;
import com.torrovex.cmvideo.chat.LiveRechargeManager;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.torrovex.cmvideo.chat.view.ChargeContentView;
import com.torrovex.cmvideo.chat.view.ChargeUnityView;
import com.torrovex.money.BasePayMgr;
import com.torrovex.money.GPHelper;
import com.torrovex.money.GPPayMgr;
import com.torrovex.money.util.Commodity;
import com.torrovex.money.util.IabResult;
import com.torrovex.money.util.ProductInfo;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * recharge dialog for user coins
 */
public class RechargeDialog implements View.OnClickListener, IAdPresenter.AdInterface,
        UnityAdPresenter.UnityAdInterface, BasePayMgr.UICallback {
    /**
     * The wrapped Android dialog; show2, dismiss and isShowing all go through it, and its dismiss
     * listener does the cleanup.
     */
    private Dialog dialog = null;

    Activity activity = null;
    private View progressLayout = null;
    private View rechargeContainer = null;
    private ViewGroup contentLayout = null;
    private ViewGroup adContentLayout = null;
    private TextView myCoinsText = null;
    private TextView topUpWayText = null;
    private TextView noticeText = null;
    private TextView rechargeTipText = null;
    private ImageView backButton = null;
    private ImageView feedbackButton = null;
    private ChargeUnityView unityAdView = null;

    /**
     * Holds the five item views in layout order, so index i of this list pairs with commodity i of
     * productInfo; initChargeItems rebuilds it.
     */
    private List<ChargeContentView> chargeItems = new ArrayList<>();

    /**
     * Latest product list, set either from the recharge manager's cache in loadProduct or from a
     * message on the handler.
     */
    private ProductInfo productInfo = null;
    private BasePayMgr payMgr = null;

    private LiveRechargeManager liveRechargeManager = null;
    private Timer timer = null;
    private TimerTask timerTask = null;

    private BeforeRechargeDialogManager beforeRechargeManager = null;
    private AfterRechargeDialogManager afterRechargeManager = null;

    /**
     * Set once a plain success or failure toast has been shown, after which onPurchaseFinished
     * ignores further results; the PayPal guide path does not set it.
     */
    private boolean resultShown = false;
    /**
     * Stays false until applyProduct first runs, and while false onProgressChanged does nothing,
     * so the early call in the constructor changes nothing.
     */
    private boolean productLoaded = false;
    /**
     * Only when true can a failed purchase lead to the PayPal browser guide instead of a failure
     * toast.
     */
    private boolean allowGuideDialog = false;
    private String adSource = "";
    /**
     * Optional outside listener, called last from the dialog's own dismiss listener after
     * resources are released.
     */
    public DialogInterface.OnDismissListener dismissListener = null;
    /**
     * One lock per dialog, handed to both the before-ad and after-ad dialog managers so they share
     * it.
     */
    private ExclusiveDialogBaseManager.ExclusiveDialogLock exclusiveLock;
    private boolean standalone = false;

    /**
     * Uses the given guide flag with a fresh lock and marks the dialog as not standalone.
     */
    public RechargeDialog(Activity activity, String adSource, boolean allowGuideDialog) {
        this(activity, adSource, allowGuideDialog, new ExclusiveDialogBaseManager.ExclusiveDialogLock(), false);
    }

    /**
     * Always allows the PayPal guide dialog and marks the dialog as standalone.
     */
    public RechargeDialog(Activity activity, String adSource) {
        this(activity, adSource, true, new ExclusiveDialogBaseManager.ExclusiveDialogLock(), true);
    }

    /**
     * Builds the window, binds views, loads products and only then creates the pay manager. When
     * products are cached, bindCommodities attaches listeners while payMgr is still null; those
     * listeners read payMgr only when clicked, by which time it is set.
     */
    private RechargeDialog(Activity activity, String adSource, boolean allowGuideDialog, ExclusiveDialogBaseManager
            .ExclusiveDialogLock lock, boolean standalone) {
        this.standalone = standalone;
        this.activity = activity;
        this.adSource = adSource;
        this.allowGuideDialog = allowGuideDialog;
        exclusiveLock = lock;
        dialog = new Dialog(activity, 0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.uplive_recharge_layout);
        dialog.setCanceledOnTouchOutside(false);
        // Cleanup runs on every dismiss, whichever path closed the dialog, and the outside
        // listener is called only after the pay manager and dialog managers are released.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (beforeRechargeManager != null) {
                    beforeRechargeManager.release();
                }
                if (afterRechargeManager != null) {
                    afterRechargeManager.release();
                }

                if (payMgr != null) {
                    payMgr.release();
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            }
        });
        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height makes the dialog a
        // full-width sheet at the screen bottom; the changed attributes take effect once set back
        // on the window.
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.recharge_dialog_anim);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.recharge_bg);
        lp.x = 0;
        lp.y = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        backButton = (ImageView) dialog.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        feedbackButton = (ImageView) dialog.findViewById(R.id.img_feedback);
        feedbackButton.setOnClickListener(this);
        rechargeContainer = dialog.findViewById(R.id.container_recharge);
        progressLayout = dialog.findViewById(R.id.layout_recharge_progress);
        rechargeTipText = (TextView) dialog.findViewById(R.id.txt_recharge_tip);
        noticeText = (TextView) dialog.findViewById(R.id.txt_notice);
        myCoinsText = (TextView) dialog.findViewById(R.id.my_coins);
        // Starts from the cached account's gold; refreshCoins and onCodeChanged update it later.
        myCoinsText.setText(String.valueOf(AccountManager.getInstance().getCurrentAccount().gold));

        topUpWayText = (TextView) dialog.findViewById(R.id.top_up_way_txt);
        // The top-up link shows only when the cloud value is exactly 1; the default 0, or any
        // other value, hides it.
        if (1 == CloudConfigExtra.getIntValue(2,
                "recharge_channels",
                "recharge_channels_type", 0)) {
            topUpWayText.setVisibility(View.VISIBLE);
        } else {
            topUpWayText.setVisibility(View.GONE);
        }

        topUpWayText.setOnClickListener(this);

        contentLayout = (ViewGroup) dialog.findViewById(R.id.layout_recharge_content);
        adContentLayout = (ViewGroup) dialog.findViewById(R.id.layout_recharge_content_ad);
        onProgressChanged(true);
        liveRechargeManager = new LiveRechargeManager();

        refreshContent();
        // The handler passed here is the same field that loadProducts receives; onReady and
        // attachActivity follow creation in this order.
        payMgr = new GPPayMgr(2, progressLayout, this, handler);
        payMgr.onReady();
        payMgr.attachActivity(this.activity);
    }

    /**
     * Hides the progress layout whatever the value of busy.
     */
    @Override
    public final void onBusyChanged(boolean busy) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The code value is shown directly as the coin count, and the update is posted so the TextView
     * is only touched on the main thread.
     */
    @Override
    public final void onCodeChanged(final int code) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                myCoinsText.setText(String.valueOf(code));
            }
        });

    }

    /**
     * True shows the progress layout and makes the recharge container INVISIBLE, keeping its
     * space; false reverses both.
     */
    @Override
    public final void onProgressChanged(boolean signProgressing) {
        if (!productLoaded) {
            return;
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(signProgressing ? View.VISIBLE : View.GONE);
        }
        if (rechargeContainer != null) {
            rechargeContainer.setVisibility(signProgressing ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Results are ignored once resultShown is set or when there is no activity.
     */
    @Override
    public final void onPurchaseFinished(final boolean success, final IabResult result) {

        if (resultShown) {
            return;
        }

        if (activity == null) {
            return;
        }

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                // With PayPal enabled, a recharge link configured and guide dialogs allowed,
                // success only toasts and failure may open the PayPal browser guide; otherwise a
                // success or failure toast is shown and resultShown is set.
                if (CloudConfigDefine.isPaypalEnabled() && !TextUtils.isEmpty(CloudConfigDefine.getRechargeLink())
                        && allowGuideDialog) {
                    if (success) {
                        Toast.makeText(BloodEyeApplication.getInstance(), activity.getString(R.string.recharge_succ),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // No guide dialog is stacked on top of an open init failure dialog or an
                        // already showing guide dialog.
                        if (cashDialog != null && cashDialog.isShowing()) {
                            return;
                        }

                        if (guidePaypalDialog != null && guidePaypalDialog.isShowing()) {
                            return;
                        }

                        if (result != null) {
                            if (result.response == -1005) {
                                return;
                            }
                        }
                        if (activity != null) {
                            // The guide dialog needs a live activity window, so a finishing or
                            // destroyed activity gets nothing.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                guidePaypalDialog = new GuidePaypalToBrowserDialog(activity);
                                guidePaypalDialog.show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(BloodEyeApplication.getInstance(),
                            success ? activity.getString(R.string.recharge_succ) : activity.getString
                                    (R.string.recharge_failed), Toast.LENGTH_SHORT).show();
                    resultShown = true;
                }
            }
        });
    }

    /**
     * Created by a field initializer, which runs before the constructor body, so it already exists
     * when handed to loadProducts and GPPayMgr. The no-argument Handler binds to the looper of the
     * thread that builds the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 100 carries a ProductInfo as obj; any other message is passed over.
                case 100:
                    productInfo = (ProductInfo) msg.obj;
                    applyProduct();
                    break;
            }
        }
    };

    /**
     * Marks products as loaded and drops the progress view first, so even a null productInfo or an
     * empty commodity list ends the loading state.
     */
    private void applyProduct() {

        productLoaded = true;
        onProgressChanged(false);

        if (productInfo == null) {
            return;
        }

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Gateway type 2 adds an underlined payment link only for Taiwan accounts with the
            // high-user flag on and both the room text and payment URL configured; any missing
            // condition breaks out and leaves the tip hidden.
            switch (productInfo.showSpGateway) {

                case 2:
                    if (!GlobalEnv.isTaiwan(AccountManager.getInstance().getCurrentAccount().countryCode) ||
                            !CloudConfigDefine.isHighUserShow2()) {
                        break;
                    }
                    if (TextUtils.isEmpty(CloudConfigDefine.getHighUserRoomText())) {
                        break;
                    }
                    if (TextUtils.isEmpty(CloudConfigDefine.getPaymentUrl())) {
                        break;
                    }

                    String text = CloudConfigDefine.getHighUserRoomText();
                    // Common parameters are appended once here, and the click listener reuses the
                    // resulting url.
                    final String url = Commons.appendCommonParams(CloudConfigDefine.getPaymentUrl());
                    SpannableString spannableString = new SpannableString(text);
                    spannableString.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (rechargeTipText != null) {
                        rechargeTipText.setText(spannableString);
                        rechargeTipText.setVisibility(View.VISIBLE);

                        rechargeTipText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                    GPHelper.getInstance();
                                    GPHelper.openPaymentUrl(url, activity);
                                }
                                // The click event is reported even when the activity is no longer
                                // usable and the URL is not opened.
                                new BaseTracerImpl("shorts_payment_twclick")
                                        .put("source", 3)
                                        .report();
                            }
                        });
                        // The show event is reported only when the tip view exists and was filled.
                        new BaseTracerImpl("shorts_payment_twshow")
                                .put("source", 3)
                                .report();

                    }
                    break;
                default:
                    break;
            }
        }

        // Without commodities the item views keep their previous state and no listeners are
        // attached.
        List<Commodity> commodities = productInfo.commodities;
        if (commodities == null || commodities.isEmpty()) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        // A first value of 1 picks the recharge_desc text; any other value picks recharge_desc_1.
        if (productInfo.first == 1) {
            noticeText.setText(activity.getString(R.string.recharge_desc));
        } else {
            noticeText.setText(R.string.recharge_desc_1);
        }
        bindCommodities();
    }

    /**
     * Asks for fresh account info and replaces only the gold field on a copy of the current
     * account. The copy is stored back only when err is 1, the result is an AccountInfo and the
     * uid asked for is still the current account's uid.
     */
    public final void refreshCoins() {

        // The uid is captured before the request so the reply can be matched against whichever
        // account is current when it arrives.
        final String uid = AccountManager.getInstance().getUid();
        AccountActionUtil.getAccountInfo(uid,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(int err, Object result) {

                        if (err == 1 && result != null && result instanceof AccountInfo) {

                            final AccountInfo current =
                                    AccountManager.getInstance().getCurrentAccount().copy();
                            current.gold = ((AccountInfo) result).gold;
                            if (uid.equals(current.uid)) {
                                AccountManager.getInstance().setAccountInfo(current);

                                // The label is updated on the main thread, and only while the
                                // activity is still usable.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (myCoinsText != null && activity != null && !activity.isFinishing() &&
                                                !activity.isDestroyed()) {
                                            myCoinsText.setText(String.valueOf(current.gold));
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Binds each of the five item views to the commodity at the same index. With three
     * commodities, items 0 to 2 are filled and shown while items 3 and 4 are set GONE; a null
     * commodity hides its item too.
     */
    private void bindCommodities() {

        for (int i = 0; i < chargeItems.size(); i++) {
            // The index is copied to a final local so each click listener keeps its own position.
            final int position = i;
            chargeItems.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    // The literal string "null" is reported as kid when no commodity exists at
                    // this position.
                    String kid = "null";
                    if (productInfo != null && productInfo.commodities != null
                            && position < productInfo.commodities.size() && productInfo.commodities.get
                            (position) != null) {
                        kid = productInfo.commodities.get(position).productId;
                    }
                    // Reports the click as step 1 with the manager's state as result, or the fixed
                    // value 2016 when there is no pay manager.
                    new BaseTracerImpl("shorts_160002")
                            .put("kid", kid)
                            .put("result", payMgr != null ? payMgr.state : 2016)
                            .put("userid2", AccountManager.getInstance().getCurrentAccount().uid)
                            .put("step", 1)
                            .report();
                    // A missing or inactive pay manager shows the init failure dialog, stored in
                    // cashDialog so onPurchaseFinished can tell it is open.
                    if (payMgr == null || !payMgr.active) {
                        final CashDialog dialog = new CashDialog(activity);
                        dialog.inflateContent(R.layout.dlg_pay_init_failed);
                        TextView titleView = (TextView) dialog.findContentView(R.id.cash_title);
                        titleView.setText(R.string.init_pay_failed_title);

                        View area_reason_view = dialog.findContentView(R.id.area_reason);
                        TextView reasonView = (TextView) dialog.findContentView(R.id.id_withdraw_reason);
                        area_reason_view.setVisibility(View.VISIBLE);
                        reasonView.setText(R.string.init_pay_failed_explainion);

                        cashDialog = dialog;
                        cashDialog.callBack = new CashDialog.CashDialogCallBack() {
                            @Override
                            public final void onConfirm() {
                                cashDialog.dismiss();
                            }

                            // Closing the failure dialog can lead to the PayPal browser guide when
                            // PayPal is enabled and a recharge link exists; unlike
                            // onPurchaseFinished, allowGuideDialog is not checked here.
                            @Override
                            public final void onDismissed() {
                                if (CloudConfigDefine.isPaypalEnabled()
                                        && !TextUtils.isEmpty(CloudConfigDefine.getRechargeLink())) {
                                    if (activity != null) {
                                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                                            guidePaypalDialog = new GuidePaypalToBrowserDialog(activity);
                                            guidePaypalDialog.show();
                                        }
                                    }
                                }
                            }
                        };
                        cashDialog.show();
                    }

                    // Execution continues after the failure dialog, so the purchase is attempted
                    // whenever a pay manager and commodities exist.
                    if (productInfo == null) {
                        return;
                    }
                    List<Commodity> commodities = productInfo.commodities;
                    if (payMgr == null || commodities == null || commodities.isEmpty()) {
                        return;
                    }
                    // Buys the commodity at the clicked index; items without a commodity were set
                    // GONE in the loop below.
                    payMgr.purchase(commodities.get(position));
                    FacebookHelper.getInstance();
                    commodities.get(position);
                }
            });

            final ChargeContentView chargeContentView = chargeItems.get(i);
            if (chargeContentView != null) {
                if (productInfo == null || productInfo.commodities == null || i >= productInfo.commodities.size()) {
                    chargeContentView.setVisibility(View.GONE);
                } else {
                    Commodity commodity = productInfo.commodities.get(i);
                    if (commodity == null) {
                        chargeContentView.setVisibility(View.GONE);
                    } else {
                        chargeContentView.setVisibility(View.VISIBLE);
                        chargeContentView.setupView(commodity);
                    }
                }
            }
        }
    }

    /**
     * Reports detail code 5 and shows the dialog only when it is not already showing, so repeated
     * calls neither track twice nor reshow.
     */
    public final void show2() {
        if (dialog != null && !dialog.isShowing()) {
            UnityAdPresenter.trackVideoDetail(adSource, 5);
            dialog.show();
        }
    }

    @Override
    public final void onClick(View view) {
        // Ad item, back, feedback and top-up clicks are dispatched here; other ids do nothing.
        switch (view.getId()) {
            case R.id.ad_item:
                UnityAdPresenter.trackVideoDetail(adSource, 2);
                // An idle ad view opens the pre-ad dialog through the shared lock and tracks code
                // 9; a pending view tracks 11, a ready view tracks 7, and both get a wait-for-ads
                // toast.
                if (unityAdView != null && unityAdView.getAdStatus() == ChargeUnityView.STATUS_IDLE) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    beforeRechargeManager = new BeforeRechargeDialogManager(exclusiveLock, activity, adSource, 1);
                    beforeRechargeManager.showDialog();
                    UnityAdPresenter.trackVideoDetail(adSource, 9);
                } else {
                    if (activity != null) {
                        if (unityAdView.getAdStatus() == ChargeUnityView.STATUS_PENDING) {
                            UnityAdPresenter.trackVideoDetail(adSource, 11);
                        } else if (unityAdView.getAdStatus() == ChargeUnityView.STATUS_READY) {
                            UnityAdPresenter.trackVideoDetail(adSource, 7);
                        }
                        Toast.makeText(activity, R.string.wait_for_ads, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.img_back:
                dismiss();
                break;
            case R.id.img_feedback:
                // The dialog is dismissed before the feedback screen opens, so its dismiss cleanup
                // runs first.
                dismiss();
                Commons.sendFeedback(activity, 4, "recharge_feedback");
                break;
            case R.id.top_up_way_txt:
                // Opens the recharge screen with request code 101.
                RechargActivity.startRechargeActivity(activity, 101, 0);
                break;
            default:
                break;
        }
    }

    /**
     * The host activity has to forward its results here for the pay manager to handle the purchase
     * response.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (payMgr != null) {
            payMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public final boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public final void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Resets the item views and reloads products; called from the constructor and after the ad
     * events that change state.
     */
    public final void refreshContent() {
        initChargeItems();
        loadProduct();
    }

    private void initChargeItems() {
        // Clearing first keeps the list at exactly five entries; without it each refresh would
        // append another five and bind the same views again.
        chargeItems.clear();
        // Forces the plain commodity layout and hides the ad layout on every refresh.
        adContentLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        chargeItems.add((ChargeContentView) dialog.findViewById(R.id.first_item));
        chargeItems.add((ChargeContentView) dialog.findViewById(R.id.second_item));
        chargeItems.add((ChargeContentView) dialog.findViewById(R.id.third_item));
        chargeItems.add((ChargeContentView) dialog.findViewById(R.id.forth_item));
        chargeItems.add((ChargeContentView) dialog.findViewById(R.id.fifth_item));
    }

    private void loadProduct() {
        // Cached product info is applied at once on the calling thread; otherwise loading is
        // started and the result is expected on the handler as message 100.
        ProductInfo cachedProductInfo = liveRechargeManager.productInfo;
        if (cachedProductInfo != null) {
            productInfo = cachedProductInfo;
            applyProduct();
        } else {
            liveRechargeManager.loadProducts(handler);
        }
    }

    /**
     * Refreshes on the main thread because the item list and layouts are touched.
     */
    @Override
    public final void onAdReady() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshContent();
            }
        });
    }

    @Override
    public final void onAdStarted() {
        // Mutes the underlying video player while the ad plays.
        setVideoVolume(0, 0);
    }

    @Override
    public final void onAdFinished(boolean completed) {
        // Restores full volume and disables the ad view on the main thread before looking at the
        // outcome.
        setVideoVolume(1, 1);
        if (unityAdView != null) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    unityAdView.setClickable(false);
                }
            });
        }
        if (completed) {
            UnityAdPresenter.trackVideoDetail(adSource, 4);
            // A completed ad is ended through AdUtil; err 1 shows the after-ad dialog with the
            // returned EndAdBO and refreshes, err 2 only refreshes, and any other err leaves the
            // dialog as is.
            AdUtil.getInstance().endWatchAd(new AsyncActionCallback() {
                @Override
                public final void onResult(final int err, final Object o) {
                    if (err == 1) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                EndAdBO endAdBO = (EndAdBO) o;
                                // The after-ad dialog needs a live activity, but refreshContent
                                // runs either way.
                                if (activity != null && !activity.isFinishing()) {
                                    afterRechargeManager = new AfterRechargeDialogManager(exclusiveLock, activity,
                                            endAdBO);
                                    afterRechargeManager.showDialog();
                                }
                                refreshContent();
                            }
                        });
                    } else if (err == 2) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshContent();
                            }
                        });
                    }
                }
            });
        } else {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                }
            });
            // An incomplete ad is tracked as play error type 1 with an empty message.
            UnityAdPresenter.trackPlayError(1, "");
        }
    }

    @Override
    public final void onAdError(UnityAds.UnityAdsError unityAdsError) {
        setVideoVolume(1, 1);
        // Builds a message of the form "name : X, toString : Y" from the error enum for play error
        // type 2.
        StringBuilder err = new StringBuilder();
        err.append("name").append(" : ").append(unityAdsError.name()).append(", ");
        err.append("toString").append(" : ").append(unityAdsError.toString());
        UnityAdPresenter.trackPlayError(2, err.toString());
    }

    private void setVideoVolume(float left, float right) {
        // Volume changes apply only inside the video player activity, to its current fragment's
        // player holder; elsewhere they do nothing.
        if (activity != null && activity instanceof CMVideoPlayerActivity) {
            KewlPlayerVideoHolder videoHolder = ((CMVideoPlayerActivity) activity).mCurrentFragment.playerHolder;
            if (videoHolder != null) {
                videoHolder.setVolume(left, right);
            }
        }
    }

    @Override
    public final void onAdClosed() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshContent();
            }
        });
    }

    @Override
    public final void onAdMuted() {
        setVideoVolume(0, 0);
    }

    /**
     * Follows the same path as onAdFinished except that an incomplete dismissal records no play
     * error.
     */
    @Override
    public final void onAdDismissed(boolean completed) {
        setVideoVolume(1, 1);
        if (unityAdView != null) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    unityAdView.setClickable(false);
                }
            });
        }
        if (completed) {
            UnityAdPresenter.trackVideoDetail(adSource, 4);
            AdUtil.getInstance().endWatchAd(new AsyncActionCallback() {
                @Override
                public final void onResult(final int err, final Object o) {
                    if (err == 1) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EndAdBO endAdBO = (EndAdBO) o;
                                if (activity != null && !activity.isFinishing()) {
                                    afterRechargeManager = new AfterRechargeDialogManager(exclusiveLock, activity,
                                            endAdBO);
                                    afterRechargeManager.showDialog();
                                }
                                refreshContent();
                            }
                        });
                    } else if (err == 2) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshContent();
                            }
                        });
                    }
                }
            });
        } else {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                }
            });
        }
    }

    /**
     * Sets the player volume back to full.
     */
    @Override
    public final void onAdResumed() {
        setVideoVolume(1, 1);
    }

    /**
     * Kept so onPurchaseFinished can skip showing the PayPal guide while either dialog is open.
     */
    CashDialog cashDialog;
    GuidePaypalToBrowserDialog guidePaypalDialog;
}
