/*
 * Drives the short-video gift UI. The constructor binds the views and wires a ShortGiftWorkManager
 * whose main-looper handler fills the two-gift panel on message 1 and the ranking on message 3.
 * Taps on a panel icon send a gift through the work manager. Taps on a ranking slot open that
 * user's card, or a confirm dialog that sends goldAmount worth of gift 0. The work manager answers
 * through onGiftResult, which reports the outcome and queues the sent bean. Display then runs as a
 * chain: showGift slides giftView in, showComboText pulses the counter for each further queued
 * bean, and scheduleHide fades it out and picks what comes next, with animating marking a chain in
 * progress.
 */
package com.cmcm.shortvideo.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.shortvideo.gift.Message.ShortGiftTosInfoMessage;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.AnchorDialog;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.util.ClickBlocker;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 短视频送礼控件管理类
 */
public class ShortGiftViewManager implements View.OnClickListener, ShortGiftWorkManager.ShortGiftWorkCallBack {

    /**
     * Horizontal offset of 130dp in pixels where giftView rests while hidden. animateGift slides
     * it from here to 0, and the hide animation puts it back.
     */
    static final int SLIDE_DISTANCE = DimenUtils.dpToPx(130.0F);
    private String targetUid;
    public View giftView, panelView;
    private RoundImageView avatarView;
    LowMemImageView giftIcon;
    public TextView countText;
    TextView comboText;
    private AnchorDialog anchorDialog;
    public ShortGiftWorkManager workManager;
    /**
     * Catalogue taken from the work manager: index 0 backs the gold icon and index 1 the star
     * icon. It stays null until message 1 arrives with at least two entries, and every click path
     * checks for that.
     */
    private List<ShortGiftBean> sendGifts;
    private MyAlertDialog confirmDialog;
    /**
     * Parsed from the ranking reply. While it is 0, showSendDialog shows one gift's price and
     * sends a single gift.
     */
    private long goldAmount;
    private String videoId;
    /**
     * scheduleHide walks these lists in order using giftIndex and secondGiftIndex. Once an index
     * reaches its list's size, the list is cleared and the index reset to 0.
     */
    public List<ShortGiftBean> giftList, secondGiftList;
    public int giftIndex, secondGiftIndex;
    /**
     * Each chain's counter is displayed before it is incremented. A fresh manager's first combo on
     * the main chain therefore shows x0, and the next shows x1.
     */
    int comboCount, secondComboCount;
    /**
     * animating is set when animateGift starts and cleared when the hide animation ends.
     * onGiftResult starts a new chain only while it is false.
     */
    boolean animating, ready;
    public boolean enabled;
    private Context context;
    private ShortGiftViewManager.ShortGiftViewCallBack callBack;
    private boolean topListEnabled;
    /**
     * queuedGifts holds successful exType 3 sends for the main chain, and queuedSpecialGifts holds
     * exType 6 sends for the second chain. Each polled bean becomes one combo step.
     */
    LinkedBlockingQueue<ShortGiftBean> queuedGifts;
    LinkedBlockingQueue<ShortGiftBean> queuedSpecialGifts;
    private AnchorDialogCacheManager dialogCache;
    public int lastCount;

    public interface ShortGiftViewCallBack {

    }

    /**
     * Binds the gift display and the gift panel under root, and asks the video's gifts: the panel then shows the coin
     * gift (list index 0) with its price and the star gift (index 1); a ranking after a send fills the top slots' list.
     */
    public ShortGiftViewManager(Context context, View root, String videoId, String feedId, String targetUid) {
        this.context = context;
        this.videoId = videoId;
        this.targetUid = targetUid;
        giftView = root.findViewById(R.id.short_gift_view);
        panelView = root.findViewById(R.id.short_gift_panel);
        avatarView = (RoundImageView) root.findViewById(R.id.short_gift_avatar);
        giftIcon = (LowMemImageView) root.findViewById(R.id.short_gift_icon);
        countText = (TextView) root.findViewById(R.id.short_gift_count);
        comboText = (TextView) root.findViewById(R.id.short_gift_combo);
        // The three ranking slots and the two panel icons all route to onClick, which tells them
        // apart by view id.
        for (int id : new int[]{R.id.short_gift_top_one, R.id.short_gift_top_two, R.id.short_gift_top_three,
                R.id.short_gift_gold_iv, R.id.short_gift_start_iv}) {
            root.findViewById(id).setOnClickListener(this);
        }
        // giftView starts off-screen to the right, so the first slide-in has its starting
        // position.
        giftView.setTranslationX(SLIDE_DISTANCE);
        giftList = new ArrayList<>();
        secondGiftList = new ArrayList<>();
        queuedGifts = new LinkedBlockingQueue<>();
        queuedSpecialGifts = new LinkedBlockingQueue<>();
        dialogCache = new AnchorDialogCacheManager();
        enabled = true;
        // The handler is bound to the main looper, so handleMessage updates views and fields on
        // the UI thread whichever thread posts to it.
        workManager = new ShortGiftWorkManager(context, videoId, feedId, targetUid, this, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // the panel holds the coin gift and the star gift: a catalogue without both leaves it empty
                if (msg.what == 1 && workManager.giftList.size() > 1) {
                    // This assigns the same list object, not a copy, so later changes the work
                    // manager makes to its giftList are seen here too.
                    sendGifts = workManager.giftList;
                    ((LowMemImageView) panelView.findViewById(R.id.short_gift_gold_iv)).loadImage(sendGifts.get(0).img);
                    ((LowMemImageView) panelView.findViewById(R.id.short_gift_start_iv)).loadImage(sendGifts.get(1).img);
                    // gold is a String, so the price text appears exactly as the catalogue holds
                    // it.
                    countText.setText(sendGifts.get(0).gold);
                } else if (msg.what == 3 && msg.arg1 == 1) {
                    ShortGiftTosInfoMessage.TopRes res = (ShortGiftTosInfoMessage.TopRes) msg.obj;
                    workManager.topList = res.topList;
                    // Long.parseLong throws NumberFormatException on a null or non-numeric value,
                    // and then topListEnabled is not set.
                    goldAmount = Long.parseLong(res.costUpThird);
                    topListEnabled = true;
                }
            }
        });
    }

    /**
     * Results with free == 2 are ignored. Only exType 6 and 3 are handled: resultCode 0 takes the
     * too-few path, 1 shows the gift, and any other code is reported as a failure.
     */
    @Override
    public void onGiftResult(final int free, final int resultCode, final int exType, final int giftCount, final int from) {
        if (free == 2) {
            return;
        }
        switch (exType) {
            case 6:
                // Each branch looks up the sent gift by its type string in the catalogue, and the
                // loop keeps the last match. When nothing matches, gift1 stays null, which skips
                // every report and the display.
                if (sendGifts != null && sendGifts.size() > 0) {
                    ShortGiftBean gift1 = null;
                    for (ShortGiftBean bean : sendGifts) {
                        if (bean.type.equalsIgnoreCase("6"))
                            gift1 = bean;
                    }

                    if (resultCode == 0) {
                        if (gift1 != null)
                            ShortGiftReport.reportGift(gift1.id, gift1.gold, videoId, 1, 4, targetUid);
                        Toast.makeText(context, R.string.short_gift_not_enough_star, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (resultCode == 1 && gift1 != null) {
                        ShortGiftReport.reportGift(gift1.id, gift1.gold, videoId, 1, 1, targetUid);
                        // This is captured before queueing. It is true only when no list or queue
                        // holds a gift, meaning no running chain would pick this bean up.
                        boolean wasEmpty = giftList.isEmpty() && secondGiftList.isEmpty() && queuedGifts.isEmpty() && queuedSpecialGifts.isEmpty();

                        ShortGiftTopBean topBean = new ShortGiftTopBean();
                        // The avatar shown for a local send is the current account's head image.
                        topBean.face = AccountManager.getInstance().getCurrentAccount().headImgUrl;

                        gift1.sender = topBean;
                        // The display uses the catalogue's index-1 image. Writing img on the
                        // shared catalogue bean also changes what later lookups see.
                        gift1.img = sendGifts.get(1).img;

                        // With no main-chain gift pending, the bean is queued for the second
                        // chain. Otherwise a bean already waiting there is not queued again: its
                        // count and secondComboCount each rise by one, so a waiting count of 1
                        // becomes 2.
                        if (queuedGifts.isEmpty() && giftList.isEmpty()) {
                            queuedSpecialGifts.offer(gift1);
                        } else {
                            // 尝试叠加特效
                            ShortGiftBean previous = queuedSpecialGifts.peek();
                            if (previous != null) {
                                previous.count += 1;
                                secondComboCount++;
                            } else {
                                queuedSpecialGifts.offer(gift1);
                            }
                        }
                        // A display starts here only when nothing was pending and no animation
                        // runs. Otherwise the running chain's end listeners poll the queue later.
                        if (wasEmpty && !animating) {
                            ShortGiftBean first = queuedSpecialGifts.poll();
                            showGift(first, true, false);
                        }
                    } else if (gift1 != null) {
                        ShortGiftReport.reportGift(gift1.id, gift1.gold, videoId, 1, 2, targetUid);
                    }
                }
                break;

            case 3:
                if (sendGifts != null && sendGifts.size() > 0) {
                    ShortGiftBean gift1 = null;
                    for (ShortGiftBean bean : sendGifts) {
                        if (bean.type.equalsIgnoreCase("3"))
                            gift1 = bean;
                    }

                    // Not enough coins: success 3 is reported through reportGift when from is 1,
                    // or through reportGiftBoard with giftCount when from is 2. The recharge
                    // screen then opens even if gift1 is null.
                    if (resultCode == 0) {
                        if (gift1 != null && from == 1) {
                            ShortGiftReport.reportGift(gift1.id, gift1.gold, videoId, 2, 3, targetUid);
                        } else if (gift1 != null && from == 2) {
                            ShortGiftReport.reportGiftBoard(gift1.id, gift1.gold, giftCount, videoId, 3, targetUid);
                        }
                        // This casts context to Activity, so the manager must be built with an
                        // Activity context for this path and for ranking cards.
                        RechargActivity.startRechargeActivity((Activity) context, 301, 1);
                        ConfigManager.getInstance().resetFreeMineShow();
                        return;
                    }

                    if (resultCode == 1 && gift1 != null) {
                        if (from == 1) {
                            ShortGiftReport.reportGift(gift1.id, gift1.gold, videoId, 2, 1, targetUid);
                        } else if (from == 2) {
                            ShortGiftReport.reportGiftBoard(gift1.id, gift1.gold, giftCount, videoId, 1, targetUid);
                        }

                        // Unlike the exType 6 path, this check ignores queuedSpecialGifts, so a
                        // waiting second-chain bean does not stop a main-chain start.
                        boolean wasEmpty = giftList.isEmpty() && secondGiftList.isEmpty() && queuedGifts.isEmpty();

                        ShortGiftTopBean topBean = new ShortGiftTopBean();
                        topBean.face = AccountManager.getInstance().getCurrentAccount().headImgUrl;

                        gift1.sender = topBean;

                        // Each successful send is queued as its own entry, and each is later shown
                        // as one combo step.
                        queuedGifts.offer(gift1);

                        // The poll returns the bean just offered, because wasEmpty required
                        // queuedGifts to be empty before it.
                        if (wasEmpty && !animating) {
                            ShortGiftBean first = queuedGifts.poll();
                            showGift(first, true, true);
                        }
                    } else if (gift1 != null) {
                        if (from == 1)
                            ShortGiftReport.reportGift(gift1.id, gift1.gold, videoId, 2, 2, targetUid);
                        else if (from == 2)
                            ShortGiftReport.reportGiftBoard(gift1.id, gift1.gold, giftCount, videoId, 2, targetUid);
                    }

                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (ClickBlocker.shouldBlock(200L)) {
            return;
        }
        switch (view.getId()) {
            // Slot views map to zero-based indexes into the work manager's topList.
            case R.id.short_gift_top_one:
                onTopItemClick(0);
                return;
            case R.id.short_gift_top_two:
                onTopItemClick(1);
                return;
            case R.id.short_gift_top_three:
                onTopItemClick(2);
                return;
            case R.id.short_gift_gold_iv:
                if (!isGiftListEmpty()) {
                    ShortGiftBean bean = sendGifts.get(0);
                    // The last argument here is 1, while the confirm dialog passes 2 for the same
                    // gift. onGiftResult picks its report method by a from value of 1 or 2.
                    workManager.sendGift(bean.id, 1, false, 1);
                }

                break;
            case R.id.short_gift_start_iv:
                if (!isGiftListEmpty()) {
                    // Index 1 exists whenever sendGifts is set, because the handler only accepts
                    // catalogues of two or more entries.
                    ShortGiftBean bean = sendGifts.get(1);
                    workManager.sendGift(bean.id, 1, true, 1);
                }
                break;
        }
    }

    /**
     * 顶部向用户弹卡片
     */
    private void onTopItemClick(int i) {
        // A tap does nothing until the catalogue is set and a usable ranking reply has arrived.
        if (workManager == null || workManager.topList == null || sendGifts == null) {
            return;
        }
        if (sendGifts.isEmpty())
            return;

        if (!topListEnabled) {
            return;
        }

        // An index past the end of topList is an empty slot: with two ranked users, slot index 2
        // is empty. Tapping it offers the send dialog, unless the current user already appears
        // anywhere in the list.
        if (i >= workManager.topList.size()) {
            // 空位，打赏
            boolean flag = false;
            for (ShortGiftTopBean top : workManager.topList) {
                if (AccountManager.getInstance().getCurrentAccount().uid.equals(top.uid)) {
                    flag = true;
                }
            }
            if (flag) {
                Toast.makeText(context, R.string.short_gift_already_in_top, Toast.LENGTH_LONG).show();
                return;
            }
            showSendDialog();
        } else {
            ShortGiftTopBean topBean = workManager.topList.get(i);
            if (topBean != null) {

                // Tapping one's own ranking entry launches AnchorAct for the current uid instead
                // of showing a card.
                if (topBean.uid.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                    AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                    return;
                }

                // A new AnchorDialog is built on each tap while dialogCache is shared across taps.
                // The card is reported and shown only when showDetailed returns a dialog.
                anchorDialog = new AnchorDialog((Activity) context, new ExclusiveDialogBaseManager.ExclusiveDialogLock());
                anchorDialog.isShortCard = true;
                Dialog dialog = anchorDialog.showDetailed(dialogCache, topBean.uid, videoId, "", topBean.nickname, topBean.face, false, false);
                if (dialog != null) {
                    ShortGiftReport.reportTopCard(videoId, topBean.uid, 1);
                    dialog.show();
                }
            } else {
                // A null entry inside the list is treated like an empty slot.
                showSendDialog();
            }
        }
    }

    /**
     * 主线程显示礼物动画
     */
    public void showGift(final ShortGiftBean bean, final boolean combo, final boolean main) {
        // Posted to the main thread, so the counters and indexes are read when the runnable runs,
        // not at call time.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // bean.sender must be set, as both queue paths in onGiftResult do before offering.
                avatarView.loadImage(bean.sender.face, R.drawable.default_icon);
                giftIcon.loadImageWithCallback(bean.img, 0, null);
                // Combo beans come from the queues and use their chain's shared counter. List
                // beans show their own count and advance their list's index, so scheduleHide moves
                // on to the next entry.
                if (combo) {
                    if (main) {
                        comboText.setText(" x" + comboCount + " ");
                        comboCount++;
                    } else {
                        comboText.setText(" x" + secondComboCount + " ");
                        secondComboCount++;
                    }
                } else {
                    comboText.setText(" x" + bean.count + " ");
                    if (main)
                        giftIndex++;
                    else
                        secondGiftIndex++;
                }
                animateGift(combo, main);
            }
        });
    }

    private void animateGift(final boolean combo, final boolean main) {
        DimenUtils.getScreenWidth();
        // Fades from 0.2 to 1 while sliding from SLIDE_DISTANCE to 0, both over 500 ms.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(giftView, View.ALPHA, 0.2f, 1.0f);
        ObjectAnimator translateX = ObjectAnimator.ofFloat(giftView, View.TRANSLATION_X, SLIDE_DISTANCE, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // After a combo slide-in, another bean waiting on the same chain is shown as a
                // pulse without sliding out. List displays and empty queues go straight to the
                // delayed hide.
                if (combo) {
                    if (main && !queuedGifts.isEmpty()) {
                        ShortGiftBean bean = queuedGifts.poll();
                        showComboText(bean, true);
                        return;
                    } else if (!main && !queuedSpecialGifts.isEmpty()){
                        ShortGiftBean bean = queuedSpecialGifts.poll();
                        showComboText(bean, false);
                        return;
                    }
                }

                scheduleHide();
            }
        });
        set.playTogether(alpha, translateX);
        set.start();
        // animating stays true through the pulses and the 2.5 s hold, until the hide animation
        // ends.
        animating = true;
    }

    /**
     * Reuses the giftView already on screen: it swaps the icon and bumps the chain's counter. The
     * end listener calls this again while the chain's queue has beans, so three waiting beans give
     * three 500 ms pulses before the hide.
     */
    private void showComboText(ShortGiftBean bean, final boolean main) {
        giftIcon.loadImageWithCallback(bean.img, 0, null);
        if (main) {
            comboText.setText(" x" + comboCount + " ");
            comboCount++;
        } else {
            comboText.setText(" x" + secondComboCount + " ");
            secondComboCount++;
        }
        // The four keyframes are spread evenly over 500 ms: scale goes 5, 0.2, 1.5, 1 while alpha
        // reaches 1 after the first step and holds, giving an overshoot pop.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(comboText, View.ALPHA, 0.2f, 1.0f, 1.0f, 1.0f);
        ObjectAnimator sx = ObjectAnimator.ofFloat(comboText, View.SCALE_X, 5.0f, 0.2f, 1.5f, 1.0f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(comboText, View.SCALE_Y, 5.0f, 0.2f, 1.5f, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (main && !queuedGifts.isEmpty()) {
                    ShortGiftBean bean = queuedGifts.poll();
                    ready = true;
                    showComboText(bean, true);
                } else if (!main && !queuedSpecialGifts.isEmpty()) {
                    ShortGiftBean bean = queuedSpecialGifts.poll();
                    ready = true;
                    showComboText(bean, false);
                } else {
                    scheduleHide();
                }
            }
        });
        set.playTogether(sx, sy, alpha);
        set.start();
    }

    private void scheduleHide() {
        // Holds the gift on screen for 2.5 s, then fades it and lifts it 50dp over 200 ms.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float deltaY1 = DimenUtils.dpToPx(25.0F);
                float deltaY2 = DimenUtils.dpToPx(50.0F);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(giftView, View.ALPHA, 0.8f, 0.0f, 0.0f);
                ObjectAnimator translateY = ObjectAnimator.ofFloat(giftView, View.TRANSLATION_Y, 0, -deltaY1, -deltaY2);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(200);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Clearing animating here opens a gap in which onGiftResult may start its
                        // own chain. The position reset returns giftView to its hidden start for
                        // the next slide-in.
                        animating = false;
                        // 动画结束
                        giftView.setTranslationY(0);
                        giftView.setTranslationX(SLIDE_DISTANCE);

                        // Order after a hide: queued main-chain beans first, then the rest of
                        // giftList, then queued second-chain beans, then the rest of
                        // secondGiftList. When none is left, no animation is scheduled and the
                        // chain ends with animating false.
                        if (!queuedGifts.isEmpty()) {
                            ShortGiftBean bean = queuedGifts.poll();
                            ready = true;
                            showGift(bean, true, true);
                            return;
                        }

                        // 如果还有礼物，继续接着显示
                        // 先显示普通礼物
                        if (giftIndex < giftList.size()) {
                            ready = false;
                            ShortGiftBean bean = giftList.get(giftIndex);
                            showGift(bean, false, true);
                        } else {
                            // giftList is cleared only after its index has reached the end, so
                            // entries added during the chain are still shown.
                            giftIndex = 0;
                            giftList.clear();

                            if (!queuedSpecialGifts.isEmpty()) {
                                ShortGiftBean bean = queuedSpecialGifts.poll();
                                ready = true;
                                showGift(bean, true, false);
                                return;
                            }

                            if (secondGiftIndex < secondGiftList.size()) {
                                ready = false;
                                ShortGiftBean bean = secondGiftList.get(secondGiftIndex);
                                showGift(bean, false, false);
                            } else {
                                secondGiftIndex = 0;
                                secondGiftList.clear();
                            }
                        }
                    }
                });
                set.playTogether(alpha, translateY);
                set.start();
            }
        }, 2500);
    }

    private void showSendDialog() {
        // Refuses to send when the current uid equals the video's target uid.
        if (AccountManager.getInstance().getCurrentAccount().uid.equals(targetUid)) {
            Toast.makeText(context, R.string.short_gift_send_to_self, Toast.LENGTH_LONG).show();
            return;
        }

        // Only one confirm dialog is shown at a time.
        if (confirmDialog != null && confirmDialog.isShowing())
            return;

        // count is how many of gift 0 fit in goldAmount, rounded down: 250 at a price of 100 gives
        // 2. A goldAmount of 0 gives 0, and the send then uses 1.
        int price = Integer.parseInt(sendGifts.get(0).gold);
        final int count = (int) (goldAmount / price);

        final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
        Drawable dr = context.getResources().getDrawable(R.drawable.live_mypage_coins_ico);
        dr.setBounds(0, 0, DimenUtils.dpToPx(20.0F), DimenUtils.dpToPx(16.0F));

        // The string resource must contain " xx ". That span is drawn as the 20x16dp coin icon,
        // and an indexOf of -1 would give an invalid span range.
        String content = String.format(context.getString(R.string.short_gift_send_text2), goldAmount == 0 ? price : goldAmount);
        SpannableString ss = new SpannableString(content);
        ImageSpan span = new ImageSpan(dr, ImageSpan.ALIGN_BASELINE);
        int start = content.indexOf(" xx ");
        int end = start + 4;
        ss.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        builder.setMessage(ss);
        builder.setPositiveButton(context.getString(R.string.short_gift_send).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        ShortGiftBean bean = sendGifts.get(0);
                        // count was fixed when the dialog was built, so a ranking update while the
                        // dialog is open does not change the amount sent.
                        workManager.sendGift(bean.id, count == 0 ? 1 : count, false, 2);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.short_gift_ignore).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (callBack != null) {

                }
                // The dismiss listener also nulls the field, so a later tap can build a new dialog
                // however this one closed.
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });

        confirmDialog = builder.create();
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                confirmDialog = null;
            }
        });
        confirmDialog.show();
        Button btn = confirmDialog.controller.buttonPositive;

        btn.setTextColor(Color.WHITE);
        btn.setBackgroundResource(R.drawable.bg_btn_not_follow_anchor_dialog);
    }

    private boolean isGiftListEmpty() {
        // Both panel icons use this guard before indexing into sendGifts.
        return sendGifts == null || sendGifts.isEmpty();
    }

}
