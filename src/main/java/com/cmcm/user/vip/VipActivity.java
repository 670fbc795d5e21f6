/*
 * Shows the VIP subscription screen: it requests the user's VIP state, and a main-thread handler
 * draws one of four layouts from it: not subscribed, subscribed with or without daily coins to
 * take, or expired. Clicks either claim the daily coins, whose reply comes back through the same
 * handler as message 2, or buy the first listed product through the payment manager. When the
 * payment manager turns busy, the account is refreshed, the state is reloaded and a coin dialog is
 * shown. Request callbacks reach the views only by sending to MessageHandler or posting to
 * MainThreadHandler. The fields vipState, productInfo and payMgr are shared by the click path and
 * the handler.
 */
package com.cmcm.user.vip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.CashDialog;
import com.cmcm.user.personal.event.VipDailyCoinEvent;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.user.vip.dialog.Get1000CoinDialog;
import com.cmcm.user.vip.request.VipCreateOrderMsg;
import com.cmcm.user.vip.request.VipDailyCoinHttpMsg;
import com.cmcm.user.vip.request.VipState;
import com.cmcm.user.vip.request.VipStateHttp;
import com.cmcm.util.CloudConfigDefine;
import com.torrovex.money.BasePayMgr;
import com.torrovex.money.GPPayMgr;
import com.torrovex.money.util.IabResult;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * Serves as the click listener for the back, subscribe and daily-coin buttons, and as the
 * UICallback that the payment manager built in onCreate reports to.
 */
public class VipActivity extends BaseActivity implements View.OnClickListener, BasePayMgr.UICallback {
    /**
     * Created in onCreate before the first request goes out, because every request callback in
     * this class sends its result here.
     */
    MessageHandler handler;
    /**
     * Kept at alpha 0 until scrolling fades it in through the listener set in onCreate.
     */
    TextView title;
    private ImageView titleBack;
    private MyScrollView scrollView;
    private LinearLayout head;
    /**
     * Replaced by each state that message 1 loads. Until then it is a freshly built VipState, and
     * the subscribe click checks its products for null or empty before using it.
     */
    private VipState vipState;
    private RoundImageView face;
    private ImageView bigCoin;
    private ImageView faceModification;
    private TextView nickname;
    private ImageView userLevel;
    private ImageView vipSmallCoin;
    private TextView openedDesc;
    private RelativeLayout dailyGoldLayout;
    private LinearLayout subscribeLayout;
    private TextView dailyGoldButton;
    private TextView outOfDateDesc;
    private TextView subscribeButton;
    private TextView price;
    /**
     * Set to the first product of a loaded state, but the subscribe click reads vipState.products
     * directly.
     */
    private VipState.VipStateOtherInfo productInfo;
    private VipCreateOrderMsg.Order order;
    /**
     * Handed to the payment manager, and shown or hidden by onProgressChanged.
     */
    private RelativeLayout rechargeProgress;

    /**
     * Opens the screen only for a non-null context and only while the cloud config reports VIP as
     * enabled; otherwise it returns without doing anything.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        if (!CloudConfigDefine.isVipEnabled()) {
            return;
        }
        context.startActivity(new Intent(context, VipActivity.class));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_vip);

        // Only the back and subscribe buttons get the click listener here; the state handler later
        // wires or clears the daily-coin button to match the loaded state.
        titleBack = (ImageView) findViewById(R.id.vip_title_back);
        titleBack.setOnClickListener(this);
        bigCoin = (ImageView) findViewById(R.id.vip_big_coin);
        face = (RoundImageView) findViewById(R.id.vip_face);
        bigCoin = (ImageView) findViewById(R.id.vip_big_coin);
        faceModification = (ImageView) findViewById(R.id.vip_face_modification);
        nickname = (TextView) findViewById(R.id.vip_nickname);
        userLevel = (ImageView) findViewById(R.id.vip_user_level);
        vipSmallCoin = (ImageView) findViewById(R.id.vip_vip_small_cion);
        openedDesc = (TextView) findViewById(R.id.vip_has_been_opend_dsc);
        dailyGoldLayout = (RelativeLayout) findViewById(R.id.vip_get_daily_gold_layout);
        subscribeLayout = (LinearLayout) findViewById(R.id.vip_suscribe_layout);
        outOfDateDesc = (TextView) findViewById(R.id.vip_out_of_date_desc);
        subscribeButton = (TextView) findViewById(R.id.vip_subscribe_button);
        subscribeButton.setOnClickListener(this);
        price = (TextView) findViewById(R.id.vip_price);
        rechargeProgress = (RelativeLayout) findViewById(R.id.vip_recharge_progress);
        dailyGoldButton = (TextView) findViewById(R.id.vip_get_daily_gold_button);
        title = (TextView) findViewById(R.id.vip_title);
        // The title is made VISIBLE but fully transparent, so it keeps its measured height, which
        // the scroll listener divides by.
        title.setVisibility(View.VISIBLE);
        title.setAlpha(0f);
        head = (LinearLayout) findViewById(R.id.vip_head);
        scrollView = (MyScrollView) findViewById(R.id.vip_scroll_view);
        scrollView.setScrollListerner(new MyScrollView.OnScrollListerner() {
            @Override
            public void onScrolled(int dy) {
                // Fade the title in over the first title-height of scrolling
                int absDy = Math.abs(dy);
                float alpha = 0f;
                // Worked example with a title 120 px high: dy of -60 gives 60/120 = 0.5, dy of 200
                // gives 1, and dy of 0 gives 0.
                if (absDy == 0) {
                    alpha = 0f;
                } else if (absDy > title.getHeight()) {
                    alpha = 1f;
                } else {
                    alpha = absDy * 1f / title.getHeight();
                }
                title.setAlpha(alpha);
            }
        });
        // The handler and the placeholder models must exist before loadVipState, whose callback
        // sends to handler.
        handler = new MessageHandler(this);
        vipState = new VipState();
        productInfo = new VipState.VipStateOtherInfo();
        order = new VipCreateOrderMsg.Order();
        // Message 1 hides this spinner whether or not the load succeeds.
        showLoading();
        loadVipState();


        // The manager reports back to this activity through the UICallback methods below and
        // drives rechargeProgress. The subscribe click checks its active flag before buying.
        payMgr = new GPPayMgr(4, rechargeProgress, this, new Handler());

        if (payMgr != null) {
            payMgr.onReady();
        }

        // Reports one screen-show event each time the screen is created, tagged with the current
        // uid.
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_vip_show");
        baseTracer.put("userid2", AccountManager.getInstance().getUid());
        baseTracer.put("kid", 1);
        baseTracer.report();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vip_title_back:
                finishActWithAnim();
                break;
            case R.id.vip_get_daily_gold_button:

                // The spinner is cleared by message 2 on success, or by the posted runnable on
                // failure.
                showLoading();
                VipDailyCoinHttpMsg.request(new AsyncActionCallback() {
                    @Override
                    public void onResult(int type, Object obj) {
                        // Type 1 counts as success, and the reply object is passed on as message
                        // 2, which casts it to VipDailyCoinHttpMsg.DailyCoinInfo.
                        if (type == 1) {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = obj;
                            handler.sendMessage(message);
                        } else {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    showToast(R.string.operate_failed);
                                }
                            });
                        }
                    }
                });
                break;
            case R.id.vip_subscribe_button:
                // With no payment manager, or one that is not active, a dialog explains the
                // failure and no purchase is attempted; its confirm button only dismisses it.
                if (null == payMgr || !payMgr.active) {
                    CashDialog dialog = new CashDialog(this);
                    dialog.inflateContent(R.layout.dlg_pay_init_failed);

                    TextView title = (TextView) dialog.findContentView(R.id.cash_title);
                    title.setText(R.string.init_pay_failed_title);

                    View area = dialog.findContentView(R.id.area_reason);
                    TextView description = (TextView) dialog.findContentView(R.id.id_withdraw_reason);
                    area.setVisibility(View.VISIBLE);
                    description.setText(R.string.init_pay_failed_explainion);

                    // Kept in a field so the confirm callback can reach the dialog and dismiss it.
                    cashDialog = dialog;
                    cashDialog.callBack = new CashDialog.CashDialogCallBack() {
                        @Override
                        public void onDismissed() {

                        }

                        @Override
                        public void onConfirm() {
                            cashDialog.dismiss();
                        }
                    };
                    cashDialog.show();
                    return;
                }
                // The purchase needs a loaded state with at least one product; otherwise the click
                // does nothing.
                if (vipState == null || vipState.products == null || vipState.products.size() <= 0) {
                    return;
                }
                // Only the first listed product is ever bought from this screen.
                VipState.VipStateOtherInfo vipStateOtherInfo = vipState.products.get(0);
                String mProductId = vipStateOtherInfo.productId;

                StringBuilder builder = new StringBuilder();
                builder.append("VipActivity :: onClick()");
                builder.append(" params: mProductId = [");
                builder.append(mProductId).append("]");

                // From here the payment manager takes over, and its progress, busy state and
                // outcome come back through the UICallback methods.
                payMgr.onOrderCreated(mProductId);
                break;

            default:
                break;
        }
    }

    /**
     * Fetches the VIP state. The uid is captured before the request, so the handler can tell
     * whether the account changed while the request was in flight.
     */
    private void loadVipState() {

        final String requestUid = AccountManager.getInstance().getUid();
        VipStateHttp.request(new AsyncActionCallback() {
            @Override
            public void onResult(int type, Object obj) {
                if (type == 1) {
                    Message message = new Message();
                    // Message 1 carries a loaded VipState. Other replies send message 1 without a
                    // state, which only clears the spinner.
                    message.what = 1;
                    message.obj = (VipState) obj;
                    Bundle data = new Bundle();
                    data.putString("uid", requestUid);
                    message.setData(data);
                    handler.sendMessage(message);
                } else {
                    // A failed request sends an empty message 1, which hides the spinner and
                    // leaves the views as they were.
                    handler.sendEmptyMessage(1);
                }
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (payMgr != null) {
            payMgr.release();
        }
        EventBus.getDefault().post(new VipDailyCoinEvent());
    }

    @Override
    public void onCodeChanged(int newCodeSIZE) {

    }

    @Override
    public void onBusyChanged(boolean isBusy) {
        if (isBusy) {
            showLoading();
            AccountManager.getInstance().refreshAccount(new AsyncActionCallback() {
                @Override
                public void onResult(int type, Object obj) {
                    if (type == 1) {
                        // On success the spinner stays up until the reload's message 1 hides it.
                        loadVipState();

                    } else {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                    }
                }
            });

            // The dialog and the event fire at once, without waiting for the account refresh to
            // finish.
            Get1000CoinDialog dialog = new Get1000CoinDialog(VipActivity.this);
            dialog.show();

            BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_vip_subscribe");
            baseTracer.put("userid2", AccountManager.getInstance().getUid());
            baseTracer.put("source", 1);
            baseTracer.report();
        }
    }

    @Override
    public void onProgressChanged(boolean isActive) {
        rechargeProgress.setVisibility(isActive ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onPurchaseFinished(boolean result, IabResult info) {
        String msg;
        if (result) {
            msg = getString(R.string.recharge_succ);
        } else {
            msg = getString(R.string.recharge_failed);
        }
        Toast.makeText(BloodEyeApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Built on the main thread in onCreate, so results sent from request callbacks are handled
     * where views may be touched. It holds the activity through a WeakReference. Message 1 draws a
     * VipState and message 2 handles a daily-coin reply.
     */
    final class MessageHandler extends Handler {
        private WeakReference activityRef;

        public MessageHandler(VipActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Messages that arrive after the referenced activity has been collected are dropped.
            if (this.activityRef.get() == null) {
                return;
            }
            final VipActivity activity = (VipActivity) this.activityRef.get();
            switch (msg.what) {
                case 1:


                    // The spinner is hidden first, so every message 1, including an empty one from
                    // a failed load, clears it.
                    hideLoading();

                    VipState vipState = (VipState) msg.obj;
                    if (vipState == null) {
                        return;
                    }

                    VipActivity.this.vipState = vipState;

                    // A copy of the current account gets isVip set from the state and is stored
                    // back. Status 1 gives isVip 1, while 0, 2 or any other status gives 0.
                    AccountInfo info = AccountManager.getInstance().getCurrentAccount().copy();

                    if (VipActivity.this.vipState.status == 1) {
                        info.isVip = 1;
                    } else {
                        info.isVip = 0;
                    }
                    // The state request can finish after the user has switched accounts, so the
                    // VIP flag is written back only while the current uid still matches the uid
                    // the request was made for.
                    if (AccountManager.getInstance().getUid().equals(msg.getData().getString("uid"))) {
                        AccountManager.getInstance().setAccountInfo(info);
                    }

                    // When the state lists no products, productInfo keeps its previous value.
                    if (vipState.products != null && vipState.products.size() > 0) {
                        VipActivity.this.productInfo = vipState.products.get(0);
                    }

                    // 1: not subscribed, 2: subscribed without daily coins to take,
                    // 3: subscribed with daily coins to take, 4: subscription expired
                    int vipInvoke = 1;
                    // Worked examples: status 1 with isHasDailyGold 1 gives 3; status 1 with
                    // isHasDailyGold 0 gives 2; any status other than 0, 1 or 2 keeps the starting
                    // value 1.
                    if (vipState.status == 0) {
                        vipInvoke = 1;
                    } else if (vipState.status == 1 && AccountManager.getInstance().getCurrentAccount().isHasDailyGold == 1) {
                        vipInvoke = 3;
                    } else if (vipState.status == 1 && AccountManager.getInstance().getCurrentAccount().isHasDailyGold != 1) {
                        vipInvoke = 2;
                    } else if (vipState.status == 2) {
                        vipInvoke = 4;
                    }

                    switch (vipInvoke) {
                        // The not-subscribed layout hides the face, level and coin badges and
                        // shows the big coin and the subscribe area. The price is filled only when
                        // at least one product is listed.
                        case 1:
                            activity.face.setVisibility(View.GONE);
                            activity.faceModification.setVisibility(View.GONE);
                            activity.bigCoin.setVisibility(View.VISIBLE);
                            activity.nickname.setText(R.string.vip_live_me_vip);
                            activity.userLevel.setVisibility(View.GONE);
                            activity.vipSmallCoin.setVisibility(View.GONE);
                            activity.openedDesc.setVisibility(View.GONE);
                            activity.dailyGoldLayout.setVisibility(View.GONE);
                            activity.subscribeLayout.setVisibility(View.VISIBLE);
                            activity.subscribeButton.setText(R.string.vip_subscribe);
                            if (null == vipState || vipState.products == null || vipState.products.size() <= 0) {
                                return;
                            }

                            VipState.VipStateOtherInfo stateOtherInfo1 = vipState.products.get(0);
                            activity.price.setText(stateOtherInfo1.price);
                            break;
                        case 2:
                            activity.face.setVisibility(View.VISIBLE);
                            activity.face.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);
                            activity.faceModification.setVisibility(View.VISIBLE);
                            activity.nickname.setText(AccountManager.getInstance().getCurrentAccount().nickName);

                            activity.userLevel.setVisibility(View.VISIBLE);

                            // The level is taken from the string form of mUserLevel and parsed to
                            // an int before its badge is drawn.
                            int userLevel = Integer.parseInt(String.valueOf(AccountManager.getInstance().getCurrentAccount().mUserLevel));
                            activity.userLevel.setImageBitmap(Commons.createLevelBadge(userLevel));
                            activity.vipSmallCoin.setVisibility(View.VISIBLE);
                            activity.vipSmallCoin.setImageResource(R.drawable.vip_icon_s);
                            activity.dailyGoldLayout.setVisibility(View.VISIBLE);
                            activity.openedDesc.setVisibility(View.VISIBLE);
                            activity.openedDesc.setTextColor(Color.parseColor("#99FFFFFF"));
                            activity.openedDesc.setText(R.string.vip_has_opend);
                            activity.subscribeLayout.setVisibility(View.GONE);
                            // The disabled background and the null listener leave the button
                            // inert, since no daily coins are left to take.
                            activity.dailyGoldButton.setBackground(getResources().getDrawable(R.drawable.button_a_bg_disabled));
                            activity.dailyGoldButton.setText(R.string.vip_have_received_button);
                            activity.dailyGoldButton.setOnClickListener(null);

                            activity.outOfDateDesc.setVisibility(View.GONE);
                            break;
                        case 3:
                            activity.face.setVisibility(View.VISIBLE);
                            activity.face.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);
                            activity.faceModification.setVisibility(View.VISIBLE);
                            activity.nickname.setText(AccountManager.getInstance().getCurrentAccount().nickName);

                            activity.userLevel.setVisibility(View.VISIBLE);

                            int level = Integer.parseInt(String.valueOf(AccountManager.getInstance().getCurrentAccount().mUserLevel));
                            activity.userLevel.setImageBitmap(Commons.createLevelBadge(level));

                            activity.vipSmallCoin.setVisibility(View.VISIBLE);
                            activity.vipSmallCoin.setImageResource(R.drawable.vip_icon_s);
                            activity.dailyGoldLayout.setVisibility(View.VISIBLE);
                            activity.openedDesc.setVisibility(View.VISIBLE);
                            activity.openedDesc.setTextColor(Color.parseColor("#99FFFFFF"));
                            activity.openedDesc.setText(R.string.vip_has_opend);
                            activity.subscribeLayout.setVisibility(View.GONE);
                            // Only this state connects the daily-coin button to onClick. Its
                            // background and text are left as they are.
                            activity.dailyGoldButton.setOnClickListener(VipActivity.this);
                            activity.outOfDateDesc.setVisibility(View.GONE);
                            break;
                        case 4:
                            // The expired layout shows the face without the edit icon, a dimmed
                            // coin icon and the out-of-date note, and relabels the subscribe
                            // button for renewing.
                            activity.face.setVisibility(View.VISIBLE);
                            activity.face.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);
                            activity.faceModification.setVisibility(View.GONE);
                            activity.nickname.setText(AccountManager.getInstance().getCurrentAccount().nickName);

                            activity.userLevel.setVisibility(View.VISIBLE);

                            int level1 = Integer.parseInt(String.valueOf(AccountManager.getInstance().getCurrentAccount().mUserLevel));
                            activity.userLevel.setImageBitmap(Commons.createLevelBadge(level1));

                            activity.vipSmallCoin.setVisibility(View.VISIBLE);
                            activity.vipSmallCoin.setImageResource(R.drawable.vip_icon_s_not_shine);
                            activity.dailyGoldLayout.setVisibility(View.GONE);
                            activity.openedDesc.setVisibility(View.GONE);
                            activity.outOfDateDesc.setVisibility(View.VISIBLE);
                            activity.outOfDateDesc.setText(R.string.vip_out_of_date_des);
                            activity.subscribeLayout.setVisibility(View.VISIBLE);
                            activity.subscribeButton.setText(R.string.vip_next_subscribe);

                            // As in the not-subscribed layout, the price is set only when at least
                            // one product is listed.
                            if (null == vipState || vipState.products == null || vipState.products.size() <= 0) {
                                return;
                            }

                            VipState.VipStateOtherInfo stateOtherInfo = vipState.products.get(0);
                            activity.price.setText(stateOtherInfo.price);
                            break;
                        default:

                            break;
                    }


                    break;
                case 2:
                    hideLoading();
                    // Message 2 carries the daily-coin reply, and a null reply only clears the
                    // spinner.
                    final VipDailyCoinHttpMsg.DailyCoinInfo dailyCoinInfo = (VipDailyCoinHttpMsg.DailyCoinInfo) msg.obj;
                    if (dailyCoinInfo == null) {
                        return;
                    }

                    // Only a reply whose isGet equals VipDailyCoinHttpMsg.defaultType triggers the
                    // account refresh and redraw; any other value leaves the screen unchanged.
                    if (dailyCoinInfo.isGet == VipDailyCoinHttpMsg.defaultType) {
                        showLoading();
                        AccountManager.getInstance().refreshAccount(new AsyncActionCallback() {
                            @Override
                            public void onResult(final int type, Object obj) {
                                // The refresh result is moved to the main thread before any view
                                // is touched, and the spinner is hidden whatever the result.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        if (type == 1) {
                                            // Daily coins were taken: show the subscribed state without them
                                            activity.face.setVisibility(View.VISIBLE);
                                            activity.face.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);
                                            activity.faceModification.setVisibility(View.VISIBLE);
                                            activity.nickname.setText(AccountManager.getInstance().getCurrentAccount().nickName);

                                            activity.userLevel.setVisibility(View.VISIBLE);

                                            int userLevel = Integer.parseInt(String.valueOf(AccountManager.getInstance().getCurrentAccount().mUserLevel));
                                            activity.userLevel.setImageBitmap(Commons.createLevelBadge(userLevel));
                                            activity.vipSmallCoin.setVisibility(View.VISIBLE);
                                            activity.vipSmallCoin.setImageResource(R.drawable.vip_icon_s);
                                            activity.dailyGoldLayout.setVisibility(View.VISIBLE);
                                            activity.openedDesc.setVisibility(View.VISIBLE);
                                            activity.openedDesc.setTextColor(Color.parseColor("#99FFFFFF"));
                                            activity.openedDesc.setText(R.string.vip_has_opend);
                                            activity.subscribeLayout.setVisibility(View.GONE);
                                            activity.dailyGoldButton.setBackground(getResources().getDrawable(R.drawable.button_a_bg_disabled));
                                            activity.dailyGoldButton.setText(R.string.vip_have_received_button);
                                            activity.dailyGoldButton.setOnClickListener(null);

                                            activity.outOfDateDesc.setVisibility(View.GONE);
                                        }
                                    }
                                });


                            }
                        });
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Holds the dialog shown when the payment manager is not ready, so its confirm callback can
     * dismiss it.
     */
    CashDialog cashDialog;

    /**
     * Assigned only in onCreate and released in onDestroy.
     */
    private BasePayMgr payMgr = null;

    /**
     * Each result is offered to the payment manager first, and super.onActivityResult runs only
     * when handleActivityResult returns true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (payMgr.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
