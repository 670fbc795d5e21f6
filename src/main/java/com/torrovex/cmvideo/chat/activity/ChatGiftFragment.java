/*
 * Runs the gift bar of a live chat screen. It shows the gifts for the current live id as swipeable
 * grid pages with page dots, and turns a grid click into a send request. Each request's reply
 * updates the stored coin or star balance and posts a chat message on the EventBus. Gift data
 * arrive in onGiftsLoaded and are kept in giftMap, keyed by live id; refreshGiftPages then slices
 * the list into GiftGridFragment pages on the main thread. A click passes level, VIP and balance
 * checks, then recordGiftClick and showComboView, and then goes to one of several request types
 * chosen by the gift's animation type. The VIP, coin and recharge dialogs share the dialog,
 * payManager and dialogLock fields, and each takes the lock before it shows.
 */
package com.torrovex.cmvideo.chat.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.game.christmas.message.ChristmasSendGiftMessage;
import com.cmcm.game.halloween.SendGiftByTypeMessage;
import com.cmcm.game.voice.message.SendVoteMessage;
import com.cmcm.game.voice.model.Ticket;
import com.cmcm.game.voice.util.RankGameSender;
import com.cmcm.game.voice.view.VoteProgressView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.bo.StartAdBO;
import com.cmcm.user.ad.presenter.util.AdDispatcherUtil;
import com.cmcm.user.ad.view.dialog.BeforeRechargeDialogManager;
import com.cmcm.user.ad.view.dialog.CountDownToast;
import com.cmcm.user.ad.view.dialog.RechargeDialog;
import com.cmcm.user.dialog.CashDialog;
import com.cmcm.user.vip.VipActivity;
import com.cmcm.user.vip.dialog.Get1000CoinDialog;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.view.CustomViewPager;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.RoundProgressBar;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.ComboViewManager;
import com.torrovex.cmvideo.chat.gift.BonusManager;
import com.torrovex.cmvideo.chat.gift.GiftsListManager;
import com.torrovex.cmvideo.chat.gift.SendBonusResult;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.StarMsgContent;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.torrovex.cmvideo.chat.util.TrickyLog;
import com.torrovex.cmvideo.chat.util.WatchSource;
import com.torrovex.cmvideo.chat.view.CenterImageSpan;
import com.torrovex.cmvideo.chat.view.StrokeTextView;
import com.torrovex.money.BasePayMgr;
import com.torrovex.money.GPPayMgr;
import com.torrovex.money.util.Gift;
import com.torrovex.money.util.IabResult;
import com.torrovex.money.util.SpendGiftMessage;
import com.torrovex.money.util.SpendStarMessage;
import com.torrovex.tasksystem.TaskManager;
import com.torrovex.tasksystem.TaskRequestManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the ad-stat, bonus and gift-list callback interfaces, so ad presenters and
 * GiftsListManager can call back into it; onViewCreated passes this fragment to
 * GiftsListManager.fetchAreaGiftList as the receiver of the loaded gift map.
 */
public class ChatGiftFragment extends Fragment implements AdDialogPresenter.ADStats,BonusManager.BonusComingInterface, GiftsListManager.GiftsCommingInterface {

    public static final String TAG = ChatGiftFragment.class.getCanonicalName();

    /**
     * Feeds the ViewPager from a plain list of GiftGridFragment pages. refreshGiftPages swaps that
     * list in place and calls notifyDataSetChanged, so the adapter holds no other state of its
     * own.
     */
    final class GiftPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Replaced as a whole by refreshGiftPages rather than edited item by item; its size is the
         * page count the pager sees.
         */
        private List<GiftGridFragment> fragments;

        public GiftPagerAdapter(FragmentManager fm, List<GiftGridFragment> list) {
            super(fm);
            fragments = list;
        }

        @Override
        public Fragment getItem(int position) {
            // A position at or past the end yields null instead of letting List.get throw
            // IndexOutOfBoundsException.
            if (position >= fragments.size()) {
                return null;
            }
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;      // pages are recreated on every notifyDataSetChanged
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    View rootView;

    private ViewGroup giftContainer;
    private CustomViewPager viewPager;
    private LinearLayout dotGroup;
    /**
     * Created anew each time the VIP dialog is built, and released by that dialog's dismiss
     * listener; onActivityResult forwards billing results to it while it exists.
     */
    GPPayMgr payManager;
    /**
     * Supplies the VIP price text and the order title; when it is null the dialog keeps the price
     * text from its layout and the buy button places no order.
     */
    ChatFraWatchLive.BuyVIPInterface buyVipCallback;
    TextView coinInfoText;
    TextView starInfoText;
    private GiftPagerAdapter giftAdapter;

    /**
     * Number of gifts on one grid page: 8 in portrait and 7 in landscape, as set in
     * onConfigurationChanged. refreshGiftPages also derives the grid column count from it: 4 when
     * it is 8, and 7 otherwise.
     */
    private int pageSize = 8;

    Activity hostActivity;
    /**
     * Holds the type 100 gifts that onGiftsLoaded takes out of the list. When its first entry is
     * still in gifts, ticket gifts are re-inserted one slot later.
     */
    public ArrayList<Gift> firstGifts;

    /**
     * Holds the list for the current live id. getGiftsFor returns the very List object stored in
     * giftMap, so removals and insertions here change giftMap's entry as well.
     */
    List<Gift> gifts = null;
    Map<String, List<Gift>> giftMap = null;

    /**
     * Index of the page whose dot is enabled. onPageSelected disables this dot before it enables
     * the new one, so the value has to stay below the number of dots.
     */
    private int currentPage = 0;

    private RechargeDialog rechargeDialog = null;
    /**
     * Time of the last openRecharge call that actually opened something; it is used to drop repeat
     * calls that come within one second.
     */
    private long lastRechargeTime = 0;
    private ChatFraWatchLive.IAnimCallback animCallback = null;
    private ChatFraWatchLive.IHalloweenCallback halloweenCallback;
    ChatFraWatchLive.GuideGiftInterface guideGiftCallback;
    private ChatFraWatchLive.ILevelGiftCallback levelGiftCallback = null;

    String anchorId;
    private ComboViewManager comboViewManager;

    private CountDownToast countDownToast = null;

    private TextView topFansText = null;

    String liveId;

    /**
     * Lock shared with other dialog owners. canShowDialog returns false while it is null, so none
     * of this fragment's exclusive dialogs appear until the lock is set.
     */
    ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock;
    /**
     * Set in onResume and cleared in onPause; openRecharge does nothing while it is false.
     */
    boolean resumed;

    /**
     * Asks the shared lock on behalf of this fragment. Each successful call has to be matched by
     * dialogLock.unlock(this); the dismiss listeners of the VIP and coin dialogs do that unlock.
     */
    final boolean canShowDialog() {
        return dialogLock != null ? dialogLock.tryLock(this) : false;
    }

    /**
     * Forwards the result to both the recharge dialog and the billing manager, since either of
     * them may have started the activity. Each is null-checked because either may not exist at
     * this point.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (rechargeDialog != null) {
            rechargeDialog.onActivityResult(requestCode, resultCode, data);
        }
        if (payManager != null) {
            payManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the page dots in step with the pager, and clears the combo counter once the user
     * starts dragging between pages.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

            // Only a real drag, with both a non-zero offset and non-zero pixels, resets the combo;
            // the settled callback at offset 0 leaves it running.
            if (positionOffset != 0 && positionOffsetPixels != 0
                    && comboViewManager != null) {
                comboViewManager.reset();
            }

        }

        @Override
        public void onPageSelected(int position) {

            // Relies on a dot existing at both indexes; refreshGiftPages builds one dot per page
            // and enables the dot at index 0.
            dotGroup.getChildAt(currentPage).setEnabled(false);
            dotGroup.getChildAt(position).setEnabled(true);
            currentPage = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Registers for EventBus events here, which are StartAdBO deliveries to onEventMainThread, and
     * inflates the layout without attaching it. onDestroy undoes the registration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        EventBus.getDefault().register(this);


        return View.inflate(getActivity(), R.layout.chat_gift_viewpager_fragment,
                null);

    }

    /**
     * Handed to every GiftGridFragment page. onGiftClicked is the entry point for sending a gift,
     * and the other four methods pass the halloween callback's progress through to the grid.
     */
    GiftGridFragment.GiftGridInterface gridCallback
            = new GiftGridFragment.GiftGridInterface() {

        @Override
        public void onGiftClicked(final GiftGridFragment.GiftClickedEvent event,
                                  Rect targetFrame) {
            // Wraps the whole click, so a runtime exception such as a NumberFormatException from a
            // non-numeric gift.gold is printed and the click is dropped.
            try {
                final Gift gift = event.gift;
                long level = AccountManager.getInstance().getCurrentAccount().mUserLevel;
                int gold = AccountManager.getInstance().getCurrentAccount().gold;
                int star = AccountManager.getInstance().getCurrentAccount().star;
                // gift.gold is the price as a string. It is compared with the gold balance for
                // coin gifts, and with the star balance for special-type gifts.
                int targetGold = Integer.valueOf(gift.gold);


                // Logs the click context before any of the checks below, so clicks that are later
                // rejected are logged as well.
                KewlLiveLogger.log("ChatGiftFra:onGiftClick uid: "
                        + AccountManager.getInstance().getUid() + " vid: " + liveId
                        + " giftName: " + gift.giftName + " AnimationType: " + gift.animationType
                        + " isVipGift: " + gift.isVip()
                        + " userlevel: " + level + " currentGold: " + gold
                        + " targetGold: " + targetGold);

                // Gifts with animation type 3000 are sent through BonusManager, and they skip the
                // level, VIP, click-record and combo steps below.
                if(gift.animationType == 3000)
                {
                    int needGold = Integer.parseInt(gift.gold);
                    int accountGold = AccountManager.getInstance().getCurrentAccount().gold;

                    new BaseTracerImpl("shorts_Database_Click")
                            .putString("userid2", AccountManager.getInstance().getUid())
                            .putString("liveid2", liveId)
                            .putInt("coins", accountGold)
                            .putInt("isbroadcaster", 1)
                            .report();
                    // Balance check done before any request. For example, with needGold 500 and
                    // 300 in the account, the no-money toast appears and recharge opens without
                    // contacting the server.
                    if (needGold > accountGold) {
                        CustomToast.show(getActivity(), getString(R.string.chat_gift_send_no_money), 1000);
                        openRecharge();
                        return;
                    }

                    // The BonusManager instance is fetched before the static sendBonusMessage
                    // call.
                    BonusManager.getInstance();
                    // The reply can arrive on another thread, so it is handled in a Runnable on
                    // the UI thread. That Runnable first drops the reply if the host activity is
                    // destroyed or finishing.
                    BonusManager.sendBonusMessage(liveId, new AsyncActionCallback() {
                        @Override
                        public void onResult(final int code, final Object msg) {
                            MainThreadHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (hostActivity != null) {
                                        if (hostActivity.isDestroyed()) {
                                            return;
                                        }
                                        if (hostActivity.isFinishing()) {
                                            return;
                                        }
                                        // Code 2 together with a SendBonusResult payload is shown
                                        // as not enough money and opens recharge. Code 2 with any
                                        // other payload shows the generic send error.
                                        if (code == 2) {
                                            if (msg != null && msg instanceof SendBonusResult) {
                                                CustomToast.show(hostActivity, hostActivity.getString(R.string.chat_gift_send_no_money), 1000);
                                                openRecharge();
                                            } else {
                                                Toast.makeText(hostActivity, hostActivity.getString(R.string.send_error), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // Any other code counts as success, and the payload is
                                            // expected to be a SendBonusResult. Only the stored
                                            // gold changes here; coinInfoText picks up the new
                                            // value on onResume.
                                            SendBonusResult result = (SendBonusResult) msg;
                                            AccountManager.getInstance().setGold(result.remainGold);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
                // Level gate. For example, with levelRequired 10 and user level 7, the
                // level_no_reach text formatted with 10 is shown and nothing is sent.
                if (level < gift.levelRequired) {
                    String levelRequired = String.format(
                            getResources().getString(R.string.level_no_reach),
                            gift.levelRequired);
                    Toast.makeText(getActivity(), levelRequired, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A VIP gift clicked by a non-VIP account opens the VIP dialog instead of being
                // sent; VIP accounts fall through to the normal send path.
                if (gift.isVip()) {

                    if (!AccountManager.getInstance().getCurrentAccount().isVip()) {
                        // The dialog is skipped when the host is gone, when one is already on
                        // screen, or when the shared lock is refused. canShowDialog comes last
                        // because a granted lock must be released by the dismiss listener set
                        // below.
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            return;
                        }

                        if (dialog != null && dialog.isShowing()) {
                            return;
                        }
                        if (!canShowDialog()) {
                            return;
                        }

                        // A new Dialog is built on every show, with the same setup as the status 3
                        // branch of the spend reply further down.
                        dialog = new Dialog(hostActivity, R.style.anchorDialog);

                        Window mwindow = dialog.getWindow(); // 得到对话框
                        mwindow.setGravity(Gravity.CENTER);
                        mwindow.setWindowAnimations(R.style.anchor_dialog_anim); // 设置窗口弹出动画
                        dialog.setCanceledOnTouchOutside(true); // 设置点击外围解散
                        WindowManager.LayoutParams lp = mwindow.getAttributes(); // 获取对话框当前的参数值

                        dialog.onWindowAttributesChanged(lp);
                        // requestWindowFeature has to run before setContentView, because Android
                        // refuses window features once content has been added.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_vip_forbid);
                        // Releases the shared lock and the billing manager on every dismissal: the
                        // close button, a touch outside, the more link, or the end of a purchase
                        // in payCallback.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (dialogLock != null) {
                                    dialogLock.unlock(ChatGiftFragment.this);
                                }
                                if (payManager != null) {
                                    payManager.release();
                                }
                            }
                        });

                        RelativeLayout vipForbidLayout = (RelativeLayout) dialog.findViewById(R.id.vip_forbid_layout);
                        payProgressView = vipForbidLayout.findViewById(R.id.layout_recharge_progress);
                        // The billing manager is built for this dialog, bound to its progress view
                        // and to payCallback, then readied and attached to the host before the buy
                        // button can place an order.
                        payManager = new GPPayMgr(2, payProgressView, payCallback, new Handler());
                        payManager.onReady();
                        payManager.attachActivity(hostActivity);
                        TextView vipPrice = (TextView) vipForbidLayout.findViewById(R.id.vip_price);
                        if (buyVipCallback != null) {
                            vipPrice.setText(buyVipCallback.getVipDesc());
                        }

                        TextView moneTv = (TextView) vipForbidLayout.findViewById(R.id.more_tv);
                        moneTv.getPaint().setFlags(8);
                        moneTv.getPaint().setAntiAlias(true);

                        // All three controls share payClickListener, which branches on the view
                        // id.
                        moneTv.setOnClickListener(payClickListener);
                        ((TextView) vipForbidLayout.findViewById(R.id.buy_tv)).setOnClickListener(payClickListener);
                        ((ImageView) vipForbidLayout.findViewById(R.id.close_iv)).setOnClickListener(payClickListener);

                        dialog.show();

                        // Reports that the VIP dialog and the VIP gift were shown; the return then
                        // ends the click without sending anything.
                        new BaseTracerImpl("shorts_vip_show")
                                .putString("userid2", AccountManager.getInstance().getUid())
                                .putInt("kid", 2)
                                .report();

                        new BaseTracerImpl("shorts_vipgift_show")
                                .putString("userid2", AccountManager.getInstance().getUid())
                                .putString("giftid", gift.giftId)
                                .report();

                        return;
                    }
                }

                // clickRecords counts repeated clicks per gift id, for the shorts_70021 report.
                // tag is 1 on a gift's first click, and otherwise the stored count plus 1. The
                // block does nothing while clickRecords is null.
                long currentTime = System.currentTimeMillis();
                int tag = 1;
                if (clickRecords != null && clickRecords.get(gift.giftId) != null) {
                    ClickRecord clickRecord = clickRecords.get(gift.giftId);
                    // For example, on a third click of the same gift the stored count 2 gives tag
                    // 3, and time3 is the number of milliseconds since the second click.
                    tag += clickRecord.count;
                    long lastTime = clickRecord.timeMillis;

                    // Guarded because Integer.parseInt throws on a non-numeric giftId, and a
                    // failed report must not stop the send.
                    try {
                        new BaseTracerImpl("shorts_70021")
                                .putInt("kid", Integer.parseInt(gift.giftId))
                                .putInt("shortsd", gold)
                                .putInt("tag", tag)
                                .putInt("time3", (int) (currentTime - lastTime))
                                .putString("liveid2", liveId)
                                .putString("userid2", AccountManager.getInstance().getUid())
                                .report();
                    } catch (Exception e) {

                    }
                }
                // Stores this click as the new record, replacing the old one, so the next click
                // adds one to it.
                if (clickRecords != null) {
                    ClickRecord clickRecord1 = new ClickRecord();
                    clickRecord1.count = tag;
                    clickRecord1.timeMillis = currentTime;
                    clickRecords.put(gift.giftId, clickRecord1);
                }

                // Special-type gifts are paid in stars and checked against the star balance; all
                // others are paid in gold. A special gift with too few stars does nothing further,
                // not even opening recharge.
                if (gift.isSpecialType()) {
                    if (star >= targetGold) {
                        // Tells the level-gift callback that a gift with a level requirement went
                        // out. It fires before the server has answered.
                        if (gift.levelRequired > 0 && levelGiftCallback != null) {
                            levelGiftCallback.onLevelGiftDone();
                        }
                        // Has to run before clickBean is read: it decides whether this click
                        // continues a combo, and it sets clickCount and timeText.
                        recordGiftClick(gift);
                        // Copies the count now because clickBean keeps changing with later clicks
                        // before this request's reply arrives.
                        final int textCount = clickBean.clickCount;
                        // Stores the combo's start-time text on the shared Gift object. The star
                        // message reads it back as its tag, and coin messages read it as their
                        // order stamp.
                        gift.tag = clickBean.timeText;
                        showComboView(gift, targetFrame, textCount);
                        // The star request carries the gift id, live id, the combo start text, the
                        // count within the combo and the current watch source.
                        SpendStarMessage message = new SpendStarMessage(gift.giftId, liveId,
                                clickBean.timeText,
                                clickBean.clickCount,
                                WatchSource.getInstance().source,
                                new AsyncActionCallback() {


                                    @Override
                                    public void onResult(final int result,
                                                         final Object obj) {

                                        MainThreadHandler.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ChatGiftFragment.this == null || getActivity() == null) {
                                                    return;
                                                }


                                                // Anything other than result 1 with a
                                                // SpendStarMessage.Result payload is treated as a
                                                // failed send.
                                                if (result != 1 || obj == null
                                                        || (!(obj instanceof SpendStarMessage.Result))) {
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.chat_gift_send_failure), 1000);
                                                    return;
                                                }

                                                SpendStarMessage.Result r = (SpendStarMessage.Result) obj;
                                                // Status 1 stores and shows the remaining stars. A
                                                // reply with 0 before and 0 after posts no chat
                                                // message.
                                                if (r.status == 1) {
                                                    AccountManager.getInstance().setStar(r.remainStar);
                                                    starInfoText.setText(r.remainStar + "");

                                                    if (r.preStar == 0 && r.remainStar == 0) {
                                                        return;
                                                    }

                                                    if (gift == null || TextUtils.isEmpty(gift.giftId)) {
                                                        return;
                                                    }

                                                    StarMsgContent msgContent = new StarMsgContent(
                                                            AccountManager.getInstance().getCurrentAccount().nickName,
                                                            AccountManager.getInstance().getCurrentAccount().headImgUrl,
                                                            AccountManager.getInstance().getCurrentAccount().uid,
                                                            gift.imageUrl,
                                                            gift.giftName,
                                                            gift.tag,
                                                            textCount,
                                                            gift.sticker,
                                                            gift.animationType, gift.gold, "");
                                                    msgContent.setIsMine(true);

                                                    // Posting the StarMsgContent, marked as the user's
                                                    // own, on the EventBus lets chat subscribers display
                                                    // the gift.
                                                    EventBus.getDefault().post(msgContent);

                                                    return;
                                                }

                                                // Status 2 is shown as not enough stars; any other
                                                // status falls through to the generic failure toast.
                                                if (r.status == 2) {
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.chat_gift_send_no_star), 1000);
                                                    return;
                                                }

                                                CustomToast.show(getActivity(),
                                                        getString(R.string.chat_gift_send_failure), 1000);
                                            }
                                        });

                                    }
                                });

                        // Queues the request; the callback above runs when it completes.
                        HttpManager.getInstance().add(message);
                    }

                } else { // Coins
                    // Coin gifts: with too little gold, the else branch at the end opens recharge
                    // and builds no request.
                    if (gold >= targetGold) {
                        if (gift.levelRequired > 0 && levelGiftCallback != null) {
                            levelGiftCallback.onLevelGiftDone();
                        }

                        recordGiftClick(gift);

                        final int textCount = clickBean.clickCount;
                        gift.tag = clickBean.timeText;
                        showComboView(gift, targetFrame, textCount);

                        // The request is built only while the fragment is attached, because the
                        // reply handlers use getString and getActivity.
                        if (isAdded()) {
                            // The animation type selects the sender: 4000 uses
                            // SendGiftByTypeMessage, 4200 to 4202 use ChristmasSendGiftMessage,
                            // 4300 and 4301 go through RankGameSender, and any other type uses
                            // SpendGiftMessage.
                            boolean isHalloweenGift = (gift.animationType == 4000);
                            boolean isTicketGift = (gift.animationType == 4300 ||
                                    gift.animationType == 4301);
                            boolean isChristmasGift = (gift.animationType == 4200
                                    || gift.animationType == 4201
                                    || gift.animationType == 4202);

                            // Stays null on the ticket path, which sends through rankGameSender
                            // instead.
                            SessionManager.BaseSessionHttpMsg2 message = null;
                            if (isHalloweenGift) {
                                message = new SendGiftByTypeMessage(liveId, new AsyncActionCallback() {

                                    @Override
                                    public void onResult(final int result, final Object obj) {
                                        MainThreadHandler.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ChatGiftFragment.this == null || getActivity() == null) {
                                                    return;
                                                }
                                                KewlLiveLogger.log("ChatGiftFra:onResult uid: "
                                                        + AccountManager.getInstance().getUid() + " vid: " + liveId
                                                        + " Halloween giftName: " + gift.giftName + " result: " + result + " count: " + textCount);
                                                // On this path any result other than 1 shows the
                                                // failure toast.
                                                if (result != 1) {
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.chat_gift_send_failure), 1000);
                                                    return;
                                                }
                                                // A result of 1 is expected to carry a
                                                // SendGiftByTypeMessage.Result.
                                                SendGiftByTypeMessage.Result r = (SendGiftByTypeMessage.Result) obj;
                                                // Status 1 stores and shows the gold. Status 0 means
                                                // not enough gold and opens recharge, status 2
                                                // returns silently, and any other status shows the
                                                // failure toast.
                                                if (r.status == 1) {
                                                    AccountManager.getInstance().setGold(r.remainGold);
                                                    coinInfoText.setText(r.remainGold + "");
                                                    if (r.leftLife == 0 && r.remainGold == 0) { // 0
                                                        // progress
                                                        // show
                                                        // recharge
                                                        // dialog
                                                        openRecharge();
                                                        return;
                                                    }
                                                    if (gift != null && !TextUtils.isEmpty(gift.giftId)) {
                                                        // Passes r.leftLife to the constructor and then sets
                                                        // curLife to -1. The Christmas and normal paths do
                                                        // the reverse: they pass -1 and set the life value
                                                        // from the reply.
                                                        GiftMsgContent msgContent = new GiftMsgContent(
                                                                AccountManager.getInstance().getCurrentAccount().nickName,
                                                                AccountManager.getInstance().getCurrentAccount().headImgUrl,
                                                                AccountManager.getInstance().getCurrentAccount().uid,
                                                                gift.imageUrl,
                                                                gift.giftName,
                                                                1,
                                                                gift.gold,
                                                                "", 0, AccountManager.getInstance().getCurrentAccount().is_verified, 0,
                                                                gift.animationType, "",
                                                                gift.sticker, r.leftLife, 0);
                                                        msgContent.setIsMine(true);
                                                        msgContent.setOrderStamp(gift.tag);
                                                        msgContent.setGiftCount(textCount);
                                                        msgContent.setCurLife(-1);

                                                        EventBus.getDefault().post(msgContent);
                                                    }

                                                    // Reports the successful send. Integer.parseInt on
                                                    // giftId or gold can throw, so the report is
                                                    // guarded.
                                                    try {
                                                        new BaseTracerImpl("shorts_sendgift_success")
                                                                .putInt("kid", Integer.parseInt(gift.giftId))
                                                                .putInt("gold", Integer.parseInt(gift.gold))
                                                                .putString("senduid", AccountManager.getInstance().getUid())
                                                                .putString("secvuid", secVuid)
                                                                .putString("liveid2", liveId)
                                                                .report();
                                                    } catch (Exception e) {

                                                    }
                                                    // Fetches the TaskManager instance before the static
                                                    // canBroadcast check; when the check passes, task
                                                    // "5" is consumed, keyed by the activity's hash
                                                    // code.
                                                    TaskManager.getInstance();
                                                    if (TaskManager.canBroadcast(5)) {
                                                        TaskRequestManager.getInstance().consumeTask(AccountManager
                                                                .getInstance().getUid(), "5", getActivity().hashCode());
                                                    }
                                                    return;
                                                } else if (r.status == 0) {
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.chat_gift_send_no_money), 1000);
                                                    openRecharge();
                                                    return;
                                                } else if (r.status == 2) {
                                                    return;
                                                }
                                                CustomToast.show(getActivity(),
                                                        getString(R.string.chat_gift_send_failure), 1000);
                                            }
                                        });
                                    }
                                });
                            } else if (isChristmasGift) {
                                message = new ChristmasSendGiftMessage(liveId, AccountManager.getInstance().getUid(),
                                        gift.animationType, new AsyncActionCallback() {

                                    @Override
                                    public void onResult(final int result, final Object obj) {
                                        MainThreadHandler.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ChatGiftFragment.this == null || getActivity() == null) {
                                                    return;
                                                }
                                                KewlLiveLogger.log("ChatGiftFra:onResult uid: "
                                                        + AccountManager.getInstance().getUid() + " vid: " + liveId
                                                        + " Christmas giftName: " + gift.giftName + " result: " + result + " count: " + textCount);
                                                // On the Christmas path a failed result returns
                                                // without any toast.
                                                if (result != 1) {
                                                    return;
                                                }

                                                ChristmasSendGiftMessage.Result r = (ChristmasSendGiftMessage.Result) obj;
                                                // Status 1 stores the gold, and when both curLife
                                                // and gold are 0 it opens recharge instead of
                                                // posting. Status 0 is not enough money, status 2
                                                // shows ghost_coming_soon, and other statuses show
                                                // nothing.
                                                if (r.status == 1) {
                                                    AccountManager.getInstance().setGold(r.remainGold);
                                                    coinInfoText.setText(r.remainGold + "");
                                                    if (r.curLife == 0 && r.remainGold == 0) { // 0
                                                        // progress
                                                        // show
                                                        // recharge
                                                        // dialog
                                                        openRecharge();
                                                        return;
                                                    }

                                                    if (gift != null && !TextUtils.isEmpty(gift.giftId)) {
                                                        GiftMsgContent msgContent = new GiftMsgContent(
                                                                AccountManager.getInstance().getCurrentAccount().nickName,
                                                                AccountManager.getInstance().getCurrentAccount().headImgUrl,
                                                                AccountManager.getInstance().getCurrentAccount().uid,
                                                                gift.imageUrl,
                                                                gift.giftName,
                                                                1,
                                                                gift.gold,
                                                                "", 0, AccountManager.getInstance().getCurrentAccount().is_verified, 0,
                                                                gift.animationType, "",
                                                                gift.sticker, -1, 0);
                                                        msgContent.setIsMine(true);
                                                        msgContent.setOrderStamp(gift.tag);
                                                        msgContent.setGiftCount(textCount);
                                                        msgContent.setCurLife(r.curLife);

                                                        EventBus.getDefault().post(msgContent);
                                                    }

                                                    try {
                                                        new BaseTracerImpl("shorts_sendgift_success")
                                                                .putInt("kid", Integer.parseInt(gift.giftId))
                                                                .putInt("gold", Integer.parseInt(gift.gold))
                                                                .putString("senduid", AccountManager.getInstance().getUid())
                                                                .putString("secvuid", secVuid)
                                                                .putString("liveid2", liveId)
                                                                .report();
                                                    } catch (Exception e) {

                                                    }
                                                    TaskManager.getInstance();
                                                    if (TaskManager.canBroadcast(5)) {
                                                        TaskRequestManager.getInstance().consumeTask(AccountManager
                                                                .getInstance().getUid(), "5", getActivity().hashCode());
                                                    }
                                                    return;
                                                } else if (r.status == 0) {
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.chat_gift_send_no_money), 1000);
                                                    openRecharge();
                                                    return;
                                                } else if (r.status == 2) {
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.ghost_coming_soon), 1000);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else if (isTicketGift) {
                                // Ticket gifts are voted through rankGameSender, using the combo
                                // count and clickBean.giftId, and never go through HttpManager.
                                rankGameSender.sendVote(secVuid, liveId, textCount, clickBean.giftId,
                                        new RankGameSender.IVoteResult() {
                                    @Override
                                    public void onVoteResult(SendVoteMessage.Result result) {
                                        // A null result is shown as a failed vote.
                                        if(result!=null){
                                            KewlLiveLogger.log("ChatGiftFra:onResult uid: "
                                                    + AccountManager.getInstance().getUid() + " vid: " + liveId
                                                    + " RankGame giftName: " + gift.giftName + " result: " + result.status + " count: " + textCount);
                                            switch (result.status){
                                                case 1:
                                                    // The bar, the coin text and the stored gold change
                                                    // only when the reported anchor vote is at least the
                                                    // bar's current value. For example, current 120 with
                                                    // a reply of 110 leaves all three unchanged.
                                                    if(result.anchorVote >= voteProgress.getCurProgress()){
                                                        voteProgress.updateProgress(result.anchorVote);
                                                        coinInfoText.setText(result.remainGold + "");
                                                        AccountManager.getInstance().setGold(result.remainGold);
                                                    }

                                                    if (gift != null && !TextUtils.isEmpty(gift.giftId)) {
                                                        // Uses the constructor that takes the combo tag and
                                                        // the server's giftCount, then copies the vote id,
                                                        // gap, rank and vote total onto the message.
                                                        GiftMsgContent msgC = new GiftMsgContent(
                                                                AccountManager.getInstance().getCurrentAccount().nickName,
                                                                AccountManager.getInstance().getCurrentAccount().headImgUrl,
                                                                AccountManager.getInstance().getCurrentAccount().uid,
                                                                gift.imageUrl,
                                                                gift.giftName,
                                                                1,
                                                                gift.gold,
                                                                gift.tag, result.giftCount,
                                                                AccountManager.getInstance().getCurrentAccount().is_verified,
                                                                0, gift.animationType, "",
                                                                gift.sticker);
                                                        msgC.setIsMine(true);
                                                        msgC.setVoteid(result.voteId);
                                                        msgC.setAnchorGap(result.anchorGap);
                                                        msgC.setAnchorRank(result.anchorRank);
                                                        msgC.setAnchorVote(result.anchorVote);

                                                        EventBus.getDefault().post(msgC);
                                                    }

                                                    try {
                                                        new BaseTracerImpl("shorts_sendgift_success")
                                                                .putInt("kid", Integer.parseInt(gift.giftId))
                                                                .putInt("gold", Integer.parseInt(gift.gold))
                                                                .putString("senduid", AccountManager.getInstance().getUid())
                                                                .putString("secvuid", secVuid)
                                                                .putString("liveid2", liveId)
                                                                .report();
                                                    } catch (Exception e) {

                                                    }
                                                    break;
                                                // Status 0 and unknown statuses both show
                                                // vote_failed; status 2 means not enough gold and
                                                // opens recharge.
                                                case 0:
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.vote_failed), 1000);
                                                    break;
                                                case 2:
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.chat_gift_send_no_money), 1000);
                                                    openRecharge();
                                                    break;
                                                default:
                                                    CustomToast.show(getActivity(),
                                                            getString(R.string.vote_failed), 1000);
                                                    break;
                                            }
                                            return;
                                        }
                                        CustomToast.show(getActivity(),
                                                getString(R.string.vote_failed), 1000);
                                    }
                                });
                            }
                            else {
                                // Type 100 gifts are sent only on the first click of a combo;
                                // later clicks within the combo window return here without a
                                // request.
                                if (gift.animationType == 100) {
                                    if (clickBean.clickCount > 1) {
                                        return; // Ignore
                                    }
                                }

                                message = new SpendGiftMessage(gift.giftId, liveId,
                                        clickBean.timeText,
                                        clickBean.clickCount,
                                        WatchSource.getInstance().source,
                                        new AsyncActionCallback() {

                                            @Override
                                            public void onResult(final int result,
                                                                 final Object obj) {
                                                MainThreadHandler.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        if (ChatGiftFragment.this == null || getActivity() == null) {
                                                            return;
                                                        }
                                                        KewlLiveLogger.log("ChatGiftFra:onResult uid: "
                                                                + AccountManager.getInstance().getUid() + " vid: " + liveId
                                                                + " normal giftName: " + gift.giftName + " AnimationType: " + gift.animationType + " result: " + result + " count: " + textCount);
                                                        // For a type 100 gift with a guide callback, the
                                                        // type 100 gifts are taken out of the list, the
                                                        // pages are rebuilt and guideGiftSending is cleared.
                                                        // This runs before the result is checked, so it
                                                        // happens on failure too.
                                                        if(gift.animationType == 100 && guideGiftCallback!=null) {
                                                            takeGiftsByType(100);
                                                            refreshGiftPages();
                                                            guideGiftSending = false;
                                                        }
                                                        if (result != 1) {
                                                            CustomToast.show(getActivity(),
                                                                    getString(R.string.chat_gift_send_failure), 1000);
                                                            return;
                                                        }

                                                        // Status 1 is success and status 2 is not enough
                                                        // gold. Status 3 shows the failure toast and then
                                                        // the VIP dialog; any other status shows the failure
                                                        // toast.
                                                        SpendGiftMessage.Result r = (SpendGiftMessage.Result) obj;
                                                        if (r.status == 1) {
                                                            AccountManager.getInstance().setGold(r.remainGold);
                                                            coinInfoText.setText(r.remainGold + "");
                                                            // When both preGold and remainGold are 0, recharge
                                                            // opens instead of a chat message being posted.
                                                            if (r.preGold == 0 && r.remainGold == 0) { // 0
                                                                // progress
                                                                // show
                                                                // recharge
                                                                // dialog
                                                                openRecharge();
                                                                return;
                                                            }

                                                            if (gift != null && !TextUtils.isEmpty(gift.giftId)) {
                                                                GiftMsgContent msgContent = new GiftMsgContent(
                                                                        AccountManager.getInstance().getCurrentAccount().nickName,
                                                                        AccountManager.getInstance().getCurrentAccount().headImgUrl,
                                                                        AccountManager.getInstance().getCurrentAccount().uid,
                                                                        gift.imageUrl,
                                                                        gift.giftName,
                                                                        1,
                                                                        gift.gold,
                                                                        "", 0, AccountManager.getInstance().getCurrentAccount().is_verified, 0,
                                                                        gift.animationType, "",
                                                                        gift.sticker, -1, 0);
                                                                msgContent.setIsMine(true);
                                                                msgContent.setOrderStamp(gift.tag);
                                                                msgContent.setGiftCount(textCount);
                                                                // The normal path passes -1 to the constructor and
                                                                // takes the life value from r.currentLife.
                                                                msgContent.setCurLife(r.currentLife);

                                                                EventBus.getDefault().post(msgContent);
                                                            }

                                                            try {
                                                                new BaseTracerImpl("shorts_sendgift_success")
                                                                        .putInt("kid", Integer.parseInt(gift.giftId))
                                                                        .putInt("gold", Integer.parseInt(gift.gold))
                                                                        .putString("senduid", AccountManager.getInstance().getUid())
                                                                        .putString("secvuid", secVuid)
                                                                        .putString("liveid2", liveId)
                                                                        .report();
                                                            } catch (Exception e) {

                                                            }
                                                            TaskManager.getInstance();
                                                            if (TaskManager.canBroadcast(5)) {
                                                                TaskRequestManager.getInstance().consumeTask(AccountManager
                                                                        .getInstance().getUid(), "5", getActivity().hashCode());
                                                            }
                                                            return;
                                                        } else if (r.status == 2) {
                                                            CustomToast.show(getActivity(),
                                                                    getString(R.string.chat_gift_send_no_money), 1000);
                                                            openRecharge();
                                                            return;
                                                        }else if(r.status ==3){
                                                            CustomToast.show(getActivity(),
                                                                    getString(R.string.chat_gift_send_failure), 1000);
                                                            // Same host, already-showing and lock checks as in
                                                            // the VIP branch of onGiftClicked, in the same
                                                            // order, so a granted lock is always followed by a
                                                            // dialog whose listener releases it.
                                                            if (hostActivity == null || hostActivity.isFinishing()) {
                                                                return;
                                                            }

                                                            if (dialog != null && dialog.isShowing()) {
                                                                return;
                                                            }
                                                            if (!canShowDialog()) {
                                                                return;
                                                            }

                                                            dialog = new Dialog(hostActivity, R.style.anchorDialog);

                                                            Window mwindow = dialog.getWindow(); // 得到对话框
                                                            mwindow.setGravity(Gravity.CENTER);
                                                            mwindow.setWindowAnimations(R.style.anchor_dialog_anim); // 设置窗口弹出动画
                                                            dialog.setCanceledOnTouchOutside(true); // 设置点击外围解散
                                                            WindowManager.LayoutParams lp = mwindow.getAttributes(); // 获取对话框当前的参数值

                                                            dialog.onWindowAttributesChanged(lp);
                                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                            dialog.setContentView(R.layout.dialog_vip_forbid);
                                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {
                                                                    if (dialogLock != null) {
                                                                        dialogLock.unlock(ChatGiftFragment.this);
                                                                    }
                                                                    if (payManager != null) {
                                                                        payManager.release();
                                                                    }
                                                                }
                                                            });

                                                            RelativeLayout vipForbidLayout = (RelativeLayout) dialog.findViewById(R.id.vip_forbid_layout);
                                                            payProgressView = vipForbidLayout.findViewById(R.id.layout_recharge_progress);
                                                            payManager = new GPPayMgr(2, payProgressView, payCallback, new Handler());
                                                            payManager.onReady();
                                                            payManager.attachActivity(hostActivity);
                                                            TextView vipPrice = (TextView) vipForbidLayout.findViewById(R.id.vip_price);
                                                            if (buyVipCallback != null) {
                                                                vipPrice.setText(buyVipCallback.getVipDesc());
                                                            }

                                                            TextView moneTv = (TextView) vipForbidLayout.findViewById(R.id.more_tv);
                                                            moneTv.getPaint().setFlags(8);
                                                            moneTv.getPaint().setAntiAlias(true);

                                                            moneTv.setOnClickListener(payClickListener);
                                                            ((TextView) vipForbidLayout.findViewById(R.id.buy_tv)).setOnClickListener(payClickListener);
                                                            ((ImageView) vipForbidLayout.findViewById(R.id.close_iv)).setOnClickListener(payClickListener);

                                                            dialog.show();

                                                            new BaseTracerImpl("shorts_vip_show")
                                                                    .putString("userid2", AccountManager.getInstance().getUid())
                                                                    .putInt("kid", 2)
                                                                    .report();

                                                            new BaseTracerImpl("shorts_vipgift_show")
                                                                    .putString("userid2", AccountManager.getInstance().getUid())
                                                                    .putString("giftid", gift.giftId)
                                                                    .report();
                                                            return;
                                                        }
                                                        CustomToast.show(getActivity(),
                                                                getString(R.string.chat_gift_send_failure), 1000);
                                                    }
                                                });
                                            }
                                        });
                            }

                            // Queues whichever message was built above.
                            HttpManager.getInstance().add(message);
                        }

                    } else {
                        // Not enough gold for a coin gift: no combo, no click record of this kind,
                        // no request, just recharge.
                        openRecharge();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isProgressVisible() {
            // Without a halloween callback, the grid hides the progress, reads 0 for cycle size
            // and progress, and treats the gift as locked.
            return ChatGiftFragment.this.halloweenCallback != null
                    && ChatGiftFragment.this.halloweenCallback.isHalloweenActive();
        }

        @Override
        public int getCycleSize() {
            return ChatGiftFragment.this.halloweenCallback != null
                    ? ChatGiftFragment.this.halloweenCallback.getHalloweenStage() : 0;
        }

        @Override
        public int getProgress() {
            return ChatGiftFragment.this.halloweenCallback != null
                    ? ChatGiftFragment.this.halloweenCallback.getHalloweenCount() : 0;
        }

        @Override
        public boolean isUnlocked() {
            return ChatGiftFragment.this.halloweenCallback != null
                    && ChatGiftFragment.this.halloweenCallback.isHalloweenEnded();
        }
    };


    /**
     * The single VIP dialog slot. isShowing is checked before a new dialog is built, and the
     * dialog is dismissed by payCallback when busy state changes and in onDestroy.
     */
    Dialog dialog;

    /**
     * Progress view inside the current VIP dialog. It is reassigned each time a dialog is built,
     * so payCallback always drives the newest one.
     */
    View payProgressView;
    /**
     * Receives billing UI events from payManager: progress, end of the busy state, and the
     * purchase outcome.
     */
    BasePayMgr.UICallback payCallback = new BasePayMgr.UICallback() {
        @Override
        public void onCodeChanged(int code) {
        }

        @Override
        public void onProgressChanged(boolean busy) {
            // Shows the progress view while billing is busy, and hides it otherwise.
            if(payProgressView != null){
                payProgressView.setVisibility(busy ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onBusyChanged(boolean active) {

            // The end of a billing run hides the progress view and closes the VIP dialog, whose
            // dismiss listener then unlocks and releases payManager.
            if (payProgressView != null) {
                payProgressView.setVisibility(View.GONE);
            }
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // When active and the account is not yet VIP, the account is marked VIP locally and
            // then refreshed so the coin text can show the new gold. An account that is already
            // VIP is just refreshed.
            if(active && !AccountManager.getInstance().getCurrentAccount().isVip()){
                AccountManager.getInstance().setVip();
                AccountManager.getInstance().refreshAccount(new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object obj) {
                        if(code == 1){
                            AccountInfo info = (AccountInfo)obj;
                            // Applies the refreshed info only when it belongs to the current uid,
                            // so a reply for a different account leaves the coin text alone.
                            if(info!=null && AccountManager.getInstance().getUid().equals(info.uid)){
                                if(coinInfoText != null){
                                    coinInfoText.setText("" + info.gold);
                                }
                            }
                        }
                    }
                });

            } else if (AccountManager.getInstance().getCurrentAccount().isVip()) {
                AccountManager.getInstance().refreshAccount(null);
            }
            if(active) {

                if (hostActivity != null && !hostActivity.isFinishing()) {
                    // The coin dialog is posted one second later and must obtain the lock on its
                    // own; its dismiss listener releases it.
                    MainThreadHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!canShowDialog()) {
                                return;
                            }
                            Get1000CoinDialog dialog = new Get1000CoinDialog(hostActivity);
                            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (dialogLock != null) {
                                        dialogLock.unlock(ChatGiftFragment.this);
                                    }
                                }
                            };
                            // The unlock happens through the inner dialog's dismiss listener,
                            // which is attached only when that inner dialog exists.
                            if (dialog.dialog != null) {
                                dialog.dialog.setOnDismissListener(dismissListener);
                            }
                            dialog.show();
                        }
                    }, 1000);
                }


                new BaseTracerImpl("shorts_vip_subscribe")
                        .putString("userid2", AccountManager.getInstance().getUid())
                        .putInt("source", 2)
                        .report();
            }
        }

        @Override
        public void onPurchaseFinished(final boolean succ, IabResult result) {

            // Ignored once the host is finishing; otherwise a success or failure toast is posted
            // on the main thread using the application context.
            if(hostActivity == null || hostActivity.isFinishing()){
                return;
            }
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BloodEyeApplication.getInstance(),
                            succ ? hostActivity.getString(R.string.recharge_succ)
                                    : hostActivity.getString(R.string.recharge_failed),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    CashDialog cashDialog;
    /**
     * Handles the three controls of the VIP dialog by view id.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                // The more link opens the VIP page if the host is still alive, and closes the
                // dialog either way.
                case R.id.more_tv:{
                    if(hostActivity !=null && !hostActivity.isDestroyed() && !hostActivity.isFinishing()){
                        VipActivity.start(hostActivity);
                    }
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                }

                case R.id.buy_tv:{
                    // When billing is missing or inactive, a CashDialog explains that
                    // initialisation failed, and no order is placed; its confirm button only
                    // dismisses it.
                    if(payManager == null || !payManager.active){

                        final CashDialog dialog = new CashDialog(hostActivity);
                        dialog.inflateContent(R.layout.dlg_pay_init_failed);
                        TextView header = (TextView) dialog.findContentView(R.id.cash_title);
                        header.setText(R.string.init_pay_failed_title);
                        View areaReason = dialog.findContentView(R.id.area_reason);
                        TextView tvWithdrawReason = (TextView) dialog.findContentView(R.id.id_withdraw_reason);
                        areaReason.setVisibility(View.VISIBLE);
                        tvWithdrawReason.setText(R.string.init_pay_failed_explainion);

                        cashDialog = dialog;

                        cashDialog.callBack = new CashDialog.CashDialogCallBack() {
                            @Override
                            public void onConfirm() {
                                cashDialog.dismiss();
                            }

                            @Override
                            public void onDismissed() {

                            }
                        };
                        cashDialog.show();
                        return;
                    }
                    // Places the order under the VIP title; nothing happens when no title is
                    // supplied.
                    if(payManager != null && buyVipCallback !=null && !TextUtils.isEmpty(buyVipCallback.getVipTitle())){
                        payManager.onOrderCreated(buyVipCallback.getVipTitle());
                    }
                    break;
                }
                case R.id.close_iv:{
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                }
            }
        }
    };


    /**
     * Binds the views and wires the balance and free-coin taps. It then sets up the top-fans text
     * and the vote bar, asks GiftsListManager for this live's gifts, and schedules the first page
     * build.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        giftContainer = (ViewGroup) view.findViewById(R.id.gift_vp_container);
        viewPager = (CustomViewPager) view.findViewById(R.id.gift_view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        dotGroup = (LinearLayout) view.findViewById(R.id.ll_dot_group);

        coinInfoText = (TextView) view.findViewById(R.id.coin_info_tv);
        // Both balances start from the cached account; onResume and the send replies update them
        // later.
        coinInfoText.setText(AccountManager.getInstance().getCurrentAccount().gold + "");
        coinInfoText.setOnClickListener(coinClickListener);
        TextView coinRechTv = (TextView) view.findViewById(R.id.coin_rech_tv);
        coinRechTv.setOnClickListener(coinClickListener);
        ImageView coinArrow = (ImageView) view.findViewById(R.id.coin_arrow);
        coinArrow.setOnClickListener(coinClickListener);

        starInfoText = (TextView) view.findViewById(R.id.star_info_tv);
        starInfoText.setText(AccountManager.getInstance().getCurrentAccount().star
                + "");
        starInfoText.setOnClickListener(starClickListener);
        TextView starRechTv = (TextView) view.findViewById(R.id.star_rech_tv);
        starRechTv.setOnClickListener(starClickListener);
        ImageView starArrow = (ImageView) view.findViewById(R.id.star_arrow);
        starArrow.setOnClickListener(starClickListener);

        freeCoinsLayout = (LinearLayout) view.findViewById(R.id.coin_free_layout);
        freeCoinsText = (TextView) view.findViewById(R.id.free_coins_tv);
        freeIcon = (LowMemImageView) view.findViewById(R.id.gift_free_icon);

        // The free-coins tap does one of three things. After a failed ad load it only shows a wait
        // toast; with an ad available it creates BeforeRechargeDialogManager on first use and
        // shows it; otherwise it restarts the countdown toast if there is one.
        freeCoinsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseTracerImpl("shorts_freecoins")
                        .putInt("action", 2)
                        .putString("vid", liveId)
                        .putString("userid2", AccountManager.getInstance().getUid())
                        .report();
                if (adFailed) {
                    new BaseTracerImpl("shorts_freecoins")
                            .putInt("action", 6)
                            .putString("vid", liveId)
                            .putString("userid2", AccountManager.getInstance().getUid())
                            .report();
                    Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), getString(R.string.wait_for_ads), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (adAvailable) {
                    if(rechargeDialogManager == null) {
                        rechargeDialogManager = new BeforeRechargeDialogManager(dialogLock, getContext(), liveId, 2);
                    }
                    new BaseTracerImpl("shorts_freecoins")
                            .putInt("action", 8)
                            .putString("vid", liveId)
                            .putString("userid2", AccountManager.getInstance().getUid())
                            .report();
                    rechargeDialogManager.showDialog();
                    return;
                } else {    //no available ads
                    new BaseTracerImpl("shorts_freecoins")
                            .putInt("action", 10)
                            .putString("vid", liveId)
                            .putString("userid2", AccountManager.getInstance().getUid())
                            .report();
                    if (countDownToast != null)
                        countDownToast.startCountDown(true);
                }
            }
        });

        topFansText = (TextView) view.findViewById(R.id.gift_top_fans);
        // 允许滚动
        topFansText.setMovementMethod(new ScrollingMovementMethod());
        if (topFansText != null) {
            String msg = getString(R.string.top_fans_gift_top);
            // The first "XX" in the string is covered by a CenterImageSpan over those two
            // characters. For example, a string with XX at index 4 gets the span over 4 to 6; when
            // XX is absent or at index 0, the layout's own text stays.
            int p = msg.indexOf("XX");
            if (p > 0) {
                CenterImageSpan span = new CenterImageSpan(getActivity());
                SpannableString spannableString = new SpannableString(msg);
                spannableString.setSpan(span, p, p + 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                topFansText.setText(spannableString);
            }
        }

        voteProgress = (VoteProgressView) view.findViewById(R.id.vote_progress);

        // The vote bar is shown only for an active vote whose three positive thresholds rise
        // strictly, low below mid below high, for example 10, 50, 100; otherwise it keeps the
        // visibility set in the layout.
        boolean voteActiveTemp = voteActive;
        int voteHighProgressTemp = voteHighProgress;
        int voteLowProgressTemp = voteLowProgress;
        int voteMidProgressTemp = voteMidProgress;
        if(voteProgress != null
                && voteActiveTemp
                && voteHighProgressTemp >0
                && voteLowProgressTemp >0
                && voteMidProgressTemp >0
                && voteMidProgressTemp > voteLowProgressTemp
                && voteHighProgressTemp > voteMidProgressTemp){

            voteProgress.setVisibility(View.VISIBLE);

            voteActive = voteActiveTemp;
            voteHighProgress = voteHighProgressTemp;
            voteLowProgress = voteLowProgressTemp;
            voteMidProgress = voteMidProgressTemp;

            voteProgress.setHighProgress(voteHighProgressTemp);
            voteProgress.setMidProgress(voteMidProgressTemp);
            voteProgress.setLowProgress(voteLowProgressTemp);
            // Sets the step to the high threshold and starts the progress at 0; ticket replies
            // then raise it through updateProgress.
            voteProgress.setStepProgress(voteHighProgress);
            voteProgress.setCurProgress(0);
        }


        // refresh
        GiftsListManager.getInstance().fetchAreaGiftList(anchorId, liveId, this);

        // A fresh combo state with no gift and count 0, so the first click on any gift starts a
        // new combo.
        clickBean = new GiftClickBean();

        // Rebuilds the pages from whatever giftMap holds 500 ms later; refreshGiftPages returns
        // early if nothing is loaded yet.
        MainThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshGiftPages();
            }
        }, 500);

        Animation anim = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(), R.anim.chat_giftbar_show);
        rootView.startAnimation(anim);

        // Created once and kept when the view is recreated.
        if (rankGameSender == null) {
            rankGameSender = new RankGameSender();
        }

    }


    /**
     * Landscape gives a 108dp container with 7 gifts per page, portrait 186dp with 8. The page
     * count can change, for example 15 gifts make 2 pages of 8 but 3 pages of 7, so the pager
     * returns to page 0 before the rebuild.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (giftContainer == null || viewPager == null) {
            return;
        }
        ViewGroup.LayoutParams lp = giftContainer.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.height = DimenUtils.dpToPx(108);
            pageSize = 7;
        } else {
            lp.height = DimenUtils.dpToPx(186);
            pageSize = 8;
        }

        giftContainer.setLayoutParams(lp);
        viewPager.setCurrentItem(0);
        refreshGiftPages();


    }

    /**
     * Click count and last click time for one gift id, used only by the shorts_70021 report.
     */
    final class ClickRecord {
        int count;
        long timeMillis;
    }

    /**
     * State of the combo in progress: the gift, the click count, the time of the last click, and
     * the start-time text that identifies the combo in send requests.
     */
    public static class GiftClickBean {
        public String giftId;
        public int clickCount = 0;
        public long lastClickTime = 0;
        public String timeText;
        public Gift gift;

        /**
         * Clears every field; lastClickTime 0 makes the next click fall outside the 5 s window and
         * start a new combo.
         */
        public final void reset() {
            giftId = "";
            clickCount = 0;
            timeText = "";
            lastClickTime = 0;
            gift = null;
        }
    }

    public interface GiftFraHideListener {
    }

    private ChatGiftFragment.GiftClickBean clickBean;
    private HashMap<String, ChatGiftFragment.ClickRecord> clickRecords;


    /**
     * Rebuilds the dots and the grid pages from the current gift list. The work is posted to the
     * main thread, so it runs after the caller's current main-thread task and sees every change
     * queued before it.
     */
    final void refreshGiftPages() {

        MainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                gifts = getGiftsFor(liveId, giftMap);
                if (gifts == null) {
                    return ;
                }

                // When cloud config turns VIP off, VIP gifts are removed from the list itself, and
                // so from giftMap's entry too.
                if (!CloudConfigDefine.isVipEnabled()) {
                    if (gifts != null && !gifts.isEmpty()) {
                        for (Iterator<Gift> it = gifts.iterator(); it.hasNext();) {
                            Gift gift = it.next();
                            if (gift.isVip()) {
                                it.remove();
                            }
                        }
                    }
                }

                // Ceiling division. For example, 17 gifts with pageSize 8 give 2 full pages and
                // one page of 1, so 3 pages; 16 gifts give exactly 2.
                int giftPageCount = 0;
                if (gifts.size() % pageSize == 0) {
                    giftPageCount = gifts.size() / pageSize;
                } else {
                    giftPageCount = gifts.size() / pageSize + 1;
                }

                // The dots are cleared before the lifecycle checks, so an early return below
                // leaves no dots on screen.
                dotGroup.removeAllViews();

                if (hostActivity == null || hostActivity.isFinishing()
                        || hostActivity.isDestroyed()) {
                    return;
                }
                if (!isAdded()) {
                    return;
                }

                List<GiftGridFragment> fragmentArr = new ArrayList<GiftGridFragment>();
                for (int g = 0; g < giftPageCount; g++) {
                    View dot = new View(hostActivity);
                    dot.setBackgroundResource(R.drawable.dot_bg_selector);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            DimenUtils.dpToPx(5), DimenUtils.dpToPx(5));
                    layoutParams.rightMargin = DimenUtils.dpToPx(8);
                    dot.setEnabled(false);
                    dot.setLayoutParams(layoutParams);

                    dotGroup.addView(dot);

                    // Page g covers indexes from pageSize*g up to, but not including, min(size,
                    // pageSize*(g+1)). For example, with 17 gifts and pageSize 8, page 2 covers
                    // index 16 only.
                    int end = gifts.size() > pageSize
                            * (g + 1) ? pageSize * (g + 1) : gifts.size();
                    List<Gift> curGift = gifts.subList(pageSize * g, end);

                    // GiftGridFragment.newInstance takes an ArrayList. A subList view that is not
                    // already one is copied, so each page gets its own list.
                    ArrayList<Gift> pageList = null;
                    if (curGift instanceof ArrayList) {
                        pageList = (ArrayList<Gift>) curGift;
                    } else {
                        pageList = new ArrayList<Gift>();
                        pageList.addAll(curGift);
                    }

                    // The column count follows pageSize: 4 columns for 8 gifts, 7 columns for 7.
                    fragmentArr.add(GiftGridFragment.newInstance(pageList, gridCallback, pageSize == 8 ? 4 : 7));
                }
                // A single page turns swiping off and hides the dots. With several pages, all
                // other pages are kept alive off screen, because the limit is the page count minus
                // 1.
                if (giftPageCount <= 1) {
                    if (viewPager != null) {
                        viewPager.setPagingEnabled(false);
                    }
                    if (dotGroup != null) {
                        dotGroup.setVisibility(View.GONE);
                    }
                } else {
                    if (viewPager != null) {
                        viewPager.setPagingEnabled(true);
                        viewPager.setOffscreenPageLimit(giftPageCount - 1);
                    }
                    if (dotGroup != null) {
                        dotGroup.setVisibility(View.VISIBLE);
                    }
                }
                // The first dot starts as the selected one.
                dotGroup.getChildAt(0).setEnabled(true);

                // The adapter is created once. Later rebuilds swap its list, and POSITION_NONE
                // makes the pager recreate every page.
                if (giftAdapter == null) {
                    giftAdapter = new GiftPagerAdapter(getChildFragmentManager(),
                            fragmentArr);
                    viewPager.setAdapter(giftAdapter);
                } else {
                    giftAdapter.fragments = fragmentArr;
                }

                giftAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Advances the combo state. A different gift resets the bean and takes over the id. A click
     * within 5 s of the last one adds to the count; otherwise a new combo starts at 1, with the
     * current time as its text. For example, clicks at 0 s, 3 s and 7 s give 1, 2, 3, and a click
     * at 13 s gives 1 again.
     */
    private void recordGiftClick(Gift gift) {
        long currentTime = System.currentTimeMillis();
        if (clickBean == null || !gift.giftId.equals(clickBean.giftId)) {
            clickBean.reset();
            clickBean.giftId = gift.giftId;
        }

        // clicks on the same gift within 5 seconds count as one combo
        if ((currentTime - clickBean.lastClickTime) < 5000) {
            ++clickBean.clickCount;
            clickBean.lastClickTime = currentTime;

        } else {
            // A new combo gets its own time text, so each request and chat message from it carries
            // the same order stamp until the combo ends.
            clickBean.clickCount = 1;
            clickBean.timeText = Long.toString(currentTime);
            clickBean.lastClickTime = currentTime;
            clickBean.gift = gift;
        }

    }

    /**
     * Only gifts with animation type 0 and a known cell frame show the combo counter. The overlay
     * is inflated once into giftContainer, sized to the clicked cell and placed 22dp below the
     * cell's top; later clicks only move and update it. Any other gift resets a running combo.
     */
    private void showComboView(Gift gift, Rect targetFrame, int count) {

        boolean showCombo = gift != null && gift.animationType == 0;
        if (showCombo && targetFrame != null) {
            if (comboViewManager == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                ViewGroup innerView = (ViewGroup) inflater.inflate(R.layout.gift_combo_inner_view, null);
                StrokeTextView tv = (StrokeTextView) innerView.findViewById(R.id.combo_num);
                RoundProgressBar pb = (RoundProgressBar) innerView.findViewById(R.id.combo_rpb);
                innerView.setLayoutParams(new ViewGroup.LayoutParams(targetFrame.width(), targetFrame.height()));
                // Child clipping is turned off so the overlay can draw beyond the container's
                // bounds.
                giftContainer.setClipChildren(false);
                giftContainer.addView(innerView);

                comboViewManager = new ComboViewManager(innerView, tv, pb, secVuid);
                comboViewManager.setPosition(targetFrame.left, targetFrame.top + DimenUtils.dpToPx(22));
                comboViewManager.showCombo(count, gift.giftId);

            } else {
                comboViewManager.setPosition(targetFrame.left, targetFrame.top + DimenUtils.dpToPx(22));
                comboViewManager.showCombo(count, gift.giftId);
            }

        } else {
            if (comboViewManager != null) {
                comboViewManager.reset();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // openRecharge checks this flag, so no recharge UI opens while the fragment is paused.
        resumed = false;
        TrickyLog.trace();
    }

    /**
     * Reloads both balances from the cached account and tells an open recharge dialog to refresh
     * its coins.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        if (coinInfoText != null) {
            coinInfoText.setText(AccountManager.getInstance().getCurrentAccount().gold + "");
        }
        if (starInfoText != null) {
            starInfoText.setText(AccountManager.getInstance().getCurrentAccount().star + "");
        }

        if (rechargeDialog != null) {
            rechargeDialog.refreshCoins();
        }
        TrickyLog.trace();
    }

    /**
     * The coin balance, its recharge label and its arrow all report shorts_70042 and open
     * recharge.
     */
    private View.OnClickListener coinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new BaseTracerImpl("shorts_70042").report();
            openRecharge();
        }
    };

    private View.OnClickListener starClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };


    /**
     * Opens recharge only while resumed, and at most once a second. For example, calls at 0 ms and
     * 600 ms open one, and a call at 1200 ms opens another. Cloud config value 1 picks the
     * in-place RechargeDialog; any other value starts RechargActivity.
     */
    final void openRecharge() {
        TrickyLog.trace();
        if(!resumed) return;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRechargeTime > 1000) {
            if (CloudConfigDefine.getLiveRechargePage() == 1) {
                rechargeDialog = new RechargeDialog(getActivity(), liveId, true);
                rechargeDialog.show2();
                // The listener is set after show2. When the dialog is dismissed, the coin text is
                // reloaded from the account.
                rechargeDialog.dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (coinInfoText!=null){
                            coinInfoText.setText(AccountManager.getInstance().getCurrentAccount().gold + "");
                        }
                    }
                };
            } else {
                // Started from the fragment, so its result comes back to onActivityResult here.
                RechargActivity.startRechargeFromFragment(this, 2);
            }
            lastRechargeTime = currentTime;
        }
    }

    /**
     * Passed on to the send-success reports, the ticket votes and the combo manager.
     */
    String secVuid;

    private boolean ready = true;

    /**
     * Stores the map only when it lacks this live id's key, and then preloads that entry's images
     * on a background thread. It then takes ticket gifts (4300, 4301) and type 100 gifts out of
     * the list, and rebuilds the pages.
     */
    @Override
    public final void onGiftsLoaded(Map<String, List<Gift>> result) {
        // nullToEmpty turns a null liveId into a usable map key, the same way getGiftsFor does.
        final String key = GiftsListManager.nullToEmpty(liveId);

        if (giftMap == null || !giftMap.containsKey(key)) {
            // A new map replaces any older one and takes every entry from result, including those
            // for other live ids.
            giftMap = new HashMap<String, List<Gift>>();
            giftMap.putAll(result);

            gifts = getGiftsFor(liveId, giftMap);
            if (gifts == null) {
                return;
            }


            // Image preloading runs on BackgroundThread and skips gifts that have no id or no
            // image url.
            BackgroundThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Gift> list = giftMap.get(key);
                        if (list == null) return;
                        if (list.isEmpty()) return;
                        for (Gift gift : list) {
                            if (gift.giftId == null || gift.imageUrl == null) continue;
                            Commons.preloadImage(gift.imageUrl, true, (Commons.preloadImageCallback) null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Ticket gifts of both types are taken out of the visible list; tickets collects them for
        // the merge and re-insertion below.
        tickets = (ArrayList<Ticket>)takeGiftsByType(4300);
        final ArrayList<Ticket> ticketArrayList = (ArrayList<Ticket>)takeGiftsByType(4301);
        if (tickets != null && ticketArrayList != null) {
            final ArrayList<Ticket> ticketTarget = tickets;
            // Both lists are filled by tasks posted above, so the merge is posted after them.
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    ticketTarget.addAll(ticketArrayList);
                }
            });
        }
        // When ticketsPending is set, the tickets are put back into gifts. For example, when the
        // first entry of firstGifts is still in gifts, tickets A and B that are missing from gifts
        // go to indexes 1 and 2; each position is capped at the list's current size.
        if(ticketsPending){
            final ArrayList<Ticket> temp = tickets;
            // re-insert the ticket gifts near the front, after the first guide gift if present
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(temp == null || gifts == null || gifts.isEmpty() || temp.isEmpty()){
                        return;
                    }

                    int gapSizeNeedClear = temp.size();
                    int defaultOrderNEED = 0;
                    if(firstGifts!=null && !firstGifts.isEmpty() && gifts.contains(firstGifts.get(0)) && defaultOrderNEED==0){
                        ++defaultOrderNEED;
                    }
                    for (int i = 0; i < gapSizeNeedClear; i++) {
                        Gift ticket = temp.get(i);
                        if(!gifts.contains(ticket)){
                            int posNeedInsert = i + defaultOrderNEED;
                            gifts.add(Math.min(gifts.size(), posNeedInsert), ticket);
                        }
                    }
                }
            });
        }
        // Type 100 gifts are taken out last, and refreshGiftPages is posted after every removal
        // queued above.
        firstGifts = (ArrayList<Gift>)takeGiftsByType(100);
        refreshGiftPages();
    }

    /**
     * Returns the list stored for the live id, or null when the map, the key or the list is
     * missing or empty, so callers need only one null check.
     */
    private static List<Gift> getGiftsFor(String liveId, Map<String, List<Gift>> giftMap) {
        final String key = GiftsListManager.nullToEmpty(liveId);
        if (giftMap == null || giftMap.size() <= 0 || !giftMap.containsKey(key)) {
            return null;
        }

        List<Gift> gifts = giftMap.get(key);
        if (gifts == null || gifts.size() <= 0) {
            return null;
        }

        return gifts;
    }

    /**
     * Set by the ad callbacks and read by the free-coins tap, where adFailed is checked before
     * adAvailable.
     */
    boolean adAvailable = false;
    boolean adFailed = false;

    private LinearLayout freeCoinsLayout;
    private TextView freeCoinsText;
    private LowMemImageView freeIcon;

    /**
     * Detaches from BonusManager and EventBus and closes the open dialogs. It also stops the combo
     * timer, reports a combo still in progress, cancels the countdown toast, and clears the ad
     * dialogs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BonusManager.getInstance().bonusComingListener = null;
        if (rechargeDialog != null && rechargeDialog.isShowing()) {
            rechargeDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (comboViewManager != null) {
            ComboViewManager manager = comboViewManager;
            if (manager.countDownTimer != null) {
                manager.countDownTimer.cancel();
                manager.countDownTimer = null;
            }
            manager.reset();
            // A combo with a positive count is reported even though destruction cut it short.
            if (manager.comboCount > 0) {
                manager.reportCombo();
            }
        }
        adAvailable = false;

        if (countDownToast != null) {
            CountDownToast countDown = countDownToast;
            if (countDown.countDownTimer != null) {
                countDown.countDownTimer.cancel();
            }
            countDown.cancelTimerTask();
            if (countDown.toast != null) {
                countDown.toast.cancel();
                countDown.countDownTimer = null;
            }
            countDownToast = null;
        }
        if (rechargeDialogManager != null) {
            rechargeDialogManager.release();
            rechargeDialogManager = null;
        }
        AdDialogPresenter.getInstance().dismissAfterRecharge();
        AdDialogPresenter.getInstance().dismissAllDialogs();

    }

    private BeforeRechargeDialogManager rechargeDialogManager;

    /**
     * A positive ad count marks ads as available and brightens the text. A count of 0 greys the
     * text and replaces any countdown toast with a new one built from bo, after cancelling the old
     * one's timers.
     */
    public final void updateFreeCoinsAd(StartAdBO bo) {
        if (bo.count > 0) {
            new BaseTracerImpl("shorts_freecoins")
                    .putInt("action", 7)
                    .putString("vid", liveId)
                    .putString("userid2", AccountManager.getInstance().getUid())
                    .report();
            adAvailable = true;
            freeCoinsText.setTextColor(Color.parseColor("#FFFFFFFF"));
        } else {
            new BaseTracerImpl("shorts_freecoins")
                    .putInt("action", 9)
                    .putString("vid", liveId)
                    .putString("userid2", AccountManager.getInstance().getUid())
                    .report();
            adAvailable = false;
            freeCoinsText.setTextColor(Color.parseColor("#FF888888"));

            getContext();
            if (countDownToast != null) {
                if (countDownToast.countDownTimer != null) {
                    countDownToast.countDownTimer.cancel();
                }
                countDownToast.cancelTimerTask();
            }
            countDownToast = CountDownToast.create(bo);
            countDownToast.startCountDown(false);
        }
    }


    /**
     * Runs on the UI thread. A successful start with data shows the free-coins entry and updates
     * it from bo; otherwise the entry is shown greyed and marked failed.
     */
    @Override
    public final void onStartAdResult(final boolean success, final StartAdBO bo) {
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new BaseTracerImpl("shorts_freecoins")
                        .putInt("action", 4)
                        .putString("vid", liveId)
                        .putString("userid2", AccountManager.getInstance().getUid())
                        .report();
                if (success && bo != null) {
                    freeCoinsLayout.setVisibility(View.VISIBLE);
                    adFailed = false;
                    updateFreeCoinsAd(bo);
                } else {
                    new BaseTracerImpl("shorts_freecoins")
                            .putInt("action", 5)
                            .putString("vid", liveId)
                            .putString("userid2", AccountManager.getInstance().getUid())
                            .report();
                    adFailed = true;
                    freeCoinsLayout.setVisibility(View.VISIBLE);
                    freeCoinsText.setTextColor(Color.parseColor("#FF888888"));
                }
            }
        });

    }

    /**
     * After a finished ad, shows the follow-up dialog. When bo.status is above 0, it also reloads
     * gold from the server and puts it into a copy of the cached account, applying it only if the
     * uid still matches.
     */
    @Override
    public final void onEndAdResult(boolean success, final EndAdBO bo) {
        if (success && bo != null) {
            AdDialogPresenter.getInstance().showAfterRecharge(dialogLock, getContext(), bo);
            if (bo.status > 0) {
                final String uid = AccountManager.getInstance().getUid();
                AccountActionUtil.getAccountInfo(uid, new AsyncActionCallback() {

                    @Override
                    public void onResult(int result, Object obj) {
                        if (result == 1) {
                            if(obj != null && obj instanceof AccountInfo) {
                                // A copy is changed and set back, so gold is the only field that
                                // differs from the cached account.
                                final AccountInfo info = AccountManager.getInstance().getCurrentAccount().copy();
                                info.gold = ((AccountInfo) obj).gold;
                                if (uid.equals(info.uid)) {
                                    AccountManager.getInstance().setAccountInfo(info);
                                    MainThreadHandler.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(coinInfoText != null && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                coinInfoText.setText(String.valueOf(info.gold));
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides the free-coins entry once an ad is ready, and reports it.
     */
    @Override
    public final void onAdReady() {
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                freeCoinsLayout.setVisibility(View.GONE);
                new BaseTracerImpl("shorts_freecoins")
                        .putInt("action", 11)
                        .putString("vid", liveId)
                        .putString("userid2", AccountManager.getInstance().getUid())
                        .report();
            }
        });
    }


    /**
     * EventBus delivers StartAdBO here on the main thread. With a positive count and an available
     * ad type of 400, the entry is shown greyed and treated as failed; in every other case
     * updateFreeCoinsAd decides.
     */
    public void onEventMainThread(StartAdBO event) {
        if (event.count > 0 && AdDispatcherUtil.getAvailableAdType() == 400) {
            freeCoinsLayout.setVisibility(View.VISIBLE);
            freeCoinsText.setTextColor(Color.parseColor("#FF888888"));
            adFailed = true;
        } else {
            adFailed = false;
            freeCoinsLayout.setVisibility(View.VISIBLE);
            updateFreeCoinsAd(event);
        }
    }

    /**
     * Thresholds of the vote bar, read in onViewCreated, which shows the bar only for valid,
     * rising values.
     */
    VoteProgressView voteProgress;
    private boolean voteActive;
    private int voteHighProgress;
    private int voteLowProgress;
    private int voteMidProgress;
    private ArrayList<Ticket> tickets;
    private RankGameSender rankGameSender;

    /**
     * Cleared when the reply for a type 100 gift arrives.
     */
    boolean guideGiftSending = false;
    private boolean ticketsPending = false;

    // removes the gifts of the given animation type from the list on the main thread
    private ArrayList<? extends Gift> takeGiftsByType(final int typeCode) {
        // Returns null at once when the list is empty. Otherwise it returns a new list that is
        // filled only when the posted task runs, and the matching gifts leave gifts only at that
        // point, so callers see an empty list until then.
        if(gifts == null || gifts.isEmpty()){
            return null;
        }
        final ArrayList<Gift> result = new ArrayList<>();

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gifts == null || gifts.isEmpty()) {
                    return;
                }
                for (Iterator<Gift> iterator = gifts.iterator(); iterator.hasNext(); ) {
                    Gift gift = iterator.next();
                    if (gift.animationType == typeCode) {
                        result.add(gift);
                        iterator.remove();
                    }
                }
            }
        });
        return result;
    }
}
