/*
 * Shows the coin recharge screen. It inflates and caches one root view, then requests the
 * commodity list over HttpManager and fills CommodityAdapter when the reply succeeds. Unless
 * CommonConflict.hasConflictC is set, it also creates a GPPayMgr, and the adapter's row clicks
 * hand commodities to that manager for purchase. The fragment is the pay manager's UICallback, so
 * busy, progress, coin-count and purchase results come back into it, and several of them are
 * posted through MainThreadHandler before touching views. As the ad presenter's ADStats listener,
 * it switches a free-coins entry between ready, countdown and preparing states that the entry's
 * click handler reads back from the view tag.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.SnsBindPresenter;
import com.cmcm.user.account.social.view.activity.SnsConnectActivity;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.bo.StartAdBO;
import com.cmcm.user.ad.view.dialog.BeforeRechargeDialogManager;
import com.cmcm.user.dialog.CashDialog;
import com.cmcm.user.dialog.GuidePaypalToBrowserDialog;
import com.cmcm.util.AppsFlyerHelper;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.FacebookHelper;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.torrovex.money.BasePayMgr;
import com.torrovex.money.GPHelper;
import com.torrovex.money.GPPayMgr;
import com.torrovex.money.util.Commodity;
import com.torrovex.money.util.IabResult;
import com.torrovex.money.util.ProductInfo;
import com.torrovex.money.util.QueryCommoditysMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both the pay-manager UI callbacks and the ad-presenter status callbacks. The ad
 * callbacks update the free-coins views that onCreateView sets up, so they rely on those views
 * having been found.
 */
public class RechargeFragment extends BaseFragment implements AdDialogPresenter.ADStats, BasePayMgr.UICallback {
    private static final String TAG = RechargeFragment.class.getCanonicalName();

    /**
     * Label next to the domestic pay radio group; its text follows the checked button through the
     * group's listener.
     */
    TextView payTypeText = null;
    private RadioGroup payGroup = null;
    private LinearLayout chinaPayLayout = null;
    private RelativeLayout rechargeHintLayout = null;

    View rootView = null;
    private View cancelView = null;
    private View progressLayout = null;
    private TextView coinsText = null;

    ListView commodityList = null;
    CommodityAdapter adapter = null;

    /**
     * Created in onCreateView only when hasConflictC is false; otherwise it stays null.
     */
    BasePayMgr payMgr = null;

    /**
     * Time in milliseconds of the last accepted row click. It is shared by all rows, so taps on
     * any two rows within 400 ms count as one.
     */
    private long lastClickTime = 0;

    /**
     * Read once, when the pay manager is built: 1 or 2 pass 3 to GPPayMgr, and any other value
     * passes 4. It is also reported with the commodity-list tracer, so it must be set before
     * onCreateView first runs to take effect.
     */
    public int source = 1;

    /**
     * Holds the list from the last successful commodity reply; it is the same list object the
     * adapter shows.
     */
    List<Commodity> commodities = null;

    private TextView freeIcon;
    private TextView freeText;
    private LinearLayout countDownLayout;
    private View freeLayout;
    private View inviteLayout;
    private LowMemImageView freeToIcon;

    /**
     * True only after the ad presenter reported at least one free ad (count > 0). The free-coins
     * click opens the recharge dialog only while this is set.
     */
    boolean adAvailable = false;
    /**
     * Seconds left until the next ad, taken from StartAdBO.time and decremented once per timer
     * tick.
     */
    long adCountDown;
    /**
     * Non-null while a countdown runs. The null check in onStartAdResult keeps a second timer from
     * starting, and onDestroy cancels it.
     */
    Timer countDownTimer = null;
    TextView countDownText;
    private TimerTask countDownTask = null;

    /**
     * Created lazily on the first free-coins click that finds an ad available, then reused until
     * onDestroy releases it.
     */
    BeforeRechargeDialogManager rechargeDialogManager = null;

    private FrameLayout socialAccountLayout = null;
    View twContainer;
    /**
     * Both dialogs are kept in fields so that onPurchaseFinished can avoid stacking a dialog over
     * a visible one, and so that onDestroy can dismiss them.
     */
    CashDialog cashDialog;
    GuidePaypalToBrowserDialog paypalDialog;
    /**
     * Pads values below 10 with a leading zero for the countdown: 7 gives "07", and 42 gives "42".
     */
    static String formatTwoDigits(int size) {
        if (size < 10) {
            return "0" + size;
        }
        return size + "";
    }

    /**
     * Builds everything only on the first call and returns the cached rootView afterwards.
     * Listeners, the commodity query and pay manager setup therefore happen once per fragment
     * instance.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            // Inflated without a parent, so the root's XML layout params are not applied here.
            this.rootView = View.inflate(getActivity(), R.layout.fragment_recharge_new, null);


            final View titleView = rootView.findViewById(com.cm.crash.R.id.title);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.findViewById(R.id.id_title_layout_left_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The host's static googlePayReturned flag makes back pop the fragment stack
                    // once and then clears the flag. Without the flag, back finishes the host with
                    // busy = false.
                    if (RechargActivity.googlePayReturned) {
                        getFragmentManager().popBackStack();
                        RechargActivity.googlePayReturned = false;
                    } else {
                        forwardToActivity(false);
                    }

                }
            });
            TextView textView = (TextView) titleView.findViewById(R.id.title_middle_textview);
            textView.setText(R.string.my_coins);
            textView.setVisibility(View.VISIBLE);
            titleView.findViewById(R.id.title_middle_textview2).setVisibility(View.GONE);
            titleView.findViewById(R.id.title_right_img).setVisibility(View.GONE);

            this.chinaPayLayout = (LinearLayout) this.rootView.findViewById(R.id.include_china_pay);
            this.payTypeText = (TextView) this.rootView.findViewById(R.id.txt_pay_type);
            this.payGroup = (RadioGroup) this.rootView.findViewById(R.id.group_pay);
            this.payGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(RadioGroup group, int checkedId) {
                    RechargeFragment self = RechargeFragment.this;
                    // Only the two domestic pay buttons change the label; any other checked id
                    // leaves it unchanged.
                    switch (checkedId) {
                        case R.id.btn_alipay:
                            self.payTypeText.setText(self.getString(R.string.recharge_alipay));
                            return;
                        case R.id.btn_wechat_pay:
                            self.payTypeText.setText(self.getString(R.string.recharge_wechatpay));
                            return;
                        default:
                            return;
                    }
                }
            });
            this.rechargeHintLayout = (RelativeLayout) this.rootView.findViewById(R.id.layout_recharge_hint);

            this.progressLayout = this.rootView.findViewById(R.id.layout_recharge_progress);
            this.coinsText = (TextView) this.rootView.findViewById(R.id.txt_coins);
            this.commodityList = (ListView) this.rootView.findViewById(R.id.list_recharge_prod);
            this.cancelView = this.rootView.findViewById(R.id.txt_recharge_cancel);
            this.cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    forwardToActivity(false);
                }
            });
            // hasConflictC chooses between the domestic pay selector and the recharge hint. With
            // it unset and no activity attached, both views keep their layout defaults.
            if (CommonConflict.hasConflictC) {
                this.chinaPayLayout.setVisibility(View.VISIBLE);
                this.rechargeHintLayout.setVisibility(View.GONE);
            } else if (getActivity() != null) {
                this.chinaPayLayout.setVisibility(View.GONE);
                this.rechargeHintLayout.setVisibility(View.VISIBLE);
            }

            // Without an activity the free-coins, invite and social views stay unset
            if (CommonConflict.hasConflictC || getActivity() != null) {
                inviteLayout = rootView.findViewById(R.id.charge_invite_layout);
                freeLayout = rootView.findViewById(R.id.charge_free_layout);
                freeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BaseTracerImpl("shorts_freecoins_homepage").put("action", 3).
                                put("userid2", AccountManager.getInstance().getUid()).report();

                        // onStartAdResult writes the tag as "ok", "down" or "preparing". A missing
                        // or empty tag, as before any ad result, skips the state-specific report
                        // but still reaches the adAvailable check below.
                        String tag = (String) v.getTag();
                        if (tag == null || tag.isEmpty()) {

                        } else if (TextUtils.equals("ok", tag)) {
                            new BaseTracerImpl("shorts_freecoins_homepage").put("action", 9).
                                    put("userid2", AccountManager.getInstance().getUid()).report();
                        } else if (TextUtils.equals("down", tag)) {
                            new BaseTracerImpl("shorts_freecoins_homepage").put("action", 11).
                                    put("userid2", AccountManager.getInstance().getUid()).report();
                            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(),
                                    getString(R.string.wait_for_ads), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (TextUtils.equals("preparing", tag)) {
                            new BaseTracerImpl("shorts_freecoins_homepage").put("action", 7).
                                    put("userid2", AccountManager.getInstance().getUid()).report();
                            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(),
                                    getString(R.string.wait_for_ads), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // When no ad is available, the tap is only reported and nothing else
                        // happens.
                        if (adAvailable) {
                            if (rechargeDialogManager == null) {
                                rechargeDialogManager = new BeforeRechargeDialogManager(
                                        new ExclusiveDialogBaseManager.ExclusiveDialogLock(),
                                        getContext(), "", 3);
                            }
                            rechargeDialogManager.showDialog();
                        }
                    }
                });
                countDownText = (TextView) rootView.findViewById(R.id.count_down);
                countDownText.setVisibility(View.GONE);
                freeIcon = (TextView) rootView.findViewById(R.id.free_icon);
                freeText = (TextView) rootView.findViewById(R.id.free_tv);
                countDownLayout = (LinearLayout) rootView.findViewById(R.id.count_down_layout);

                freeToIcon = (LowMemImageView) rootView.findViewById(R.id.free_to_icon);
                // The invite entry is shown, and opens the invite details page, only when the
                // cloud config value is exactly 1.
                if (CloudConfigDefine.getInvitationCharge() == 1) {
                    inviteLayout.setVisibility(View.VISIBLE);
                    inviteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityAct.openPage(getContext(), Commons.getInviteDetailsUrl(), false);
                        }
                    });

                } else {
                    inviteLayout.setVisibility(View.GONE);
                }

                socialAccountLayout = (FrameLayout) rootView.findViewById(R.id.personal_social_account_layout);
                socialAccountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SnsConnectActivity.launch(getContext());
                    }
                });
                socialAccountLayout.setVisibility(View.GONE);
            }

            // The adapter starts with an empty list, so the list shows no rows until the query
            // reply arrives.
            this.adapter = new CommodityAdapter(getActivity());
            this.commodityList.setAdapter(this.adapter);

            // The callback switches to the UI thread before touching the adapter or views, since
            // the reply is delivered through HttpManager.
            QueryCommoditysMessage message = new QueryCommoditysMessage(new AsyncActionCallback() {
                @Override
                public final void onResult(final int errorCode, final Object data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The callback runs only after the reply arrives. By then payMgr may
                            // have been created further down, so busy is cleared on whichever
                            // manager exists at that time.
                            if (RechargeFragment.this.payMgr != null) {
                                RechargeFragment.this.payMgr.setBusy(false);
                            }
                            // The adapter is emptied first, so a reply with any errorCode other
                            // than 1 leaves an empty list instead of stale rows.
                            CommodityAdapter adapter = RechargeFragment.this.adapter;
                            adapter.info = null;
                            adapter.items.clear();
                            adapter.notifyDataSetChanged();
                            if (errorCode == 1) {
                                new BaseTracerImpl("shorts_160001").put("kid", 2)
                                        .put("userid2", AccountManager.getInstance().getCurrentAccount().uid).put("source", RechargeFragment.this.source).report();
                                ProductInfo info = (ProductInfo) data;
                                // The same ProductInfo goes to both tracking helpers and to the
                                // commodities field before the adapter uses it.
                                AppsFlyerHelper.getInstance().productInfo = info;
                                FacebookHelper.getInstance().productInfo = info;
                                RechargeFragment.this.commodities = info.commodities;
                                adapter.info = info;
                                // Rows are replaced only when the reply carries at least one
                                // commodity; an empty list keeps the cleared state.
                                if (adapter.info != null && !adapter.info.commodities.isEmpty()) {
                                    adapter.items = info.commodities;
                                    adapter.notifyDataSetChanged();
                                }
                                // Stops before any footer or container work if the host is gone or
                                // finishing, because that code inflates with the activity and
                                // opens pages from it.
                                if (info == null || RechargeFragment.this.getActivity() == null
                                        || RechargeFragment.this.getActivity().isFinishing()
                                        || RechargeFragment.this.getActivity().isDestroyed()) {
                                    return;
                                }
                                // showSpGateway picks the extra payment entry. A value of 0 adds
                                // the standard footer. A value of 1 adds an underlined tip footer,
                                // and 2 fills the top container, each only when the account
                                // country passes GlobalEnv.isTaiwan and the matching cloud texts
                                // and payment URL are non-empty; otherwise they fall back to the
                                // standard footer. Any other value adds nothing.
                                switch (info.showSpGateway) {
                                    case 1:
                                        if (GlobalEnv.isTaiwan(AccountManager.getInstance().getCurrentAccount().countryCode)
                                                && CloudConfigDefine.isLowUserShow1()
                                                && !TextUtils.isEmpty(CloudConfigDefine.getLowUserChargeText())
                                                && !TextUtils.isEmpty(CloudConfigDefine.getPaymentUrl())) {
                                            final View inflate = View.inflate(RechargeFragment.this.getActivity(), R.layout.footer_recharge_layout_tw, null);
                                            String lowUserChargeText = CloudConfigDefine.getLowUserChargeText();
                                            SpannableString spannableString = new SpannableString(lowUserChargeText);
                                            // The whole configured text is underlined so the tip
                                            // reads as a link.
                                            spannableString.setSpan(new UnderlineSpan(), 0, lowUserChargeText.length(), 33);
                                            ((TextView) inflate.findViewById(R.id.txt_recharge_tip)).setText(spannableString);
                                            ((TextView) inflate.findViewById(R.id.txt_recharge_tip)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View v) {
                                                    // The payment URL is read and extended with common
                                                    // params at click time. The page is opened only if
                                                    // that result is non-empty and the host is still
                                                    // alive.
                                                    String appendCommonParams = Commons.appendCommonParams(CloudConfigDefine.getPaymentUrl());
                                                    if (RechargeFragment.this.getActivity() != null
                                                            && !RechargeFragment.this.getActivity().isFinishing()
                                                            && !RechargeFragment.this.getActivity().isDestroyed()
                                                            && !TextUtils.isEmpty(appendCommonParams)) {
                                                        GPHelper.getInstance();
                                                        GPHelper.open(appendCommonParams, RechargeFragment.this.getActivity());
                                                    }
                                                    // The click is reported even when no page was
                                                    // opened; source 1 marks this footer tip, and 2
                                                    // marks the top container.
                                                    new BaseTracerImpl("shorts_payment_twclick").put("source", 1).report();
                                                }
                                            });
                                            if (RechargeFragment.this.commodityList != null && inflate != null) {
                                                RechargeFragment.this.commodityList.addFooterView(inflate);
                                            }
                                            new BaseTracerImpl("shorts_payment_twshow").put("source", 1).report();
                                            return;
                                        }
                                        RechargeFragment.this.addFooter();
                                        return;
                                    case 0:
                                        RechargeFragment.this.addFooter();
                                        return;
                                    case 2:
                                        if (GlobalEnv.isTaiwan(AccountManager.getInstance().getCurrentAccount().countryCode)
                                                && CloudConfigDefine.isHighUserShow1()
                                                && !TextUtils.isEmpty(CloudConfigDefine.getHighUserChargeTitle())
                                                && !TextUtils.isEmpty(CloudConfigDefine.getHighUserChargeDes())
                                                && !TextUtils.isEmpty(CloudConfigDefine.getPaymentUrl())) {
                                            String highUserChargeTitle = CloudConfigDefine.getHighUserChargeTitle();
                                            String highUserChargeDes = CloudConfigDefine.getHighUserChargeDes();
                                            // Unlike case 1, this fills a container that already
                                            // exists in the root layout and makes it visible,
                                            // instead of adding a view to the list.
                                            RechargeFragment.this.twContainer = RechargeFragment.this.rootView.findViewById(R.id.recharge_tw_container);
                                            RechargeFragment.this.twContainer.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View v) {
                                                    String appendCommonParams = Commons.appendCommonParams(CloudConfigDefine.getPaymentUrl());
                                                    if (RechargeFragment.this.getActivity() != null
                                                            && !RechargeFragment.this.getActivity().isFinishing()
                                                            && !RechargeFragment.this.getActivity().isDestroyed()
                                                            && !TextUtils.isEmpty(appendCommonParams)) {
                                                        GPHelper.getInstance();
                                                        GPHelper.open(appendCommonParams, RechargeFragment.this.getActivity());
                                                    }
                                                    new BaseTracerImpl("shorts_payment_twclick").put("source", 2).report();
                                                }
                                            });
                                            TextView textView = (TextView) RechargeFragment.this.rootView.findViewById(R.id.recharge_tw_title);
                                            TextView textView2 = (TextView) RechargeFragment.this.rootView.findViewById(R.id.recharge_tw_desc);
                                            textView.setText(highUserChargeTitle);
                                            textView2.setText(highUserChargeDes);
                                            RechargeFragment.this.twContainer.setVisibility(View.VISIBLE);
                                            new BaseTracerImpl("shorts_payment_twshow").put("source", 2).report();
                                            return;
                                        }
                                        RechargeFragment.this.addFooter();
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }
                    });
                }
            }, false);
            // Unless payMgr was set elsewhere earlier, it is still null here, because it is
            // created only further down this method.
            if (this.payMgr != null) {
                this.payMgr.setBusy(true);
            }
            // Queues the commodity request; its callback above fills the adapter later.
            HttpManager.getInstance().add(message);

            // Shows the locally cached gold right away; refreshGold in onResume replaces it with
            // the server value.
            int coinCount = AccountManager.getInstance().getCurrentAccount().gold;
            this.coinsText.setText(String.valueOf(coinCount));
            // Keeps the progress layout hidden until the pay manager reports that progress has
            // started.
            this.onProgressChanged(false);


            if (!CommonConflict.hasConflictC) {
                // Sources 1 and 2 pass 3, and any other source passes 4. The manager also receives
                // the progress layout, this fragment as its UICallback, and a Handler bound to the
                // calling thread's looper; onReady runs once right after construction.
                this.payMgr = new GPPayMgr((this.source == 2 || this.source == 1) ? 3 : 4, this.progressLayout, this, new Handler());
                if (this.payMgr != null) {
                    this.payMgr.onReady();
                }
            }
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.payMgr != null) {
            this.payMgr.release();
        }
        if (cashDialog != null && cashDialog.isShowing()) {
            cashDialog.dismiss();
        }
        if (paypalDialog != null) {
            if (paypalDialog.isShowing()) {
                paypalDialog.dismiss();
            }
            paypalDialog = null;
        }
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (this.rechargeDialogManager != null) {
            this.rechargeDialogManager.release();
            this.rechargeDialogManager = null;
        }
        AdDialogPresenter.getInstance().dismissAfterRecharge();
        AdDialogPresenter.getInstance().dismissAllDialogs();
    }

    /**
     * The result goes to the pay manager first, and the base class sees it only when
     * handleActivityResult returns true. payMgr must exist here, and it is created only when
     * hasConflictC is false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.payMgr.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any busy change from the pay manager finishes the host through finishWithResult, passing the
     * flag as the result.
     */
    @Override
    public final void onBusyChanged(boolean busy) {
        forwardToActivity(busy);
    }

    /**
     * The reported code is shown as the coin count, and the update is posted so the label is
     * changed on the main thread.
     */
    @Override
    public final void onCodeChanged(final int code) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                RechargeFragment.this.coinsText.setText(String.valueOf(code));
            }
        });
    }

    /**
     * Not posted to the main thread, so the pay manager must call it there; onCreateView also
     * calls it directly to hide the layout at start.
     */
    @Override
    public final void onProgressChanged(boolean isStarted) {
        this.progressLayout.setVisibility(isStarted ? View.VISIBLE : View.GONE);
    }

    /**
     * Ignored when the host is gone or finishing; otherwise the outcome is handled on the main
     * thread.
     */
    @Override
    public final void onPurchaseFinished(final boolean success, final IabResult result) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String toast;
                    // When the alternative recharge is enabled and a link is set, success still
                    // gets the success toast. Failure instead shows the browser guide dialog,
                    // unless a cash or guide dialog is already up or the result's response is
                    // -1005, in which case nothing is shown. When that option is off, success and
                    // failure each get their own toast.
                    if (CloudConfigDefine.isPaypalEnabled() && !TextUtils.isEmpty(CloudConfigDefine.getRechargeLink())) {
                        if (!success) {
                            if (RechargeFragment.this.cashDialog != null && RechargeFragment.this.cashDialog.isShowing()) {
                                return;
                            }
                            if (RechargeFragment.this.paypalDialog != null && RechargeFragment.this.paypalDialog.isShowing()) {
                                return;
                            }
                            if (result == null || result.response != -1005) {
                                if (RechargeFragment.this.getActivity() != null && !RechargeFragment.this.getActivity().isFinishing() && !RechargeFragment.this.getActivity().isDestroyed()) {
                                    paypalDialog = new GuidePaypalToBrowserDialog(RechargeFragment.this.getActivity());
                                    paypalDialog.show();
                                }
                                return;
                            }
                            return;
                        }
                        toast = RechargeFragment.this.getString(R.string.recharge_succ);
                    } else if (success) {
                        toast = RechargeFragment.this.getString(R.string.recharge_succ);
                    } else {
                        toast = RechargeFragment.this.getString(R.string.recharge_failed);
                    }
                    Toast.makeText(BloodEyeApplication.getInstance(), toast, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Refreshes gold each time the fragment resumes. socialAccountLayout is assigned only in
     * onCreateView's conflict-or-activity branch, so it must have been found there.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshGold();
        if (!SnsBindPresenter.isEmailUnbound()) {
            socialAccountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The uid is captured before the request, and the result is applied only if the current
     * account still has that uid when the reply returns; otherwise another user's gold is never
     * stored. Only the gold field of the copied account is replaced before it is stored, and the
     * label is then updated on the main thread if the host is still alive.
     */
    private void refreshGold() {
        final String uid = AccountManager.getInstance().getUid();
        AccountActionUtil.getAccountInfo(uid, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object result) {

                if (resultCode == 1 && result != null && result instanceof AccountInfo) {
                    final AccountInfo account = AccountManager.getInstance().getCurrentAccount().copy();
                    account.gold = ((AccountInfo) result).gold;
                    if (uid.equals(account.uid)) {
                        AccountManager.getInstance().setAccountInfo(account);
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (coinsText != null) {
                                    if (getActivity() != null && !getActivity().isFinishing() &&
                                            !getActivity().isDestroyed()) {
                                        coinsText.setText(String.valueOf(
                                                account.gold));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Adds the standard footer, built from the bottom title and number strings joined by a space,
     * and does nothing when hasConflictC is set. Each call adds another footer view, and it needs
     * an attached activity for inflating and for the strings.
     */
    final void addFooter() {
        View footer;
        if (!CommonConflict.hasConflictC) {
            footer = View.inflate(getActivity(), R.layout.footer_recharge_layout, null);
            ((TextView) footer.findViewById(R.id.txt_recharge_tip)).

                    setText(getActivity().getString(R.string.recharge_bottom_title) + " " + getActivity().getString
                            (R.string.recharge_bottom_title_number));

            if (this.commodityList != null && footer != null) {
                this.commodityList.
                        addFooterView(footer);
            }

        }

    }

    /**
     * Shared by back, cancel and busy changes. The cast fails if the fragment is hosted by any
     * other activity than RechargActivity.
     */
    final void forwardToActivity(boolean busy) {
        ((RechargActivity) getActivity()).finishWithResult(busy);
    }

    /**
     * Maps the ad result onto three free-coins states stored as the layout tag. With an ad and
     * count > 0, the state is "ok" and adAvailable is set. With count <= 0 and time >= 0, it is
     * "down" with a countdown. With no ad or no bo, it is "preparing". A bo with count <= 0 and a
     * negative time only makes the layout visible.
     */
    @Override
    public final void onStartAdResult(final boolean showAd, final StartAdBO bo) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                new BaseTracerImpl("shorts_freecoins_homepage").put("action", 5).
                        put("userid2", AccountManager.getInstance().getUid()).report();

                if (showAd && bo != null) {
                    freeLayout.setVisibility(View.VISIBLE);
                    // Ready look: free icon and text visible, dark text, countdown hidden and the
                    // normal arrow icon.
                    if (bo.count > 0) {
                        freeIcon.setVisibility(View.VISIBLE);
                        adAvailable = true;
                        freeLayout.setClickable(true);
                        freeLayout.setTag("ok");
                        freeText.setVisibility(View.VISIBLE);
                        freeText.setTextColor(Color.parseColor("#FF333333"));
                        freeText.setText(R.string.free_mine_ads);
                        countDownLayout.setVisibility(View.GONE);
                        freeToIcon.setImageResource(R.drawable.live_charge_arrow_ico);
                        new BaseTracerImpl("shorts_freecoins_homepage").
                                put("action", 8).put("userid2", AccountManager.getInstance().getUid()).report();
                    } else if (bo.count <= 0 && bo.time >= 0) {
                        new BaseTracerImpl("shorts_freecoins_homepage").put("action", 10).
                                put("userid2", AccountManager.getInstance().getUid()).report();
                        // Clearing adAvailable makes sure no dialog opens while waiting, and the
                        // "down" tag turns taps into a wait toast.
                        adAvailable = false;
                        freeIcon.setVisibility(View.GONE);
                        freeLayout.setClickable(true);
                        freeLayout.setTag("down");
                        countDownText.setVisibility(View.VISIBLE);
                        freeText.setVisibility(View.GONE);
                        freeToIcon.setImageResource(R.drawable.live_charge_arrow_unavailableico);
                        countDownLayout.setVisibility(View.VISIBLE);

                        // A timer starts only when none is running and count is exactly 0. A
                        // negative count shows the waiting look without counting down.
                        if (countDownTimer == null && bo.count == 0) {

                            adCountDown = bo.time;
                            countDownTimer = new Timer("AD_COUNT_DOWN");
                            countDownTask = new TimerTask() {
                                @Override
                                public void run() {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // At zero or below, a new ad load is requested and the
                                            // timer is cancelled, but this tick still formats and
                                            // shows the current value.
                                            if (adCountDown <= 0) {
                                                AdDialogPresenter.getInstance().loadAd();
                                                if (countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                    countDownTimer = null;
                                                }
                                            }
                                            // Splits the remaining seconds into hours, minutes and
                                            // seconds. For example, 3725 gives hour 1, min (3725 -
                                            // 3600) / 60 = 2 and sec 3725 - 3600 - 120 = 5, shown
                                            // as " 01:02:05", and the counter then drops to 3724.
                                            int hour = (int) (adCountDown / 3600);
                                            int min = (int) ((adCountDown - hour * 3600) / 60);
                                            int sec = (int) (adCountDown - hour * 3600 - min * 60 );
                                            adCountDown--;
                                            countDownText.setText(" " + formatTwoDigits(hour) + ":" + formatTwoDigits(min) + ":" + formatTwoDigits(sec));
                                        }
                                    });
                                }
                            };
                            // The first tick runs at once, so bo.time is shown immediately; after
                            // that it ticks every second.
                            countDownTimer.scheduleAtFixedRate(countDownTask, 0, 1000L);
                        }
                    }

                } else {
                    new BaseTracerImpl("shorts_freecoins_homepage").
                            put("action", 6).put("userid2", AccountManager.getInstance().getUid()).report();
                    // The preparing state changes only visibility, clickability, tag, text and
                    // colour; adAvailable and the icons keep their previous values.
                    freeLayout.setVisibility(View.VISIBLE);
                    freeLayout.setClickable(true);
                    freeLayout.setTag("preparing");
                    freeText.setTextColor(Color.parseColor("#FF888888"));
                    freeText.setText(R.string.preparing);
                }
            }
        });
    }

    /**
     * With no ad or no bo, nothing happens. Otherwise it shows the after-recharge dialog, and when
     * coins were granted (coins > 0) it reloads gold from the server and reports the grant.
     */
    @Override
    public final void onEndAdResult(boolean showAd, EndAdBO bo) {
        if (!showAd || bo == null) {
            return;
        }
        AdDialogPresenter.getInstance().showAfterRecharge(new ExclusiveDialogBaseManager
                        .ExclusiveDialogLock(),
                getContext(), bo);
        if (bo.coins > 0) {
            refreshGold();
            new BaseTracerImpl("shorts_freecoins_homepage").
                    put("action", 6).put("userid2", AccountManager.getInstance().getUid()).report();
        }
    }

    /**
     * Hides the free-coins entry on the main thread; a later onStartAdResult makes it visible
     * again.
     */
    @Override
    public final void onAdReady() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                freeLayout.setVisibility(View.GONE);
                new BaseTracerImpl("shorts_freecoins_homepage").
                        put("action", 12).put("userid2", AccountManager.getInstance().getUid()).report();
            }
        });
    }

    /**
     * Row source for the commodity list. items is replaced as a whole from the query reply, and
     * info controls the first-recharge hint on row 0.
     */
    final class CommodityAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        /**
         * Starts as an empty list, so getCount returns 0 before the first reply.
         */
        List<Commodity> items = new ArrayList<>();
        ProductInfo info = null;

        public CommodityAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Positions double as ids, so the rows have no stable ids.
            return (long) position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row inflates the item layout and caches its views in a
            // ViewHolder stored as the tag, and a recycled row reuses that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_recharge_commodity, parent, false);
                viewHolder.idText = (TextView) convertView.findViewById(R.id.commodity_id);
                viewHolder.goldText = (TextView) convertView.findViewById(R.id.comm_gold);
                viewHolder.itemArea = convertView.findViewById(R.id.item_area);
                viewHolder.stateText = (TextView) convertView.findViewById(R.id.state_id);
                viewHolder.bonusText = (TextView) convertView.findViewById(R.id.comm_bonus);
                viewHolder.firstDescText = (TextView) convertView.findViewById(R.id.recharge_first_desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Commodity item = this.items.get(position);
            viewHolder.idText.setVisibility(View.GONE);
            viewHolder.idText.setText(item.productId);
            // The row's position is stored in itemArea's tag, which onClick reads to find the
            // commodity; the adapter itself is the click listener shared by all rows.
            viewHolder.itemArea.setTag(Integer.valueOf(position));
            viewHolder.itemArea.setOnClickListener(this);


            // The first-recharge hint appears only on row 0, and only when info.first is 1.
            if (info != null && info.first == 1 && position == 0) {
                viewHolder.firstDescText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.firstDescText.setVisibility(View.GONE);
            }

            // Without containFree, the raw gold string is shown. With it, the shown amount leaves
            // out the free part and the bonus line shows that part: gold "120" with containFree
            // "20" shows 100 and a bonus of 20, while containFree "0" shows 120 and hides the
            // bonus.
            if (TextUtils.isEmpty(item.containFree)) {
                viewHolder.bonusText.setVisibility(View.GONE);
                viewHolder.goldText.setText(String.valueOf(item.gold));
            } else {
                try {
                    int gold = Integer.parseInt(item.gold);
                    int containfree = Integer.parseInt(item.containFree);
                    viewHolder.goldText.setText(String.valueOf(gold - containfree));
                    if (containfree == 0) {
                        viewHolder.bonusText.setVisibility(View.GONE);
                    } else {
                        viewHolder.bonusText.setVisibility(View.VISIBLE);
                        viewHolder.bonusText.setText(getString(R.string.recharge_bonus, String.valueOf(containfree)));
                    }

                } catch (NumberFormatException e) {
                    // A non-numeric gold or containFree value is only logged, and neither the gold
                    // nor the bonus view is updated for this row.
                    e.printStackTrace();

                }
            }


            String tips = item.moneyDesc;
            viewHolder.stateText.setText(tips);

            return convertView;
        }

        @Override
        public final void onClick(View v) {
            // Clicks less than 400 ms after the last accepted one are dropped. The time is stored
            // before the purchase starts, so a quick second tap during setup is dropped too.
            if (System.currentTimeMillis() - RechargeFragment.this.lastClickTime >(long)400) {
                RechargeFragment.this.lastClickTime = System.currentTimeMillis();
                // Purchases are skipped entirely under hasConflictC, where no pay manager is
                // built.
                if (v.getId() == R.id.item_area && !CommonConflict.hasConflictC) {
                    int pos = (Integer) v.getTag();
                    Commodity item = this.items.get(pos);
                    if (RechargeFragment.this.payMgr != null) {
                        // Records the product id (or "null") and the pay manager's state as step 1
                        // of the purchase flow.
                        new BaseTracerImpl("shorts_160002").put("kid", item == null ? "null" : item.productId).put("result", RechargeFragment.this.payMgr.state).put("userid2", AccountManager.getInstance().getCurrentAccount().uid).put("step", 1).report();
                    }
                    // A missing or inactive pay manager brings up the init-failed dialog.
                    // Dismissing that dialog opens the browser guide dialog when the alternative
                    // recharge is enabled and a link is set.
                    if (RechargeFragment.this.payMgr == null || !RechargeFragment.this.payMgr.active) {
                        CashDialog dialog = new CashDialog(RechargeFragment.this.getActivity());
                        dialog.inflateContent(R.layout.dlg_pay_init_failed);
                        ((TextView) dialog.findContentView(R.id.cash_title)).setText(R.string.init_pay_failed_title);
                        View reasonArea = dialog.findContentView(R.id.area_reason);
                        TextView reasonText = (TextView) dialog.findContentView(R.id.id_withdraw_reason);
                        reasonArea.setVisibility(View.VISIBLE);
                        reasonText.setText(R.string.init_pay_failed_explainion);
                        RechargeFragment.this.cashDialog = dialog;
                        RechargeFragment.this.cashDialog.callBack = new CashDialog.CashDialogCallBack() {
                            @Override
                            public void onConfirm() {
                                cashDialog.dismiss();
                            }

                            @Override
                            public void onDismissed() {
                                if (CloudConfigDefine.isPaypalEnabled() && !TextUtils.isEmpty(CloudConfigDefine.getRechargeLink())) {
                                    if (RechargeFragment.this.getActivity() != null
                                            && !RechargeFragment.this.getActivity().isFinishing()
                                            && !RechargeFragment.this.getActivity().isDestroyed()) {
                                        paypalDialog = new GuidePaypalToBrowserDialog(RechargeFragment.this.getActivity());
                                        paypalDialog.show();
                                    }
                                }
                            }
                        };
                        RechargeFragment.this.cashDialog.show();
                    }
                    RechargeFragment.this.payMgr.purchase(item);
                }
                if (v != null) {
                    int pos = (Integer) v.getTag();
                    this.items.get(pos);
                    FacebookHelper.getInstance();
                }

            }

        }

        /**
         * Caches a row's views so that recycled rows skip repeated findViewById calls.
         */
        final class ViewHolder {
            TextView bonusText;
            TextView goldText;
            TextView idText;
            TextView stateText;
            View itemArea;
            TextView firstDescText;

            ViewHolder() {
            }
        }
    }

}
