/*
 * A bottom-anchored dialog that shows purchasable gifts for one live stream, eight per page, in a
 * swipeable pager with a dot indicator and the user's coin balance. The gift list arrives
 * asynchronously through onGiftsLoaded and is stored in giftCache, and refreshGiftPages rebuilds
 * the pages from it. A gift click runs through giftGridCallback.onGiftClicked: level check, then
 * VIP check (which may open the VIP purchase dialog backed by payMgr), then balance check (which
 * may open the recharge flow), then combo tracking in clickBean. It then picks a server message by
 * the gift's animationType and queues it with HttpManager. Each response is handled on the UI
 * thread: it updates the stored gold and coinInfoText and posts a GiftMsgContent on EventBus.
 * onCreate must run before onCreateView, because activity, which the page rebuild and the dialogs
 * rely on, is captured there.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.ad.view.dialog.BeforeRechargeDialog;
import com.cmcm.user.ad.view.dialog.CountDownToast;
import com.cmcm.user.ad.view.dialog.RechargeDialog;
import com.cmcm.user.dialog.CashDialog;
import com.cmcm.user.vip.VipActivity;
import com.cmcm.user.vip.dialog.Get1000CoinDialog;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.view.CustomViewPager;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.activity.ChatFraWatchLive;
import com.torrovex.cmvideo.chat.activity.GiftGridFragment;
import com.torrovex.cmvideo.chat.gift.GiftsListManager;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.TrickyLog;
import com.torrovex.cmvideo.chat.util.WatchSource;
import com.torrovex.money.BasePayMgr;
import com.torrovex.money.GPPayMgr;
import com.torrovex.money.util.Gift;
import com.torrovex.money.util.IabResult;
import com.torrovex.money.util.SpendGiftMessage;
import com.torrovex.tasksystem.TaskManager;
import com.torrovex.tasksystem.TaskRequestManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements GiftsCommingInterface so that GiftsListManager can deliver the loaded gift map.
 * onCreateView registers this instance as the listener when it requests the list.
 */
public class GiftDialogFragment extends DialogFragment implements GiftsListManager.GiftsCommingInterface {
    public static final String TAG = GiftDialogFragment.class.getCanonicalName();

    private View rootView;
    Activity activity;
    /**
     * Keeps, per giftId, the click count and the time of the latest click, which onGiftClicked
     * reads to compute the tag and the interval for tracing. Entries are overwritten on each click
     * and never removed, so the map holds one record per distinct gift clicked while the fragment
     * lives.
     */
    private HashMap<String, GiftSendRecord> sendRecords = new HashMap<String, GiftSendRecord>();

    private CustomViewPager viewPager;
    private GiftPagerAdapter pagerAdapter;
    private LinearLayout dotLayout;

    private LinearLayout coinInfoLayout;
    TextView coinInfoText;
    private LinearLayout freeCoinLayout;
    private TextView freeCoinsText;
    private LowMemImageView freeGiftIcon;

    /**
     * Index of the dot that is currently enabled. onPageSelected disables that child before
     * enabling the new one, and refreshGiftPages resets it to 0 whenever the pages are rebuilt.
     */
    private int currentPage = 0;
    /**
     * Set in onGiftsLoaded to the gift with animationType 100 and removed from giftList. When
     * several gifts share that type, all are removed and the last one iterated is kept here.
     */
    public Gift specialGift;
    /**
     * Millisecond timestamp of the last recharge attempt that was accepted; inlineRechargeFlow
     * ignores calls within 1000 ms of it. Example: accepted at 10000, a call at 10800 gives 800,
     * which is not above 1000, so it is ignored; a call at 11001 gives 1001 and is accepted.
     */
    long lastRechargeTime = 0;
    /**
     * The list being displayed. findCachedGifts returns the list stored in giftCache itself, so
     * the VIP filter, the type-100 removal and the guideGift re-insertion all change the cached
     * entry as well, and later rebuilds see those changes.
     */
    List<Gift> giftList = null;
    /**
     * Map from the nullToEmpty form of liveId to its gift list. onGiftsLoaded adopts the delivered
     * map only while this is null or lacks that key.
     */
    Map<String, List<Gift>> giftCache = null;
    /**
     * Key for the gift cache. It is also passed to fetchAreaGiftList, the recharge dialogs, every
     * send message and the tracing events.
     */
    String liveId = "14903497592733377832";
    /**
     * Passed to GiftsListManager.fetchAreaGiftList together with liveId when the view is created.
     */
    String countryCode = "US";
    ChatFraWatchLive.BuyVIPInterface buyVipCallback;
    /**
     * The most recent dialog created by inlineRechargeFlow. It is kept so that onActivityResult
     * can forward results to it and onDestroy can dismiss it if it is still showing.
     */
    RechargeDialog rechargeDialog = null;
    private ChatFraWatchLive.IAnimCallback animCallback = null;
    private ChatFraWatchLive.IHalloweenCallback halloweenCallback;
    private ChatFraWatchLive.ILevelGiftCallback levelGiftCallback = null;
    /**
     * Started by the free-coin area click, and only when showBeforeRecharge is false. While null,
     * that click does nothing.
     */
    CountDownToast countDownToast = null;
    /**
     * The VIP purchase prompt, shared by inlineBuyFlow and the VIP-gift branch of onGiftClicked.
     * Both skip building a new one while this one is showing, and its dismiss listener releases
     * payMgr.
     */
    Dialog vipForbidDialog;
    /**
     * Progress layout inside vipForbidDialog. payUiCallback shows and hides it, and it is replaced
     * each time the dialog is rebuilt.
     */
    View payProgressView;
    CashDialog cashDialog;
    /**
     * Created anew each time the VIP dialog is built and released when that dialog is dismissed.
     * onActivityResult forwards every result to it while it is non-null, and the buy button checks
     * its active flag.
     */
    GPPayMgr payMgr;
    /**
     * Combo state for repeated clicks on the same gift, created in onCreateView and updated by
     * onGiftClicked.
     */
    private GiftClickBean clickBean;
    /**
     * Chooses what the free-coin area does: true opens BeforeRechargeDialog, false starts
     * countDownToast.
     */
    boolean showBeforeRecharge = false;
    BeforeRechargeDialog beforeRechargeDialog;
    ChatFraWatchLive.GuideGiftInterface guideGiftCallback;
    /**
     * The head of giftList after type-100 gifts were removed, captured only when a specialGift was
     * found. After a type-100 send responds, it is put back at position 0 if the list no longer
     * contains it.
     */
    Gift guideGift;
    /**
     * Gate for inlineRechargeFlow. A boolean field defaults to false, so no recharge UI opens from
     * this fragment until it is set to true.
     */
    boolean rechargeEnabled;
    /**
     * Sent as the secvuid field of each send-success tracing event.
     */
    String secvUid;

    /**
     * Sets the dialog style and captures the host activity. The page rebuild, the VIP dialog and
     * the pay callbacks all check this activity before touching UI.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog builds the Dialog, because
        // DialogFragment applies it when it creates the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.recordShareDialog);
        activity = getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Configures the window so the content appears as a full-width sheet on the bottom edge.
        // It uses a transparent background, no decor padding, BOTTOM gravity, MATCH_PARENT width
        // and WRAP_CONTENT height, and a touch outside cancels the dialog.
        getDialog().setCanceledOnTouchOutside(true);
        rootView = inflater.inflate(R.layout.gift_dialog_fragment, container, false);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        // Clears the decor view's default padding so the layout can reach both screen edges
        // instead of being inset.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.gift_view_pager);

        // Registered before any adapter exists, so every later page change keeps the dot row in
        // sync with the visible page.
        viewPager.addOnPageChangeListener(pageChangeListener);
        dotLayout = (LinearLayout) rootView.findViewById(R.id.ll_dot_group);
        coinInfoLayout = (LinearLayout) rootView.findViewById(R.id.coin_info_layout);
        coinInfoText = (TextView) rootView.findViewById(R.id.coin_info_tv);
        // Initial balance from the cached account. It is updated later by send responses, by the
        // recharge dialog's dismiss listener and by the account refresh after a VIP purchase.
        coinInfoText.setText("" + AccountManager.getInstance().getCurrentAccount().gold);
        coinInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a tracing event on every tap, even when inlineRechargeFlow then does
                // nothing because of rechargeEnabled or the 1000 ms debounce.
                new BaseTracerImpl("shorts_70042").report();
                inlineRechargeFlow();
            }
        });
        freeCoinLayout = (LinearLayout) rootView.findViewById(R.id.coin_free_layout);
        freeCoinsText = (TextView) rootView.findViewById(R.id.free_coins_tv);
        freeGiftIcon = (LowMemImageView) rootView.findViewById(R.id.gift_free_icon);
        freeCoinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showBeforeRecharge) {
                    if (beforeRechargeDialog == null) {
                        // Created lazily once with liveId and then reused on each later tap, so
                        // its state carries over between showings.
                        beforeRechargeDialog = new BeforeRechargeDialog(getContext(), liveId, 2);
                    }
                    beforeRechargeDialog.show();
                } else {
                    if (countDownToast != null) {
                        countDownToast.startCountDown(true);
                    }
                }
            }
        });
        // The reply arrives through onGiftsLoaded, which may run before or after the delayed
        // refresh below; both paths read giftCache, so whichever comes later shows the list.
        GiftsListManager.getInstance().fetchAreaGiftList(countryCode, liveId, this);
        clickBean = new GiftClickBean();
        // Rebuilds the pages 500 ms after creation from whatever giftCache holds by then. If
        // nothing has loaded, findCachedGifts returns null and the rebuild returns at once.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshGiftPages();
            }
        }, 500);
        // Plays the slide-in animation on the root view each time the view is created; the
        // animation is loaded with the application context.
        Animation showAnim = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(), R.anim.chat_giftbar_show);
        rootView.startAnimation(showAnim);
        return rootView;
    }

    /**
     * Dismisses the recharge dialog and the VIP prompt if either is still showing, so their
     * windows are not left open after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rechargeDialog != null && rechargeDialog.isShowing()) {
            rechargeDialog.dismiss();
        }
        if (vipForbidDialog != null && vipForbidDialog.isShowing()) {
            vipForbidDialog.dismiss();
        }
    }

    /**
     * Every result delivered to this fragment is forwarded both to rechargeDialog and to payMgr,
     * whichever are non-null. Nothing here filters by requestCode, so each receiver sees results
     * meant for the other as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent arg2) {
        super.onActivityResult(requestCode, resultCode, arg2);
        if (rechargeDialog != null) {
            rechargeDialog.onActivityResult(requestCode, resultCode, arg2);
        }
        if (payMgr != null) {
            payMgr.handleActivityResult(requestCode, resultCode, arg2);
        }
    }

    /**
     * Serves a prebuilt list of GiftGridFragment pages through the child fragment manager.
     * refreshGiftPages swaps the pages field directly instead of creating a new adapter.
     */
    final class GiftPagerAdapter extends FragmentStatePagerAdapter {

        private List<GiftGridFragment> pages;

        public GiftPagerAdapter(FragmentManager fm, List<GiftGridFragment> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null for a position past the end instead of throwing.
            if (position >= pages.size()) {
                return null;
            }
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes the ViewPager drop and re-create all
            // items on notifyDataSetChanged. Without it, a swapped pages list would keep showing
            // the old fragments.
            return POSITION_NONE;
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Relies on both currentPage and position being valid child indices of dotLayout. That
            // holds because refreshGiftPages adds exactly one dot per page.
            dotLayout.getChildAt(currentPage).setEnabled(false);
            dotLayout.getChildAt(position).setEnabled(true);
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Rebuilds the dots and the grid pages from giftList. It does nothing when no list is cached
     * for liveId and stops after clearing the dots when the activity is gone or finishing. It runs
     * after load, after the 500 ms delay, and again when a type-100 response restores guideGift.
     */
    final void refreshGiftPages() {

        // A null result means no non-empty list is cached for liveId; the method then returns
        // before touching the existing pages or dots.
        giftList = findCachedGifts(liveId, giftCache);
        if (giftList == null) {
            return;
        }

        //Removes all VIP gifts
        if (!CloudConfigDefine.isVipEnabled() && giftList != null && !giftList.isEmpty()) {
            // Removes the entries from the cached list itself, so the VIP gifts stay gone for
            // later rebuilds, even if the cloud config changes afterward.
            Iterator<Gift> iterator = giftList.iterator();
            while (iterator.hasNext()) {
                Gift g = iterator.next();
                if (g.isVip()) {
                    iterator.remove();
                }
            }
        }

        int size;
        // Page count is the ceiling of size / 8. Example: 17 gifts give 17 / 8 = 2 with remainder
        // 1, so 3 pages; 16 gifts give exactly 2.
        if (giftList.size() % 8 == 0) {
            size = giftList.size() / 8;
        } else {
            size = giftList.size() / 8 + 1;
        }

        // The dots are cleared before the activity check, so a rebuild while the activity is
        // finishing leaves an empty dot row and the old pages.
        dotLayout.removeAllViews();

        if (activity == null || activity.isFinishing()) {
            return;
        }
        List<GiftGridFragment> pages = new ArrayList<GiftGridFragment>();
        // One dot per page, each a 5 dp square with an 8 dp right margin, built disabled. The
        // selector background draws the enabled dot as the current page.
        for (int i = 0; i < size; i++) {
            View dotView = new View(activity);
            dotView.setBackgroundResource(R.drawable.dot_bg_selector);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DimenUtils.dpToPx(5), DimenUtils.dpToPx(5));
            lp.rightMargin = DimenUtils.dpToPx(8);
            dotView.setEnabled(false);
            dotView.setLayoutParams(lp);
            dotLayout.addView(dotView);

            // Slices the half-open range [i * 8, min((i + 1) * 8, size)). Example: with 17 gifts,
            // i = 2 gives subList(16, 17), a page holding one gift.
            List<Gift> giftList2 = giftList.subList(i * 8, giftList.size() > (i + 1) * 8 ? ((i + 1) * 8) : giftList.size());
            // The page factory takes an ArrayList. A subList view that is not an ArrayList is
            // copied, so that page holds its own snapshot of its gifts rather than a view into
            // giftList.
            ArrayList<Gift> gifts = (giftList2 instanceof ArrayList) ? (ArrayList<Gift>) giftList2 : new ArrayList<Gift>(giftList2);

            // Every page gets the same giftGridCallback, so clicks from any page go to
            // onGiftClicked.
            GiftGridFragment page = GiftGridFragment.newInstance(gifts, giftGridCallback, 4);
            pages.add(page);
        }

        // With one page or none, swiping is disabled and the dots are hidden. With more, the
        // offscreen limit of pages − 1 keeps every page alive; for example, 3 pages give a limit
        // of 2.
        if (pages.size() <= 1) {
            if (viewPager != null) {
                viewPager.setPagingEnabled(false);
            }
            // if only one page, hide the dots layout
            if (dotLayout != null) {
                dotLayout.setVisibility(View.GONE);
            }
        } else {
            if (viewPager != null) {
                viewPager.setPagingEnabled(true);
                viewPager.setOffscreenPageLimit(pages.size() - 1);
            }
            if (dotLayout != null) {
                dotLayout.setVisibility(View.VISIBLE);
            }
        }

        currentPage = 0;
        // The first dot is marked current to match setCurrentItem(0) below, since currentPage has
        // just been reset.
        dotLayout.getChildAt(0).setEnabled(true);

        // The adapter is created once, with the child fragment manager. Later rebuilds replace its
        // pages and rely on notifyDataSetChanged together with POSITION_NONE to refresh the pager.
        if (pagerAdapter == null) {
            pagerAdapter = new GiftPagerAdapter(getChildFragmentManager(), pages);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.pages = pages;
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
    }

    /**
     * Returns the list stored in the map for nullToEmpty(liveId), not a copy. It returns null when
     * the map is null or empty, lacks the key, or holds a null or empty list for it.
     */
    private static List<Gift> findCachedGifts(String liveId, Map<String, List<Gift>> giftCacheMap) {
        String code = GiftsListManager.nullToEmpty(liveId);
        if (giftCacheMap != null && giftCacheMap.size() > 0 && giftCacheMap.containsKey(code)) {
            List<Gift> gifts = giftCacheMap.get(code);
            if (gifts != null && gifts.size() > 0) {
                return gifts;
            }
        }
        return null;
    }

    /**
     * Adopts the delivered map only when none is held yet or the current one lacks this stream's
     * key, and then starts preloading images. Whether the map was adopted or not, it then pulls
     * type-100 gifts out of giftList and rebuilds the pages.
     */
    @Override
    public final void onGiftsLoaded(final Map<String, List<Gift>> giftCacheFromApi) {
        final String key = GiftsListManager.nullToEmpty(liveId);
        if (giftCache == null || !giftCache.containsKey(key)) {
            giftCache = giftCacheFromApi;
            giftList = findCachedGifts(liveId, giftCache);

            // When the new map has no usable list for the key, the method returns before
            // preloading, extracting or refreshing; the delayed refresh will also find nothing.
            if (giftList == null) {
                return;
            }
            // preload the gift images in the background
            BackgroundThread.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Reads giftCache when the background task runs, not when it was posted.
                        // Only gifts with both a giftId and an imageUrl are preloaded, and any
                        // exception is only printed.
                        List<Gift> currentListGifts = giftCache.get(key);
                        if (currentListGifts == null || currentListGifts.isEmpty()) {
                            return;
                        }
                        for (Gift gift : currentListGifts) {
                            if (gift.giftId != null && gift.imageUrl != null)
                                Commons.preloadImage(gift.imageUrl, true,
                                        (Commons.preloadImageCallback) null);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Removes every gift with animationType 100 and then, if one was found, records the new
        // head as guideGift. Example: [A(100), B, C] becomes [B, C], with specialGift A and
        // guideGift B.
        if (giftList != null && !giftList.isEmpty()) {
            Iterator<Gift> iterator = giftList.iterator();
            while (iterator.hasNext()) {
                Gift g = iterator.next();
                if (g.animationType == 100) {
                    specialGift = g;
                    iterator.remove();
                }
            }
            if (specialGift != null) {
                guideGift = giftList.get(0);
            }
        }

        // Runs even when the map was not adopted, so a repeat delivery still rebuilds the pages
        // from the held cache.
        refreshGiftPages();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * 充值流程入口
     */
    private void inlineRechargeFlow() {
        TrickyLog.trace();
        // Does nothing unless rechargeEnabled is true, and then only when more than 1000 ms have
        // passed since the last accepted call. The cloud-config page value 1 opens an in-place
        // RechargeDialog; any other value starts RechargActivity from this fragment.
        if (rechargeEnabled) {
            long time = System.currentTimeMillis();
            if (time - lastRechargeTime > 1000) {
                int rechargePage = CloudConfigDefine.getLiveRechargePage();

                // The dialog's dismiss listener re-reads the stored gold into coinInfoText, so the
                // balance shown reflects a recharge completed inside the dialog.
                if (rechargePage == 1) {
                    rechargeDialog = new RechargeDialog(getActivity(), liveId, true);
                    rechargeDialog.show2();
                    rechargeDialog.dismissListener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (coinInfoText != null) {
                                coinInfoText.setText("" + AccountManager.getInstance().getCurrentAccount().gold);
                            }
                        }
                    };
                } else {
                    // Starting the activity from the fragment routes its result back to this
                    // fragment's onActivityResult, which forwards it to rechargeDialog and payMgr.
                    RechargActivity.startRechargeFromFragment(GiftDialogFragment.this, 2);
                }
                // Updated only on accepted calls, so calls ignored during the debounce window do
                // not extend it.
                lastRechargeTime = time;
            }
        }
    }

    /**
     * Builds and shows the VIP purchase prompt, in the same way as the VIP-gift branch of
     * onGiftClicked. It returns early when the activity is gone or finishing, or when a prompt is
     * already showing. It is called after a normal gift send answers status 3.
     */
    private void inlineBuyFlow() {
        if (null == activity || activity.isFinishing()) {
            return;
        }

        if (vipForbidDialog != null && vipForbidDialog.isShowing()) {
            return;
        }

        // A new Dialog, and with it a new GPPayMgr below, is built each time, so nothing from a
        // prompt that was dismissed earlier is reused.
        vipForbidDialog = new Dialog(activity, R.style.anchorDialog);
        Window window = vipForbidDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.anchor_dialog_anim);
        vipForbidDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = window.getAttributes();
        vipForbidDialog.onWindowAttributesChanged(lp);
        // Android requires requestWindowFeature to be called before setContentView; moving it
        // after would throw.
        vipForbidDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        vipForbidDialog.setContentView(R.layout.dialog_vip_forbid);
        // Releases payMgr however the prompt closes: the close icon, the "more" link, a touch
        // outside, or onBusyChanged.
        vipForbidDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (payMgr != null) {
                    payMgr.release();
                }
            }
        });
        RelativeLayout vipForbidRL = (RelativeLayout) vipForbidDialog.findViewById(R.id.vip_forbid_layout);
        payProgressView = vipForbidRL.findViewById(R.id.layout_recharge_progress);
        // The manager reports progress and results through payUiCallback and posts on a Handler
        // bound to the calling thread, which is the UI thread for these click paths.
        payMgr = new GPPayMgr(2, payProgressView, payUiCallback, new Handler());
        payMgr.onReady();
        payMgr.attachActivity(activity);
        TextView vipPriceTV = (TextView) vipForbidRL.findViewById(R.id.vip_price);
        // When buyVipCallback is null, the price text keeps whatever the layout defines.
        if (null != buyVipCallback) {
            vipPriceTV.setText(buyVipCallback.getVipDesc());
        }
        TextView moreTV = (TextView) vipForbidRL.findViewById(R.id.more_tv);
        // Underlines the "more" link; anti-aliasing is turned on so the underlined text renders
        // smoothly.
        moreTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        moreTV.getPaint().setAntiAlias(true);
        moreTV.setOnClickListener(dialogClickListener);
        TextView buyTV = (TextView) vipForbidRL.findViewById(R.id.buy_tv);
        buyTV.setOnClickListener(dialogClickListener);
        ImageView closeIV = (ImageView) vipForbidRL.findViewById(R.id.close_iv);
        closeIV.setOnClickListener(dialogClickListener);

        vipForbidDialog.show();
    }

    /**
     * Receives purchase progress and results from payMgr. Its handlers check payProgressView and
     * activity for null or finishing before touching UI.
     */
    BasePayMgr.UICallback payUiCallback = new BasePayMgr.UICallback() {

        @Override
        public void onCodeChanged(int code) {
        }

        @Override
        public void onProgressChanged(boolean visible) {
            if (null != payProgressView) {
                payProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        // Hides the progress view and dismisses the VIP prompt, which also releases payMgr through
        // the dismiss listener. When busy is true and the account is not VIP, it marks the account
        // VIP locally and refreshes it. When the account is already VIP, it refreshes without a
        // callback. When busy is true and the activity is alive, it also shows Get1000CoinDialog.
        @Override
        public void onBusyChanged(boolean busy) {
            if (null != payProgressView) {
                payProgressView.setVisibility(View.GONE);
            }

            if (vipForbidDialog != null && vipForbidDialog.isShowing()) {
                vipForbidDialog.dismiss();
            }

            if (busy && !AccountManager.getInstance().getCurrentAccount().isVip()) {
                AccountManager.getInstance().setVip();
                AccountManager.getInstance().refreshAccount(new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object result) {
                        if (code == 1) {
                            AccountInfo info = (AccountInfo) result;
                            // The refreshed gold is shown only when the result's uid equals the
                            // current uid, so a result for a different account never changes the
                            // displayed balance.
                            if (info != null && AccountManager.getInstance().getUid().equals(info.uid)) {
                                if (null != coinInfoText) {
                                    coinInfoText.setText("" + info.gold);
                                }
                            }
                        }
                    }
                });
            } else if (AccountManager.getInstance().getCurrentAccount().isVip()) {
                // Reached when busy is false and the account is already VIP, or after setVip has
                // already run in an earlier call; the refresh result is not used here.
                AccountManager.getInstance().refreshAccount(null);
            }

            if (busy) {
                if (null == activity || activity.isFinishing()) {
                    return;
                }
                Get1000CoinDialog get1000CoinDialog = new Get1000CoinDialog(activity);
                get1000CoinDialog.show();
            }
        }

        // Shows a success or failure toast, posted to the main thread because this callback may
        // arrive on another thread. The strings come from the activity, and the toast uses the
        // application context. Nothing is shown once the activity is finishing.
        @Override
        public void onPurchaseFinished(final boolean success, IabResult result) {
            if (null == activity || activity.isFinishing()) {
                return;
            }

            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BloodEyeApplication.getInstance(),
                            success ? activity.getString(R.string.recharge_succ) : activity.getString(R.string.recharge_failed),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Shared by the "more" link, the buy button and the close icon of the VIP prompt, which are
     * told apart by view id.
     */
    View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.more_tv: {
                    // Opens VipActivity only when the activity is alive, but dismisses the prompt
                    // in every case, which releases payMgr.
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        VipActivity.start(activity);
                    }
                    if (vipForbidDialog != null) {
                        vipForbidDialog.dismiss();
                    }
                    break;
                }

                case R.id.buy_tv: {
                    // When payMgr is active, an order is created only if buyVipCallback supplies a
                    // non-empty title; otherwise the tap does nothing. When payMgr is null or
                    // inactive, a CashDialog explaining that payment setup failed is shown
                    // instead.
                    if (payMgr != null && payMgr.active) {
                        if (payMgr != null && buyVipCallback != null && !TextUtils.isEmpty(buyVipCallback.getVipTitle()))
                            payMgr.onOrderCreated(buyVipCallback.getVipTitle());
                    } else {
                        cashDialog = new CashDialog(activity);
                        cashDialog.inflateContent(R.layout.dlg_pay_init_failed);
                        TextView tvTitle = (TextView) cashDialog.findContentView(R.id.cash_title);
                        tvTitle.setText(R.string.init_pay_failed_title);

                        View areaLl = cashDialog.findContentView(R.id.area_reason);
                        TextView tvReason = (TextView) cashDialog.findContentView(R.id.id_withdraw_reason);
                        areaLl.setVisibility(View.VISIBLE);
                        tvReason.setText(R.string.init_pay_failed_explainion);

                        // Confirm just closes the failure dialog, and onDismissed has nothing to
                        // do.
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
                    }
                    break;
                }

                case R.id.close_iv: {
                    if (vipForbidDialog != null) {
                        vipForbidDialog.dismiss();
                    }
                    break;
                }

                default:
                    break;

            }

        }
    };

    /**
     * Click-combo state: the gift being clicked, the number of clicks in the current combo, the
     * combo key (the millisecond time of its first click, as a string) and the time of the last
     * click.
     */
    public static class GiftClickBean {
        public String giftId;
        public int clickCount = 0;
        public String clickKey;
        public long lastClickTime = 0;
    }

    /**
     * Per-gift click count and the time of the last click, stored in sendRecords for the
     * repeat-click tracing event.
     */
    final class GiftSendRecord {
        int count;
        long time;

    }

    /**
     * Passed to every grid page. The first four methods give the pages progress data from
     * halloweenCallback, returning false or 0 when it is null, and onGiftClicked runs the whole
     * send flow.
     */
    GiftGridFragment.GiftGridInterface giftGridCallback = new GiftGridFragment.GiftGridInterface() {

        @Override
        public boolean isProgressVisible() {
            return halloweenCallback != null && halloweenCallback.isHalloweenActive();
        }

        @Override
        public int getCycleSize() {
            return halloweenCallback != null ? halloweenCallback.getHalloweenStage() : 0;
        }

        @Override
        public int getProgress() {
            return halloweenCallback != null ? halloweenCallback.getHalloweenCount() : 0;
        }

        @Override
        public boolean isUnlocked() {
            return halloweenCallback != null && halloweenCallback.isHalloweenEnded();
        }

        // Runs the send pipeline for one tap; each check below can stop it. The whole body is
        // inside a try block, so any exception, such as a non-numeric price or id, is printed and
        // the tap has no further effect.
        @Override
        public void onGiftClicked(final GiftGridFragment.GiftClickedEvent giftEvent, final Rect iconRectOnScreen) {

            try {
                final Gift gift = giftEvent.gift;

                long userLevel = AccountManager.getInstance()
                        .getCurrentAccount().mUserLevel;
                // Gifts with animationType 3000 are ignored completely: no tracing, no record and
                // no send.
                if (gift.animationType == 3000) {
                    return;
                }
                // Shows a toast with the required level filled in and stops when the user's level
                // is below the gift's requirement.
                if (userLevel < gift.levelRequired) {
                    String toastTitle = String.format(getResources()
                            .getString(R.string.level_no_reach), gift.levelRequired);
                    Toast.makeText(getActivity(), toastTitle, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A VIP gift tapped by a non-VIP account opens the VIP purchase prompt, built the
                // same way as in inlineBuyFlow, and stops without sending.
                if (gift.isVip() && !AccountManager.getInstance()
                        .getCurrentAccount().isVip()) {
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }

                    if (vipForbidDialog != null && vipForbidDialog.isShowing()) {
                        return;
                    }

                    vipForbidDialog = new Dialog(activity, R.style.anchorDialog);
                    Window window = vipForbidDialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.anchor_dialog_anim);
                    vipForbidDialog.setCanceledOnTouchOutside(true);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    vipForbidDialog.onWindowAttributesChanged(lp);
                    vipForbidDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    vipForbidDialog.setContentView(R.layout.dialog_vip_forbid);
                    vipForbidDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (payMgr != null) {
                                payMgr.release();
                            }
                        }
                    });
                    RelativeLayout vipForbidRL = (RelativeLayout) vipForbidDialog.findViewById(R.id.vip_forbid_layout);
                    payProgressView = vipForbidRL.findViewById(R.id.layout_recharge_progress);
                    payMgr = new GPPayMgr(2, payProgressView, payUiCallback, new Handler());
                    payMgr.onReady();
                    payMgr.attachActivity(activity);
                    TextView vipPriceTV = (TextView) vipForbidRL.findViewById(R.id.vip_price);
                    if (null != buyVipCallback) {
                        vipPriceTV.setText(buyVipCallback.getVipDesc());
                    }
                    TextView moreTV = (TextView) vipForbidRL.findViewById(R.id.more_tv);
                    moreTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    moreTV.getPaint().setAntiAlias(true);
                    moreTV.setOnClickListener(dialogClickListener);
                    TextView buyTV = (TextView) vipForbidRL.findViewById(R.id.buy_tv);
                    buyTV.setOnClickListener(dialogClickListener);
                    ImageView closeIV = (ImageView) vipForbidRL.findViewById(R.id.close_iv);
                    closeIV.setOnClickListener(dialogClickListener);

                    vipForbidDialog.show();
                    return;
                }

                int coins = AccountManager.getInstance().getCurrentAccount().gold;
                // The price is parsed from the gift's string gold field; a NumberFormatException
                // here is caught by the outer catch, which ends the tap.
                int curPrice = Integer.valueOf(gift.gold);

                // curTag is 1 for the first tap on a gift and the previous count plus one after
                // that. Example: a third tap gives 3, and the tracing event then reports the
                // milliseconds since the second tap.
                int curTag = 1;
                long curTime = System.currentTimeMillis();
                if (sendRecords != null) {
                    if (sendRecords.get(gift.giftId) != null) {
                        curTag = sendRecords.get(gift.giftId).count + 1;
                        long preTime = sendRecords.get(gift.giftId).time;
                        // Tracing is sent only for repeat taps. A giftId that does not parse as an
                        // int makes it skip silently, and the flow continues.
                        try {
                            int kid = Integer.parseInt(gift.giftId);
                            new BaseTracerImpl("shorts_70021")
                                    .putInt("kid", kid)
                                    .putInt("shortsd", coins)
                                    .putInt("tag", curTag)
                                    .putInt("time3", (int) (curTime - preTime))
                                    .putString("liveid2", liveId)
                                    .putString("userid2", AccountManager.getInstance().getUid())
                                    .report();
                        } catch (Exception e) {
                        }
                    }
                }

                // The record is stored before the balance check, so taps that end in the recharge
                // flow still raise the count.
                if (sendRecords != null) {
                    GiftSendRecord record = new GiftSendRecord();
                    record.count = curTag;
                    record.time = curTime;
                    sendRecords.put(gift.giftId, record);
                }

                // Compares against the locally stored gold. When it is short, the recharge flow
                // opens and nothing is sent; the server can still refuse later through the status
                // codes.
                if (coins < curPrice) {
                    inlineRechargeFlow();
                    return;
                }

                // Gifts with a level requirement notify levelGiftCallback before sending, whether
                // or not the send later succeeds.
                if (gift.levelRequired > 0 && levelGiftCallback != null) {
                    levelGiftCallback.onLevelGiftDone();
                }

                long now = System.currentTimeMillis();
                // Tapping a different gift clears the combo state and starts it for the new
                // giftId.
                if (clickBean == null || !gift.giftId.equals(clickBean.giftId)) {
                    clickBean.giftId = "";
                    clickBean.clickCount = 0;
                    clickBean.clickKey = "";
                    clickBean.lastClickTime = 0;
                    clickBean.giftId = gift.giftId;
                }

                // A combo continues while taps are less than 5000 ms apart. Example: taps at 0,
                // 3000 and 7000 give counts 1, 2 and 3 under key "0"; a tap at 13000 is 6000 ms
                // after the last, so the count becomes 1 and the key "13000".
                if (now - clickBean.lastClickTime < 5000) {
                    clickBean.clickCount++;
                } else {
                    clickBean.clickCount = 1;
                    clickBean.clickKey = Long.toString(now);
                }
                clickBean.lastClickTime = now;
                // Captured as a final local so each response reports the count as it was at tap
                // time, even if clickBean changes before the response arrives.
                final int count = clickBean.clickCount;

                // The combo key is stamped on the gift and later used as the order stamp of the
                // GiftMsgContent, so messages from one combo share a stamp.
                gift.tag = clickBean.clickKey;

                // animationType picks the request: 4000 uses SendGiftByTypeMessage, 4200–4202 use
                // ChristmasSendGiftMessage, 7000 builds none, and every other type uses
                // SpendGiftMessage. The status codes in the three responses mean different things.
                boolean isHalloween = gift.animationType == 4000;
                boolean isCoinsGift = gift.animationType == 7000;
                boolean isChristmasGift = gift.animationType == 4200 || gift.animationType == 4201
                        || gift.animationType == 4202;

                SessionManager.BaseSessionHttpMsg2 sendGiftMsg = null;
                if (isHalloween) {
                    sendGiftMsg = new SendGiftByTypeMessage(liveId,
                            new AsyncActionCallback() {
                                @Override
                                public void onResult(final int code, final Object data) {
                                    // Each response is handled on the UI thread because it changes
                                    // views and posts UI events.
                                    MainThreadHandler.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Skips all handling once the fragment is detached,
                                            // since views and string lookups would need the
                                            // activity.
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            // Status 1 is success, and 0 shows the no-money toast
                                            // and opens the recharge flow. Status 2 shows nothing,
                                            // and any other status, like a code other than 1,
                                            // shows the failure toast.
                                            if (code == 1) {
                                                SendGiftByTypeMessage.Result msgData = (SendGiftByTypeMessage.Result) data;
                                                if (msgData.status == 1) {
                                                    AccountManager.getInstance().setGold(msgData.remainGold);

                                                    coinInfoText.setText(msgData.remainGold + "");

                                                    // A success reply with preGold and remainGold both 0
                                                    // is treated as a send that did not happen and opens
                                                    // the recharge flow instead of posting the gift
                                                    // message.
                                                    if (msgData.preGold != 0 || msgData.remainGold != 0) {
                                                        if (!TextUtils.isEmpty(gift.giftId)) {
                                                            String userId = AccountManager.getInstance().getCurrentAccount().uid;
                                                            String uriHeadIcon = AccountManager.getInstance().getCurrentAccount().headImgUrl;
                                                            String nickName = AccountManager.getInstance().getCurrentAccount().nickName;
                                                            String path = gift.imageUrl;
                                                            String title = gift.giftName;

                                                            String giftAmount = gift.gold;
                                                            String msg = "";

                                                            GiftMsgContent giftMsgContent = new GiftMsgContent(nickName,
                                                                    uriHeadIcon,
                                                                    userId,
                                                                    path,
                                                                    title,
                                                                    1,
                                                                    giftAmount,
                                                                    msg,
                                                                    0,
                                                                    AccountManager.getInstance().getCurrentAccount().is_verified,
                                                                    0,
                                                                    gift.animationType,
                                                                    "",
                                                                    gift.sticker,
                                                                    msgData.leftLife,
                                                                    0);
                                                            giftMsgContent.setIsMine(true);
                                                            giftMsgContent.setOrderStamp(gift.tag);
                                                            // This message type carries the reply's leftLife in
                                                            // the constructor and sets the current life to -1.
                                                            // The Christmas and normal paths do the reverse: -1
                                                            // in the constructor and the reply's life in
                                                            // setCurLife.
                                                            giftMsgContent.setGiftCount(count);
                                                            giftMsgContent.setCurLife(-1);
                                                            EventBus.getDefault().post(giftMsgContent);
                                                        }

                                                        //send_gift_sucess pingback
                                                        {
                                                            try {
                                                                int kid = Integer.parseInt(gift.giftId);
                                                                int gold = Integer.parseInt(gift.gold);
                                                                new BaseTracerImpl("shorts_sendgift_success")
                                                                        .putInt("kid", kid)
                                                                        .putInt("gold", gold)
                                                                        .putString("senduid", AccountManager.getInstance().getUid())
                                                                        .putString("secvuid", secvUid)
                                                                        .putString("liveid2", liveId)
                                                                        .report();
                                                            } catch (Exception ignored) {
                                                            }
                                                        }

                                                        // Consumes task "5" for the current user, keyed by
                                                        // the activity's hashCode, only when TaskManager
                                                        // allows broadcasting for it.
                                                        if (TaskManager.getInstance().canBroadcast(5)) {
                                                            TaskRequestManager.getInstance().consumeTask(
                                                                    AccountManager.getInstance().getUid(), "5", getActivity().hashCode());
                                                        }
                                                    } else {
                                                        inlineRechargeFlow();
                                                    }
                                                } else if (msgData.status == 0) {
                                                    CustomToast.show(getActivity(), getString(R.string.chat_gift_send_no_money), 1000);
                                                    inlineRechargeFlow();
                                                } else if (msgData.status != 2) {
                                                    CustomToast.show(getActivity(), getString(R.string.chat_gift_send_failure), 1000);
                                                }
                                            } else {
                                                CustomToast.show(getActivity(), getString(R.string.chat_gift_send_failure), 1000);
                                            }
                                        }

                                    });
                                }
                            });
                } else if (isChristmasGift) {
                    // Sends the stream, the user's uid and the gift's animationType. On success it
                    // mirrors the path above, except that the life value goes to setCurLife.
                    sendGiftMsg = new ChristmasSendGiftMessage(liveId, AccountManager.getInstance().getUid(), gift.animationType,
                            new AsyncActionCallback() {
                                @Override
                                public void onResult(final int code, final Object data) {
                                    MainThreadHandler.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            if (code == 1) {
                                                ChristmasSendGiftMessage.Result msgData
                                                        = (ChristmasSendGiftMessage.Result) data;
                                                if (msgData.status == 1) {
                                                    AccountManager.getInstance().setGold(msgData.remainGold);

                                                    coinInfoText.setText(msgData.remainGold + "");

                                                    if (msgData.preGold != 0 || msgData.remainGold != 0) {
                                                        if (!TextUtils.isEmpty(gift.giftId)) {
                                                            String userId = AccountManager.getInstance().getCurrentAccount().uid;
                                                            String uriHeadIcon = AccountManager.getInstance().getCurrentAccount().headImgUrl;
                                                            String nickName = AccountManager.getInstance().getCurrentAccount().nickName;
                                                            String path = gift.imageUrl;
                                                            String title = gift.giftName;

                                                            String giftAmount = gift.gold;
                                                            String msg = "";

                                                            GiftMsgContent giftMsgContent = new GiftMsgContent(nickName,
                                                                    uriHeadIcon,
                                                                    userId,
                                                                    path,
                                                                    title,
                                                                    1,
                                                                    giftAmount,
                                                                    msg,
                                                                    0,
                                                                    AccountManager.getInstance().getCurrentAccount().is_verified,
                                                                    0,
                                                                    gift.animationType,
                                                                    "",
                                                                    gift.sticker,
                                                                    -1,
                                                                    0);
                                                            giftMsgContent.setIsMine(true);
                                                            giftMsgContent.setOrderStamp(gift.tag);
                                                            giftMsgContent.setGiftCount(count);
                                                            giftMsgContent.setCurLife(msgData.curLife);
                                                            EventBus.getDefault().post(giftMsgContent);
                                                        }

                                                        //send_gift_sucess pingback
                                                        {
                                                            try {
                                                                int kid = Integer.parseInt(gift.giftId);
                                                                int gold = Integer.parseInt(gift.gold);
                                                                new BaseTracerImpl("shorts_sendgift_success")
                                                                        .putInt("kid", kid)
                                                                        .putInt("gold", gold)
                                                                        .putString("senduid", AccountManager.getInstance().getUid())
                                                                        .putString("secvuid", secvUid)
                                                                        .putString("liveid2", liveId)
                                                                        .report();
                                                            } catch (Exception ignored) {
                                                            }
                                                        }

                                                        if (TaskManager.getInstance().canBroadcast(5)) {
                                                            TaskRequestManager.getInstance().consumeTask(
                                                                    AccountManager.getInstance().getUid(), "5", getActivity().hashCode());
                                                        }
                                                    } else {
                                                        inlineRechargeFlow();
                                                    }
                                                } else if (msgData.status == 0) {
                                                    CustomToast.show(getActivity(), getString(R.string.chat_gift_send_no_money), 1000);
                                                    inlineRechargeFlow();
                                                } else if (msgData.status == 2) {
                                                    // Status 2 shows a "coming soon" toast. Any other
                                                    // unhandled status, and any code other than 1, shows
                                                    // nothing on this path.
                                                    CustomToast.show(getActivity(), getString(R.string.ghost_coming_soon), 1000);
                                                }
                                            }
                                        }

                                    });
                                }
                            });
                } else if (isCoinsGift) {
                    // no message is sent for this gift type
                } else {
                    // A type-100 gift is sent only on the first tap of a combo. clickCount has
                    // already been incremented, so a second tap within 5000 ms returns here
                    // without sending.
                    if ((gift.animationType == 100 && clickBean.clickCount > 1)) {
                        // 如果是notes类型，并且赠送次数大于1，那么不发送此礼物
                        return;
                    }

                    // Carries the combo key and the count so repeated taps can be grouped as one
                    // combo, along with the current watch source.
                    sendGiftMsg = new SpendGiftMessage(gift.giftId,
                            liveId,
                            clickBean.clickKey,
                            clickBean.clickCount,
                            WatchSource.getInstance().source,
                            new AsyncActionCallback() {
                                @Override
                                public void onResult(final int code, final Object data) {

                                    MainThreadHandler.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            // Runs before the result code is checked, so it
                                            // happens whether or not the send succeeded. If
                                            // giftList lacks guideGift, the current head is
                                            // replaced, not shifted, and the pages are rebuilt.
                                            // Example: [C, D] becomes [B, D] when guideGift is B.
                                            if (gift.animationType == 100 && guideGiftCallback != null) {
                                                // put guideGift back at the head of the gift list
                                                if (giftList != null && guideGift != null && !giftList.contains(guideGift)) {
                                                    if (giftList.isEmpty()) {
                                                        giftList.add(guideGift);
                                                    } else {
                                                        giftList.remove(0);
                                                        giftList.add(0, guideGift);
                                                    }
                                                    refreshGiftPages();
                                                }
                                            }

                                            // Status 1 is success, 2 means not enough coins and
                                            // opens the recharge flow, 3 shows the failure toast
                                            // and then the VIP purchase prompt, and any other
                                            // status or code shows only the failure toast.
                                            if (code == 1) {
                                                SpendGiftMessage.Result msgData = (SpendGiftMessage.Result) data;
                                                if (msgData.status == 1) {
                                                    AccountManager.getInstance().setGold(msgData.remainGold);

                                                    coinInfoText.setText(msgData.remainGold + "");

                                                    if (msgData.preGold != 0 || msgData.remainGold != 0) {
                                                        if (!TextUtils.isEmpty(gift.giftId)) {
                                                            String userId = AccountManager.getInstance().getCurrentAccount().uid;
                                                            String uriHeadIcon = AccountManager.getInstance().getCurrentAccount().headImgUrl;
                                                            String nickName = AccountManager.getInstance().getCurrentAccount().nickName;
                                                            String path = gift.imageUrl;
                                                            String title = gift.giftName;

                                                            String giftAmount = gift.gold;
                                                            String msg = "";

                                                            GiftMsgContent giftMsgContent = new GiftMsgContent(nickName,
                                                                    uriHeadIcon,
                                                                    userId,
                                                                    path,
                                                                    title,
                                                                    1,
                                                                    giftAmount,
                                                                    msg,
                                                                    0,
                                                                    AccountManager.getInstance().getCurrentAccount().is_verified,
                                                                    0,
                                                                    gift.animationType,
                                                                    "",
                                                                    gift.sticker,
                                                                    -1,
                                                                    0);
                                                            giftMsgContent.setIsMine(true);
                                                            giftMsgContent.setOrderStamp(gift.tag);
                                                            giftMsgContent.setGiftCount(count);
                                                            giftMsgContent.setCurLife(msgData.currentLife);
                                                            EventBus.getDefault().post(giftMsgContent);
                                                        }

                                                        //send_gift_sucess pingback
                                                        {
                                                            try {
                                                                int kid = Integer.parseInt(gift.giftId);
                                                                int gold = Integer.parseInt(gift.gold);
                                                                new BaseTracerImpl("shorts_sendgift_success")
                                                                        .putInt("kid", kid)
                                                                        .putInt("gold", gold)
                                                                        .putString("senduid", AccountManager.getInstance().getUid())
                                                                        .putString("secvuid", secvUid)
                                                                        .putString("liveid2", liveId)
                                                                        .report();
                                                            } catch (Exception ignored) {
                                                            }
                                                        }

                                                        if (TaskManager.getInstance().canBroadcast(5)) {
                                                            TaskRequestManager.getInstance().consumeTask(
                                                                    AccountManager.getInstance().getUid(), "5", getActivity().hashCode());
                                                        }
                                                    } else {
                                                        inlineRechargeFlow();
                                                    }
                                                } else if (msgData.status == 2) {
                                                    CustomToast.show(getActivity(), getString(R.string.chat_gift_send_no_money), 1000);
                                                    inlineRechargeFlow();
                                                } else if (msgData.status == 3) {
                                                    CustomToast.show(getActivity(), getString(R.string.chat_gift_send_failure), 1000);
                                                    inlineBuyFlow();
                                                } else {
                                                    CustomToast.show(getActivity(), getString(R.string.chat_gift_send_failure), 1000);
                                                }
                                            } else {
                                                CustomToast.show(getActivity(), getString(R.string.chat_gift_send_failure), 1000);
                                            }
                                        }

                                    });
                                }
                            }
                    );
                }
                // Queues the request built for this tap; from here on, all outcomes are handled in
                // that request's callback.
                HttpManager.getInstance().add(sendGiftMsg);

            } catch (Exception e) {
                // Exceptions are only printed; the tap has no visible effect apart from any state
                // already changed above.
                e.printStackTrace();
            }


        }
    };

}
