/*
 * Shows incoming chat gift messages as animated cards in two on-screen lanes, or as full-screen
 * overlay animations on a surface, BQ or frame view. addGiftMessage turns each message into a
 * GiftShowItemBean and then does one of three things: it stacks the gift onto a lane already
 * showing the same key, it merges it into pendingQueue, or it inserts it there. pendingQueue is
 * kept sorted by amount under queueLock, and the insert or merge wakes a background worker. The
 * worker takes the head item. Overlay gifts go into currentItem and start playing; the rest go to
 * a free lane, whose view work is posted to the main thread. Each lane item moves through states 0
 * (entering), 1 (counting hits), 2 (waiting to hide) and 3 (hiding) before it is reset, and the
 * handler messages drive the timed hides and the teaching overlay. release stops the worker.
 */
package com.torrovex.cmvideo.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.imageloader.AsyncImageView;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.shop.ShopBundle;
import com.cmcm.user.shop.ShopHandleMgr;
import com.cmcm.user.shop.ShopInfoC;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UIUtil;
import com.ralviria.ksyrecordsdk.SpecialGiftSurfaceView;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.frame.FrameAnimationConfig;
import com.torrovex.cmvideo.chat.frame.FrameAnimationView;
import com.torrovex.cmvideo.chat.gift.GiftShowItemBean;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GiftsFallMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.StarMsgContent;
import com.torrovex.cmvideo.chat.view.StrokeTextView;
import com.torrovex.cmvideo.chat.view.UpArrowImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqliveapp.BQLAnimationView;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as click listener for the teaching overlay and for the info layout of product (category
 * 162) cards.
 */
public class GiftAnimator implements View.OnClickListener {

    Activity activity;
    View teachFirstLayout;
    View teachSecondLayout;
    /**
     * Keeps pendingQueue ordered by descending amount, so the dearest gift is always at index 0
     * where the worker looks.
     */
    public GiftComparator queueComparator;
    /**
     * Screen size read once in the constructor. It is passed as coordinates for full-screen
     * surface gifts and used as the slide distance of the teaching pages.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Container for lane 1. showLaneItem and showSurfaceItem replace its single child for each
     * gift, and hideHitAnimation empties it.
     */
    public LinearLayout firstLane;
    public LinearLayout secondLane;
    private SpecialGiftSurfaceView surfaceView;
    private FrameLayout teachLayout;
    private FrameAnimationView frameView;
    private BQLAnimationView bqView;
    private String liveId;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this object; that thread must have one. Messages 1 and 2 carry the lane index in
     * what, so removeMessages(laneIndex) cancels a pending hide. 1001 hides the teaching overlay
     * and 1002 runs a car entrance for the lane in arg1.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideHitAnimation(1, firstLane);
                    break;
                case 2:
                    hideHitAnimation(2, secondLane);
                    break;
                case 1001:
                    hideTeach();
                    break;
                case 1002:
                    enqueueCarEnter(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Per-lane guard so a car entrance runs only once per item. enqueueCarEnter sets it, and
     * hideHitAnimation clears it for animation type 1000.
     */
    private boolean firstLaneBusy = false;
    private boolean secondLaneBusy = false;
    /**
     * The teaching overlay is shown from scheduleItemHide only while both flags are true;
     * showTeach clears teachPending so it appears at most once per arming.
     */
    private boolean teachEnabled = false;
    private boolean teachPending = false;
    public GiftAnimatorInterface listener;
    /**
     * Gifts waiting for a lane or the overlay slot. Every add, remove and sort goes through
     * queueLock.
     */
    public ArrayList<GiftShowItemBean> pendingQueue;
    /**
     * Item currently owning lane 1. Its state field is the lane's lifecycle, and a negative state
     * means the lane is free.
     */
    public GiftShowItemBean firstItem;
    public GiftShowItemBean secondItem;
    /**
     * Monitor for pendingQueue and for the worker's wait. addGiftMessage and release notify it to
     * wake the worker.
     */
    public Object queueLock = new Object();
    /**
     * 0 means the teaching overlay is hidden, 1 that the first page is showing and 2 that the
     * diamonds page is showing; advanceTeach steps through them.
     */
    public int teachStep = 0;
    /**
     * When false, addGiftMessage queues nothing and only reports overlay gifts through
     * onGiftStart. postGiftEnd also skips onGiftEnd.
     */
    boolean liveState = false;
    /**
     * Set as soon as an overlay gift is accepted or starts, and cleared only in postGiftEnd. While
     * it is true, isLaneFree and canStackGift both answer false, so lanes take no new or stacked
     * gifts.
     */
    boolean expensiveShowing = false;
    /**
     * Slot for the overlay gift. A negative state means idle, 0 that the worker has assigned it, 2
     * that it is playing and 3 that it has ended.
     */
    GiftShowItemBean currentItem;
    /**
     * Avatar bitmaps for the overlay: first is the host avatar and second is the sender's logo.
     * show*Gift plays only once both loaded flags are true, and completion clears all four.
     */
    boolean firstLoaded = false;
    boolean secondLoaded = false;
    Bitmap firstBitmap = null;
    Bitmap secondBitmap = null;
    private LayoutInflater inflater;
    /**
     * Worker loop flag. release clears it while holding queueLock, so the worker's checks around
     * wait see it.
     */
    private boolean running = true;
    /**
     * Guards the check-and-set of currentItem.state in showBqGift and showFrameGift. Up to three
     * callers can reach those methods, and only the first to see state 0 plays.
     */
    private Object animLock = new Object();
    private String avatarUrl;
    private String subtitle;
    /**
     * Lane positions recorded by showSurfaceItem, reused when a stacked type-1000 gift restarts
     * its surface animation on that lane.
     */
    private int firstLaneX;
    private int firstLaneY;
    private int secondLaneX;
    private int secondLaneY;
    /**
     * Reports the sender when a standard card is tapped. The view's tag is the item only for
     * category 161, because bindGiftItem sets that tag there.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (GiftAnimator.this.listener != null && tag != null && (tag instanceof GiftShowItemBean)) {
                GiftShowItemBean giftShowItemBean = (GiftShowItemBean) tag;
                if (giftShowItemBean != null && !TextUtils.isEmpty(giftShowItemBean.uid)) {
                    GiftAnimator.this.listener.onUserClick(giftShowItemBean.uid, giftShowItemBean.name);
                }
            }
        }
    };

    /**
     * Handles taps on the teaching overlay, which advance it a page. It also handles taps on a
     * product card, whose info_layout tag bindGiftItem set to a ShopBundle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gift_teach_layout:
                advanceTeach();
                break;
            case R.id.info_layout:
                ShopBundle shopBundle = (ShopBundle) view.getTag();
                if (this.listener != null && shopBundle != null) {
                    ShopHandleMgr instance = ShopHandleMgr.getInstance();
                    // Passes the bundle's entry and flag with the shop manager's current counters
                    // to traceBroadcast before the user id goes to onShopClick.
                    ShopInfoC.traceBroadcast(shopBundle.entry, shopBundle.trueFalse, 2, instance.getElapsedSeconds(),
                            instance.userCount, instance.broadcasterId, instance.liveId);
                    this.listener.onShopClick(shopBundle.userId);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Variant without a teaching layout. With a null teachLayout, showTeach only changes the teach
     * flags and step and shows nothing.
     */
    public GiftAnimator(Activity activity, LinearLayout firstLane, LinearLayout secondLane,
                        SpecialGiftSurfaceView surfaceView, BQLAnimationView bqlAnimationView,
                        FrameAnimationView frameAnimationView, String avatarUrl, String subtitle, String liveId) {
        this(activity, firstLane, secondLane, surfaceView, null, bqlAnimationView, frameAnimationView, avatarUrl, subtitle, liveId);
    }

    /**
     * Reads the screen size, hooks the completion callbacks of whichever animation views are
     * non-null, creates and resets the three item slots, and starts the worker thread. Must run on
     * a thread with a Looper because of the handler field.
     */
    public GiftAnimator(Activity activity, LinearLayout firstLane, LinearLayout secondLane,
                        SpecialGiftSurfaceView surfaceView, FrameLayout frameLayout, BQLAnimationView bqlAnimationView,
                        FrameAnimationView frameAnimationView, String avatarUrl, String subtitle, String liveId) {
        this.activity = activity;
        teachEnabled = false;
        teachPending = false;
        this.liveId = liveId;
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        localDisplayMetrics = activity.getResources().getDisplayMetrics();
        screenWidth = localDisplayMetrics.widthPixels;
        screenHeight = localDisplayMetrics.heightPixels;
        this.firstLane = firstLane;
        this.secondLane = secondLane;
        this.surfaceView = surfaceView;
        this.bqView = bqlAnimationView;
        this.frameView = frameAnimationView;
        this.teachLayout = frameLayout;
        this.avatarUrl = avatarUrl;
        this.subtitle = subtitle;
        if (this.surfaceView != null) {
            // The surface reports lane animation events from its own callbacks. For event 1000 a
            // car entrance for that lane is scheduled 1800 ms later through handler message 1002.
            this.surfaceView.setDrawThreadListener(new SpecialGiftSurfaceView.DrawThreadListener() {
                @Override
                public void onAnimationStart(final int laneIndex, final int event) {
                    if (event == 1000) {
                        Message carEnterMessage = handler.obtainMessage(1002);
                        carEnterMessage.arg1 = laneIndex;
                        handler.sendMessageDelayed(carEnterMessage, 1800L);
                    }
                }

                @Override
                public void onAnimationEnd(final int laneIndex, final int event) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean valid = false;
                            if (surfaceView != null) {
                                valid = surfaceView.isLaneActive(laneIndex);
                            }
                            if (valid) {
                                if (event == 1000) {
                                    scheduleItemHide(laneIndex);
                                } else if (event == 1001) {
                                    clearItem(laneIndex);
                                } else if (event == 1002 || event == 1003 || event == 1004 || event == 500000) {
                                    postGiftEnd();
                                }
                            }
                        }
                    });
                }
            });
        }
        if (this.bqView != null) {
            // Clears both avatar bitmaps and loaded flags so the next overlay gift must load its
            // own before showBqGift or showFrameGift will play, then releases the overlay slot.
            this.bqView.setOnCompletionListener(new BQLAnimationView.OnCompletionListener() {
                @Override
                public void onCompletion() {
                    firstBitmap = null;
                    secondBitmap = null;
                    firstLoaded = false;
                    secondLoaded = false;
                    postGiftEnd();
                }
            });
        }
        if (this.frameView != null) {
            this.frameView.setOnCompletionListener(new FrameAnimationView.OnCompletionListener() {
                @Override
                public final void onCompletion() {
                    firstBitmap = null;
                    secondBitmap = null;
                    firstLoaded = false;
                    secondLoaded = false;
                    postGiftEnd();
                }

                @Override
                public final void onStart() {
                }
            });
        }
        // Each slot is reset with its own index: 1 and 2 for the lanes and 200 for the overlay.
        // The index of a lane item is overwritten again when the worker assigns it.
        this.firstItem = new GiftShowItemBean();
        this.secondItem = new GiftShowItemBean();
        this.currentItem = new GiftShowItemBean();
        this.firstItem.resetWithIndex(1);
        this.secondItem.resetWithIndex(2);
        this.currentItem.resetWithIndex(200);
        this.queueComparator = new GiftComparator();
        this.inflater = LayoutInflater.from(this.activity);
        this.pendingQueue = new ArrayList<>();
        this.pendingQueue.clear();
        // Worker that takes queued gifts and hands them to a free lane or to the full-screen views
        new Thread(new Runnable() {
            @Override
            public final void run() {
                while (running) {
                    GiftShowItemBean giftShowItemBean;
                    synchronized (queueLock) {
                        // Waits until the queue has an item. running is checked before and after
                        // wait, so the notify in release ends the thread and quits the surface's
                        // draw looper.
                        while (true) {
                            if (pendingQueue != null && pendingQueue.size() > 0) {
                                if (!running) {
                                    quitSurfaceLooper();
                                    return;
                                }
                                // Only the head is examined. An overlay head is taken only when
                                // currentItem is idle, and any other head only when a lane is
                                // free. Otherwise the item stays queued, giftShowItemBean stays
                                // null, and the outer loop checks again straight away without
                                // waiting. A blocked head also holds back everything behind it.
                                giftShowItemBean = null;
                                if (isOverlayGift(pendingQueue.get(0))) {
                                    if (isCurrentItemIdle()) {
                                        giftShowItemBean = pendingQueue.remove(0);
                                    }
                                } else if (isLaneFree(1) || isLaneFree(2)) {
                                    giftShowItemBean = pendingQueue.remove(0);
                                }
                                break;
                            }
                            if (!running) {
                                quitSurfaceLooper();
                                return;
                            }
                            try {
                                queueLock.wait();
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            if (!running) {
                                quitSurfaceLooper();
                                return;
                            }
                        }
                    }

                    // Dispatch happens outside queueLock so addGiftMessage can keep queueing while
                    // the worker starts animations.
                    if (giftShowItemBean != null) {
                        try {
                            if (isOverlayGift(giftShowItemBean)) {
                                if (isCurrentItemIdle()) {
                                    // Marking the overlay busy and state 0 before anything is
                                    // posted makes isCurrentItemIdle and isLaneFree refuse further
                                    // work on the next iteration.
                                    expensiveShowing = true;
                                    currentItem = giftShowItemBean;
                                    setCurrentItemState(0);
                                    // Copied into finals because currentItem may already be reset
                                    // or replaced by the time the posted runnable runs.
                                    final boolean mine = currentItem.mine;
                                    final int animationType = currentItem.animationType;
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onGiftStart(mine, animationType);
                                            }
                                        }
                                    });
                                    // These players are called on the worker thread. Each path
                                    // ends in postGiftEnd, either through the view's completion
                                    // callback or through downloadGiftResource.
                                    if (currentItem.animationType == 500000) {
                                        showSpecialSurfaceGift(currentItem.animationType);
                                    } else if (currentItem.animationType == 600001) {
                                        playBqGift(currentItem.animationType);
                                    } else if (currentItem.animationType == 6500 ||
                                            currentItem.animationType == 1002 ||
                                            currentItem.animationType == 1004 ||
                                            currentItem.animationType == 1003 ||
                                            currentItem.animationType == 4301) {
                                        playFrameGift(currentItem.animationType);
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                int requestFunc;
                                Runnable lane;
                                // Lane 1 is preferred. The lane's item and its state 0 are set on
                                // the worker before the view work is posted, so the next worker
                                // pass already sees the lane as taken.
                                if (isLaneFree(1)) {
                                    requestFunc = 1;
                                    firstItem = giftShowItemBean;
                                    firstItem.index = requestFunc;
                                    setItemState(requestFunc, 0);
                                    final int i = requestFunc;
                                    lane = new Runnable() {
                                        @Override
                                        public void run() {
                                            // With a surface, types 1000 and 1001 get a
                                            // surface-driven card instead of the sliding card
                                            // animation.
                                            if (surfaceView != null && (firstItem.animationType == 1000 || firstItem.animationType == 1001)) {
                                                showSurfaceItem(i, firstItem.animationType);
                                                return;
                                            }
                                            // For type 5000, if a listener exists and the sticker
                                            // folder is present, the item goes to onGiftShow and
                                            // the lane resets at once without any card. Otherwise
                                            // the model library download is started when missing,
                                            // and an ordinary card is shown meanwhile.
                                            if (firstItem.animationType == 5000) {
                                                if (listener == null || !StickerManager.getInstance().isStickerFolderExists("2147483547")) {
                                                    if (!StickerManager.getInstance().isStickerFolderExists("2147483547")) {
                                                        StickerManager.getInstance().downloadModelLibrary((StickerManager.StickerDownloadListener) null);
                                                    }
                                                    showLaneItem(i, firstItem.category);
                                                    return;
                                                }
                                                new StringBuilder("firstShowItem status ").append(firstItem.state);
                                                listener.onGiftShow(firstItem);
                                                firstItem.reset();
                                                return;
                                            } else {
                                                showLaneItem(i, firstItem.category);
                                            }
                                        }
                                    };
                                    MainThreadHandler.post(lane);
                                } else if (isLaneFree(2)) {
                                    requestFunc = 2;
                                    secondItem = giftShowItemBean;
                                    secondItem.index = requestFunc;
                                    setItemState(requestFunc, 0);
                                    final int j = requestFunc;
                                    lane = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (surfaceView != null && (secondItem.animationType == 1000 || secondItem.animationType == 1001)) {
                                                showSurfaceItem(j, secondItem.animationType);
                                                return;
                                            }
                                            if (secondItem.animationType == 5000) {
                                                if (listener == null || !StickerManager.getInstance().isStickerFolderExists("2147483547")) {
                                                    if (!StickerManager.getInstance().isStickerFolderExists("2147483547")) {
                                                        StickerManager.getInstance().downloadModelLibrary((StickerManager.StickerDownloadListener) null);
                                                    }
                                                    showLaneItem(j, secondItem.category);
                                                    return;
                                                }
                                                listener.onGiftShow(secondItem);
                                                secondItem.reset();
                                                new StringBuilder("secondShowItem status ").append(secondItem.state);
                                                return;
                                            } else {
                                                showLaneItem(j, secondItem.category);
                                            }
                                        }
                                    };
                                    MainThreadHandler.post(lane);
                                } else {
                                    synchronized (queueLock) {
                                        pendingQueue.add(0, giftShowItemBean);
                                        Collections.sort(pendingQueue, queueComparator);
                                    }
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (!running) {
                    quitSurfaceLooper();
                }
            }
        }).start();
    }

    /**
     * Also forwarded to the surface view so its drawing follows the same live flag.
     */
    public final void setLiveState(boolean liveState) {
        this.liveState = liveState;
        if (this.surfaceView != null) {
            this.surfaceView.setLiveState(liveState);
        }
    }

    /**
     * Validates and converts one chat message. GiftMsgContent needs a uid and gold and a non-zero
     * display flag. GiftsFallMsgContent needs a logo, and GuardinMsgContent needs an avatar.
     * StarMsgContent is always accepted, and any other type is ignored.
     */
    public final void addGiftMessage(MessageContent messageContent) {
        GiftShowItemBean giftShowItemBean;
        if (messageContent == null) {
            return;
        }
        if (messageContent instanceof GiftMsgContent) {
            GiftMsgContent giftMsgContent = (GiftMsgContent) messageContent;
            if (giftMsgContent == null || giftMsgContent.getUid() == null || giftMsgContent.getGold() == null) {
                return;
            }
            if (giftMsgContent.getDisplay() == 0) {
                return;
            }
            giftShowItemBean = new GiftShowItemBean(giftMsgContent);
            // A vote gift with a receiver replaces param2 with the vote text and sets visible.
            // bindGiftItem and revealItem then show the rl_offical_gift view instead of the plain
            // gift icon.
            if (giftMsgContent.getVoteCnt() != 0 && !TextUtils.isEmpty(giftMsgContent.getReceiverName())) {
                giftShowItemBean.param2 = this.activity.getResources().getString(R.string.voice_vote_ticket_gift_msg);
                giftShowItemBean.visible = true;
            }
        } else if (messageContent instanceof GiftsFallMsgContent) {
            GiftsFallMsgContent giftsFallMsgContent = (GiftsFallMsgContent) messageContent;
            if (giftsFallMsgContent == null || giftsFallMsgContent.getLogo() == null) {
                return;
            }
            giftShowItemBean = new GiftShowItemBean((GiftsFallMsgContent) messageContent);
        } else if (messageContent instanceof GuardinMsgContent) {
            GuardinMsgContent guardinMsgContent = (GuardinMsgContent) messageContent;
            if (guardinMsgContent == null) {
                return;
            }
            if (TextUtils.isEmpty(guardinMsgContent.getAvatar())) {
                return;
            }
            giftShowItemBean = new GiftShowItemBean((GuardinMsgContent) messageContent);
        } else if (messageContent instanceof StarMsgContent) {
            giftShowItemBean = new GiftShowItemBean((StarMsgContent) messageContent);
        } else {
            return;
        }
        // Outside the live state nothing is queued or shown, and overlay gifts are only announced
        // through onGiftStart.
        if (!this.liveState) {
            if (isOverlayGift(giftShowItemBean) && this.listener != null) {
                this.listener.onGiftStart(giftShowItemBean.mine, giftShowItemBean.animationType);
            }
        } else {
            // Types 6000 and 4202 become a single-hit 600000 lane card. canStackGift never stacks
            // 600000, and bindGiftItem feeds a GiftMsgContent built from the item with 600001 back
            // through this method.
            if (giftShowItemBean.animationType == 6000 || giftShowItemBean.animationType == 4202) {
                giftShowItemBean.animationType = 600000;
                giftShowItemBean.count = 1;
                giftShowItemBean.totalCount = 1;
                giftShowItemBean.repeatCount = 1;
            }

            if (isOverlayGift(giftShowItemBean)) {
                try {
                    KewlLiveLogger.log("add ExpensiveGift username=" + giftShowItemBean.name + ", uid=" + giftShowItemBean.uid + ", giftName " + giftShowItemBean.param2
                            + ", animationType = " + giftShowItemBean.animationType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Integer.MAX_VALUE makes the comparator put the overlay gift ahead of every lane
                // gift. Collections.sort is stable, so several overlay gifts keep their arrival
                // order. expensiveShowing is set now, so lanes stop taking work even before the
                // overlay starts.
                giftShowItemBean.amount = Integer.MAX_VALUE;
                this.expensiveShowing = true;
            }
            // Stacking onto lane 1 needs the same key and a state from 0 to 2. In states 0 and 1,
            // raising totalCount is enough, because the running hit loop compares against it.
            // Surface types instead restart the surface animation.
            if (canStackGift(giftShowItemBean.key, 1, giftShowItemBean.animationType)) {
                int laneState = this.firstItem.state;
                if (laneState >= 0 && laneState <= 1) {
                    if (giftShowItemBean.animationType == 1000 && this.surfaceView != null) {
                        showOnSurface(1, this.firstLaneX, this.firstLaneY, giftShowItemBean.animationType);
                    } else if (giftShowItemBean.animationType != 1001 || this.surfaceView == null) {
                        updateMaxCount(1, giftShowItemBean.totalCount);
                    } else {
                        showOnSurface(1, this.screenWidth, this.screenHeight, giftShowItemBean.animationType);
                    }
                } else if (laneState == 2) {
                    if (giftShowItemBean.animationType == 1000 && this.surfaceView != null) {
                        this.handler.removeMessages(1);
                        showOnSurface(1, this.firstLaneX, this.firstLaneY, giftShowItemBean.animationType);
                    } else if (giftShowItemBean.animationType != 1001 || this.surfaceView == null) {
                        if (updateMaxCount(1, giftShowItemBean.totalCount)) {
                            this.handler.removeMessages(1);
                            showHitAnimation(1, (ViewGroup) this.firstLane.findViewById(R.id.giftLayout));
                        }
                    } else {
                        showOnSurface(1, this.screenWidth, this.screenHeight, giftShowItemBean.animationType);
                    }
                }
                return;
            }
            // Same stacking rules for lane 2, checked only when lane 1 did not take the gift.
            if (canStackGift(giftShowItemBean.key, 2, giftShowItemBean.animationType)) {
                int laneState = this.secondItem.state;
                if (laneState >= 0 && laneState <= 1) {
                    if (giftShowItemBean.animationType == 1000 && this.surfaceView != null) {
                        showOnSurface(2, this.secondLaneX, this.secondLaneY, giftShowItemBean.animationType);
                    } else if (giftShowItemBean.animationType != 1001 || this.surfaceView == null) {
                        updateMaxCount(2, giftShowItemBean.totalCount);
                    } else {
                        showOnSurface(2, this.screenWidth, this.screenHeight, giftShowItemBean.animationType);
                    }
                } else if (laneState == 2) {
                    if (giftShowItemBean.animationType == 1000 && this.surfaceView != null) {
                        this.handler.removeMessages(2);
                        showOnSurface(2, this.secondLaneX, this.secondLaneY, giftShowItemBean.animationType);
                    } else if (giftShowItemBean.animationType != 1001 || this.surfaceView == null) {
                        if (updateMaxCount(2, giftShowItemBean.totalCount)) {
                            this.handler.removeMessages(2);
                            showHitAnimation(2, (ViewGroup) this.secondLane.findViewById(R.id.giftLayout));
                        }
                    } else {
                        showOnSurface(2, this.screenWidth, this.screenHeight, giftShowItemBean.animationType);
                    }
                }
                return;
            }
            // Merging in the queue applies only to type 0, or to any type when there is no
            // surface. The first queued item with the same key and a smaller totalCount takes the
            // new count, and its amount grows by gold times the difference, with gold taken as 1
            // if it does not parse. Example: amount 30, totalCount 3, new totalCount 5, gold "10",
            // giving 30 + 10 × 2 = 50. A message whose count is not above the queued one is queued
            // as its own entry.
            if (this.pendingQueue != null) {
                boolean merged = false;
                synchronized (this.queueLock) {
                    int i;
                    if (giftShowItemBean.animationType == 0 || this.surfaceView == null) {
                        for (i = 0; i < this.pendingQueue.size(); i++) {
                            GiftShowItemBean queuedItem = this.pendingQueue.get(i);
                            if (queuedItem.key.equals(giftShowItemBean.key) && queuedItem.totalCount < giftShowItemBean.totalCount) {
                                merged = true;
                                int previousAmount = queuedItem.amount;
                                i = 1;
                                try {
                                    i = Integer.parseInt(giftShowItemBean.gold);
                                } catch (Exception e) {
                                }
                                queuedItem.amount = (i * (giftShowItemBean.totalCount - queuedItem.totalCount)) + previousAmount;
                                queuedItem.totalCount = giftShowItemBean.totalCount;
                                break;
                            }
                        }
                    }
                    if (!merged) {
                        this.pendingQueue.add(giftShowItemBean);
                    }
                    // The re-sort keeps the queue ordered by amount after an insert or a merge,
                    // and the notify wakes the worker if it is waiting.
                    Collections.sort(this.pendingQueue, this.queueComparator);
                    this.queueLock.notify();
                }
            }
        }
    }

    /**
     * Stops the listener callbacks and pending car entrances. Clearing running under queueLock and
     * notifying lets the worker leave its wait, quit the surface looper and end.
     */
    public final void release() {
        this.listener = null;
        this.handler.removeMessages(1002);

        synchronized (this.queueLock) {
            this.running = false;
            this.queueLock.notify();
        }

        this.activity = null;
    }

    /**
     * Runs only once both avatars are loaded. The animLock check-and-set moves currentItem from 0
     * to 2, so of the up to three calls from playBqGift and its two image callbacks, exactly one
     * plays.
     */
    private void showBqGift(final String dir, BQLive.AnimationConfig animationConfig, final String subtitle, final String userName) {
        if (this.firstLoaded && this.secondLoaded) {
            synchronized (this.animLock) {
                if (this.currentItem.state != 0) {
                    return;
                }
                currentItem.state = 2;
            }
            try {
                KewlLiveLogger.log("show BQFrameGift username=" + userName + ", uid=" + currentItem.uid + ", giftName " + currentItem.param2
                        + ", animationType = " + currentItem.animationType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            bqView.play(dir, animationConfig, subtitle, userName, firstBitmap, secondBitmap);
            // After play starts, the gift's uid, user name, extra1, subtitle, param2 and gold are
            // passed to BQLive.viewGift along with an empty string.
            BQLive.viewGift(this.currentItem.uid, userName, this.currentItem.extra1, subtitle, "", this.currentItem.param2, this.currentItem.gold);
        }
    }

    /**
     * Same gating as showBqGift for the frame view, without the viewGift call.
     */
    private void showFrameGift(final String dir, FrameAnimationConfig.AnimationConfig animationConfig, final String subtitle, final String userName) {
        if (this.firstLoaded && this.secondLoaded) {
            synchronized (this.animLock) {
                if (this.currentItem.state != 0) return;
                this.currentItem.state = 2;
            }
            try {
                KewlLiveLogger.log("show SelfFrameGift username=" + userName + ", uid=" + currentItem.uid + ", giftName " + currentItem.param2
                        + ", animationType = " + currentItem.animationType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.frameView.play(dir, animationConfig, subtitle, userName, this.firstBitmap, this.secondBitmap);
        }
    }

    /**
     * Reached when the gift's local resource directory or config is missing. The URL is handed to
     * StickerManager with category "3" for frame types 6500, 1002, 1003 and 1004, and "2"
     * otherwise.
     */
    private void downloadGiftResource(final int animationType) {
        try {
            KewlLiveLogger.log("download FrameGift animationType = " + animationType + " zipUrl = " + currentItem.giftUrl);
            if (animationType != 6500 &&
                    currentItem.animationType != 1002 &&
                    currentItem.animationType != 1003 &&
                    currentItem.animationType != 1004) {
                StickerManager.getInstance().downloadStickerByUrl(currentItem.giftUrl, null, "2");
            } else {
                StickerManager.getInstance().downloadStickerByUrl(currentItem.giftUrl, null, "3");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Back on the main thread, a frame-type gift whose URL is not the default is rebuilt as a
        // GiftMsgContent and fed to addGiftMessage, so it queues again. The overlay slot is then
        // released through postGiftEnd.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((currentItem.animationType == 6500 ||
                        currentItem.animationType == 1002 ||
                        currentItem.animationType == 1003 ||
                        currentItem.animationType == 1004) &&
                        !currentItem.giftUrl.equals(GiftShowItemBean.defaultGiftUrl)) {
                    addGiftMessage(new GiftMsgContent(currentItem, 0));
                }
                postGiftEnd();
            }
        });
    }

    /**
     * Requires a non-null surfaceView; every caller checks it. The lane's own item supplies the
     * name, logo and param2 drawn on the surface.
     */
    private void showOnSurface(int laneIndex, int x, int y, int animationType) {
        setItemState(laneIndex, 0);
        if (laneIndex == 1) {
            this.surfaceView.startLaneGift(laneIndex, (float) x, (float) y, animationType, firstItem.name, firstItem.logo, firstItem.param2);
        } else if (laneIndex == 2) {
            this.surfaceView.startLaneGift(laneIndex, (float) x, (float) y, animationType, secondItem.name, secondItem.logo, secondItem.param2);
        }
    }

    /**
     * Slides the lane's giftLayout in from 183 dp to the left while fading from 0.2 to 1, and
     * swaps giftImage for giftImage2 showing the car icon. No listener is attached; the lane
     * leaves state 0 only when the surface later reports event 1000.
     */
    private void showCarEnter(int laneIndex, ViewGroup viewGroup) {
        setItemState(laneIndex, 0);
        float f = DimenUtils.dpToPx(183.0F);
        viewGroup.setVisibility(View.VISIBLE);
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(viewGroup, View.TRANSLATION_X, new float[]{-f, 0});
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(viewGroup, View.ALPHA, new float[]{0.2f, 1.0f});
        ImageView giftImage = (ImageView) viewGroup.findViewById(R.id.giftImage);
        giftImage.setVisibility(View.GONE);

        ImageView giftImage2 = (ImageView) viewGroup.findViewById(R.id.giftImage2);
        giftImage2.setVisibility(View.VISIBLE);
        giftImage2.setImageResource(R.drawable.car_icon);

        ObjectAnimator alphaGiftMageAnimator = ObjectAnimator.ofFloat(giftImage, View.ALPHA, new float[]{0.2f, 1.0f});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(new Animator[]{translateAnim, alphaAnimator, alphaGiftMageAnimator});
        animatorSet.start();
    }

    /**
     * Fills a freshly inflated card from the lane's item and leaves it GONE until an entrance
     * animation makes it visible.
     */
    private void bindGiftItem(RelativeLayout layout, int laneIndex) {
        layout.setVisibility(View.GONE);

        RoundImageView portrait = (RoundImageView) layout.findViewById(R.id.portrait);
        AsyncImageView giftImage = (AsyncImageView) layout.findViewById(R.id.giftImage);
        TextView userName = (TextView) layout.findViewById(R.id.userName);
        TextView giftName = (TextView) layout.findViewById(R.id.giftName);
        GiftShowItemBean currentItem = null;

        if (laneIndex == 1) {
            currentItem = this.firstItem;
        } else if (laneIndex == 2) {
            currentItem = this.secondItem;
        }
        if (currentItem.animationType == 600000) {
            addGiftMessage(new GiftMsgContent(currentItem, 600001));
        }
        portrait.loadImage(currentItem.logo, R.drawable.default_icon);
        int i = R.drawable.live_store_product;
        // Case 161 has no break, so after setting its tag and gift name it also takes the default
        // chat_gift fallback icon. Case 162 keeps the product fallback and tags info_layout with a
        // ShopBundle for onClick.
        switch (currentItem.category) {
            case 161:
                layout.findViewById(R.id.info_layout).setTag(currentItem);
                giftName.setText(currentItem.param2);
            default:
                //拿不到图标 设置默认礼物图标
                i = R.drawable.chat_gift;
                break;
            case 162:
                ShopBundle shopBundle = new ShopBundle(currentItem.extra1, currentItem.extra2, currentItem.productId, 0, null);
                shopBundle.entry = currentItem.source;
                shopBundle.trueFalse = currentItem.trueFalse;
                layout.findViewById(R.id.info_layout).setTag(shopBundle);
                giftName.setText(R.string.promote_product_message);
                break;
        }

        giftImage.loadImage(currentItem.param1, i);
        // For vote gifts the round official image shows the gift instead of giftImage.
        if (currentItem.visible) {
            layout.findViewById(R.id.rl_offical_gift).setVisibility(View.VISIBLE);
            RoundImageView giftImage3 = (RoundImageView) layout.findViewById(R.id.giftImage3);
            giftImage3.loadImage(currentItem.param1, i);
            giftImage.setVisibility(View.GONE);
            giftImage3.setVisibility(View.VISIBLE);
        }
        userName.setText(currentItem.name);
        portrait.setVirefiedType(currentItem.verifyType);
    }

    /**
     * Step one of a normal card: the whole card slides in from 183 dp left and fades in over 200
     * ms, then revealItem takes over.
     */
    private void animateItemIn(final int laneIndex, final ViewGroup viewGroup) {
        setItemState(laneIndex, 0);
        float f = DimenUtils.dpToPx(183.0F);
        viewGroup.setVisibility(View.VISIBLE);
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(viewGroup, View.TRANSLATION_X, new float[]{-f, 0});
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(viewGroup, View.ALPHA, new float[]{0.2f, 1.0f});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(new Animator[]{translateAnim, alphaAnim});
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                revealItem(laneIndex, viewGroup);
            }
        });
        animatorSet.start();
    }


    /**
     * Hit loop with state 1. Each 500 ms pass pops " xN " from scale 5 down to 1 and then
     * increments repeatCount. The loop ends with scheduleItemHide once repeatCount exceeds
     * totalCount. Example: repeatCount 1 and totalCount 3 show x1, x2 and x3, and the hide follows
     * at 4. Items with needsDisplay false skip straight to the hide.
     */
    public final void showHitAnimation(final int laneIndex, final ViewGroup viewGroup) {
        setItemState(laneIndex, 1);
        GiftShowItemBean currentItem = null;
        if (laneIndex == 1) {
            currentItem = this.firstItem;
        } else if (laneIndex == 2) {
            currentItem = this.secondItem;
        }
        if (currentItem == null) {
            return;
        }

        if (!currentItem.needsDisplay) {
            scheduleItemHide(laneIndex);
            return;
        }
        StrokeTextView hitView = (StrokeTextView) viewGroup.findViewById(R.id.hitView);
        hitView.setText(" x" + currentItem.repeatCount + " ");
        hitView.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(hitView, View.ALPHA, new float[]{0.2f, 1.0f, 1.0f, 1.0f});
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(hitView, View.SCALE_X, new float[]{5.0f, 0.2f, 1.5f, 1.0f});
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(hitView, View.SCALE_Y, new float[]{5.0f, 0.2f, 1.5f, 1.0f});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                incrementRepeatCount(laneIndex);
                if (isRepeatExhausted(laneIndex)) {
                    scheduleItemHide(laneIndex);
                    return;
                }
                showHitAnimation(laneIndex, viewGroup);
            }
        });
        animatorSet.playTogether(new Animator[]{scaleXAnimator, scaleYAnimator, alphaAnimator});
        animatorSet.start();
    }

    /**
     * Runs from handler message 1 or 2. If the lane has no giftLayout, only a lane still in state
     * 2 is emptied and reset. Otherwise, in state 3, giftLayout fades out and rises 50 dp over 200
     * ms, and the lane is emptied and reset when that ends.
     */
    private void hideHitAnimation(final int laneIndex, ViewGroup viewGroup) {
        final ViewGroup giftLayout = (ViewGroup) viewGroup.findViewById(R.id.giftLayout);
        if (giftLayout == null) {
            int laneState = -2;
            if (laneIndex == 1) {
                laneState = this.firstItem.state;
            } else if (laneIndex == 2) {
                laneState = this.secondItem.state;
            }
            if (laneState == 2) {
                viewGroup.removeAllViews();
                finishItem(laneIndex);
                return;
            }
            return;
        }
        setItemState(laneIndex, 3);
        float f = -DimenUtils.dpToPx(50.0F);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(giftLayout, View.ALPHA, new float[]{0.8f, 0.0f, 0.0f});
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(giftLayout, View.TRANSLATION_Y, new float[]{0.0f, -DimenUtils.dpToPx(25.0F), f});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                viewGroup.removeAllViews();
                finishItem(laneIndex);
            }
        });
        animatorSet.playTogether(new Animator[]{alphaAnim, translateAnim});
        animatorSet.start();
        // For car gifts the busy flag is cleared when the hide starts, not when it ends.
        if (laneIndex == 1) {
            if (this.firstItem.animationType == 1000) {
                this.firstLaneBusy = false;
            }
        } else if (laneIndex == 2 && this.secondItem.animationType == 1000) {
            this.secondLaneBusy = false;
        }
    }

    /**
     * Handler message 1002 arrives here. An entrance already running on the lane makes further
     * start events do nothing.
     */
    private void enqueueCarEnter(int laneIndex) {
        ViewGroup viewGroup;
        if (laneIndex == 1) {
            if (this.firstLaneBusy) {
                return;
            }
            this.firstLaneBusy = true;
            viewGroup = this.firstLane;
        } else if (laneIndex == 2) {
            if (this.secondLaneBusy) {
                return;
            }
            this.secondLaneBusy = true;
            viewGroup = this.secondLane;
        } else {
            return;
        }
        ViewGroup viewGroup2 = (ViewGroup) viewGroup.findViewById(R.id.giftLayout);
        showCarEnter(laneIndex, viewGroup2);
    }

    /**
     * Surface event 1001 ends a lane with no view animation: it goes to state 3 and then resets
     * right away.
     */
    private void clearItem(final int laneIndex) {
        setItemState(laneIndex, 3);
        finishItem(laneIndex);
    }

    /**
     * Releases the overlay slot on the main thread. onGiftEnd is reported only while live.
     * Clearing expensiveShowing lets lanes accept gifts again, and the reset leaves currentItem
     * ready for isCurrentItemIdle.
     */
    private void postGiftEnd() {
        MainThreadHandler.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                setCurrentItemState(3);
                if (listener != null && liveState) {
                    listener.onGiftEnd(currentItem.mine, currentItem.animationType);
                }
                expensiveShowing = false;
                currentItem.reset();
            }
        });
    }

    /**
     * Ends the surface's draw looper when the worker stops. Exceptions are only printed, so
     * shutdown continues.
     */
    private void quitSurfaceLooper() {
        if (this.surfaceView != null) {
            SpecialGiftSurfaceView surfaceView = this.surfaceView;
            if (surfaceView.drawHandler != null) {
                try {
                    surfaceView.drawHandler.getLooper().quit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A type counts as overlay only when its target view exists. For example, 500000 with no
     * surface view is handled as an ordinary lane gift.
     */
    private boolean isOverlayGift(GiftShowItemBean giftShowItemBean) {
        return (giftShowItemBean.animationType == 500000 && this.surfaceView != null)
                || (giftShowItemBean.animationType == 600001 && this.bqView != null)
                || ((giftShowItemBean.animationType == 6500 ||
                giftShowItemBean.animationType == 1004 ||
                giftShowItemBean.animationType == 1003 ||
                giftShowItemBean.animationType == 1002 ||
                giftShowItemBean.animationType == 4301) && this.frameView != null);
    }

    private boolean isCurrentItemIdle() {
        return this.currentItem != null && this.currentItem.state < 0;
    }

    /**
     * False for every lane while an overlay gift is pending or playing, whatever the lane's own
     * state.
     */
    private boolean isLaneFree(int laneIndex) {
        if (!this.expensiveShowing) {
            if (laneIndex == 1 && this.firstItem != null) {
                return this.firstItem.state < 0;
            } else if (laneIndex == 2 && this.secondItem != null) {
                return this.secondItem.state < 0;
            }
        }
        return false;
    }

    /**
     * State 3 is excluded, so a gift arriving while its card is fading out is queued as a new
     * card. Types 5000 and 600000 never stack, and nothing stacks while expensiveShowing is set.
     */
    public final boolean canStackGift(String key, int laneIndex, int animationType) {
        if (this.expensiveShowing || animationType == 5000 || animationType == 600000) {
            return false;
        }
        if (laneIndex == 1) {
            int laneState = this.firstItem.state;
            return this.firstItem.key.equals(key) && laneState >= 0 && laneState <= 2;
        } else if (laneIndex != 2) {
            return false;
        } else {
            int laneState = this.secondItem.state;
            return this.secondItem.key.equals(key) && laneState >= 0 && laneState <= 2;
        }
    }

    private void setCurrentItemState(int state) {
        this.currentItem.state = state;
    }

    /*  子线调用 */
    private void showSpecialSurfaceGift(int animationType) {
        if (animationType == 500000) {
            this.surfaceView.startFullScreenGift(203, this.screenWidth, this.screenHeight, animationType,
                    currentItem.name, currentItem.param1, currentItem.param2, currentItem.type);
        }
    }

    /**
     * Looks up the local resource directory for the gift URL. A missing directory or unreadable
     * config falls back to downloadGiftResource.
     */
    private void playBqGift(int animationType) {
        String dir = StickerManager.getInstance().getStickerDirByUrl(currentItem.giftUrl);
        if (!TextUtils.isEmpty(dir)) {
            String subtitle;
            final String rawSubtitle = this.subtitle;
            if (rawSubtitle == null) {
                subtitle = "";
            } else {
                subtitle = rawSubtitle;
            }
            // The BQ view gets the sender's raw name, while the frame path builds a gift_sends
            // sentence instead.
            String userName = this.currentItem.name == null ? "" : this.currentItem.name;
            BQLive.AnimationConfig config = BQLAnimationView.loadConfig(dir);

            if (config != null) {
                BQLive.SpriteConfig hostAvatarSprite = config.hostAvatarSprite;
                BQLive.SpriteConfig senderAvatarSprite = config.senderAvatarSprite;
                // The host avatar is loaded only when the config has a host sprite. Otherwise its
                // flag is set at once with a null bitmap. A failed load uses default_icon, so
                // playback is never blocked by a bad image URL.
                if (hostAvatarSprite != null) {
                    Commons.preloadImage(this.avatarUrl, true, new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String url, View view, Bitmap bitmap) {
                            firstBitmap = bitmap;
                            firstLoaded = true;
                            showBqGift(dir, config, subtitle, userName);
                        }

                        @Override
                        public void onFailed(String url, View view, FailReason failReason) {
                            firstBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_icon);
                            firstLoaded = true;
                            showBqGift(dir, config, subtitle, userName);
                        }
                    });
                } else {
                    this.firstLoaded = true;
                    this.firstBitmap = null;
                }

                if (senderAvatarSprite != null) {
                    Commons.preloadImage(this.currentItem.logo, true, new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String url, View view, Bitmap bitmap) {
                            secondBitmap = bitmap;
                            secondLoaded = true;
                            showBqGift(dir, config, subtitle, userName);
                        }

                        @Override
                        public void onFailed(String url, View view, FailReason failReason) {
                            secondBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_icon);
                            secondLoaded = true;
                            showBqGift(dir, config, subtitle, userName);
                        }
                    });
                } else {
                    this.secondLoaded = true;
                    this.secondBitmap = null;
                }
                // Covers the case where neither avatar needed loading. Both flags are already
                // true, so this call plays directly.
                this.showBqGift(dir, config, subtitle, userName);
            } else {
                downloadGiftResource(animationType);
            }
        } else {
            downloadGiftResource(animationType);
        }
    }

    /**
     * Frame counterpart of playBqGift, with the same directory, config and avatar-loading rules.
     */
    private void playFrameGift(int animationType) {
        String dir = StickerManager.getInstance().getStickerDirByUrl(currentItem.giftUrl);
        if (!TextUtils.isEmpty(dir)) {
            String subtitle;
            final String rawSubtitle = this.subtitle;
            if (rawSubtitle == null) {
                subtitle = "";
            } else {
                subtitle = rawSubtitle;
            }
            // The caption combines the sender name and gift name through the gift_sends string. If
            // the name is null it is empty.
            String userName = this.currentItem.name == null ? "" :
                    BloodEyeApplication.getInstance().getResources().getString(R.string.gift_sends,
                            this.currentItem.name, this.currentItem.param2);
            FrameAnimationConfig.AnimationConfig config = FrameAnimationView.parseConfig(dir);
            if (config != null) {
                FrameAnimationConfig.SpriteConfig hostAvatarConfig = config.hostAvatarConfig;
                FrameAnimationConfig.SpriteConfig senderAvatarConfig = config.senderAvatarConfig;
                if (hostAvatarConfig != null) {
                    Commons.preloadImage(this.avatarUrl, true, new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String url, View view, Bitmap bitmap) {
                            firstBitmap = bitmap;
                            firstLoaded = true;
                            showFrameGift(dir, config, subtitle, userName);
                        }

                        @Override
                        public void onFailed(String url, View view, FailReason failReason) {
                            firstBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_icon);
                            firstLoaded = true;
                            showFrameGift(dir, config, subtitle, userName);
                        }
                    });
                } else {
                    this.firstLoaded = true;
                    this.firstBitmap = null;
                }
                if (senderAvatarConfig != null) {
                    Commons.preloadImage(this.currentItem.logo, true, new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String url, View view, Bitmap bitmap) {
                            secondBitmap = bitmap;
                            secondLoaded = true;
                            showFrameGift(dir, config, subtitle, userName);
                        }

                        @Override
                        public void onFailed(String url, View view, FailReason failReason) {
                            secondBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_icon);
                            secondLoaded = true;
                            showFrameGift(dir, config, subtitle, userName);
                        }
                    });
                } else {
                    this.secondLoaded = true;
                    this.secondBitmap = null;
                }
                this.showFrameGift(dir, config, subtitle, userName);
            } else {
                downloadGiftResource(animationType);
            }
        } else {
            downloadGiftResource(animationType);
        }
    }

    /**
     * Runs on the main thread for surface types 1000 and 1001 and replaces the lane's card. x is
     * fixed at 130 dp and y is the lane's top on screen. Type 1000 draws at that lane point and
     * 1001 gets the screen size.
     */
    private void showSurfaceItem(int laneIndex, int animationType) {
        RelativeLayout relativeLayout = (RelativeLayout) this.inflater.inflate(R.layout.gift_item_layout, null);
        relativeLayout.findViewById(R.id.info_layout).setOnClickListener(this.itemClickListener);
        if (laneIndex == 1) {
            this.firstLane.removeAllViews();
            this.firstLane.addView(relativeLayout);
            bindGiftItem(relativeLayout, laneIndex);
            int[] iArr = new int[2];
            this.firstLane.getLocationOnScreen(iArr);
            this.firstLaneX = DimenUtils.dpToPx(130.0F);
            this.firstLaneY = iArr[1];
            if (animationType == 1000) {
                showOnSurface(laneIndex, this.firstLaneX, this.firstLaneY, animationType);
            } else if (animationType == 1001) {
                showOnSurface(laneIndex, this.screenWidth, this.screenHeight, animationType);
            }
        } else if (laneIndex == 2) {
            this.secondLane.removeAllViews();
            this.secondLane.addView(relativeLayout);
            bindGiftItem(relativeLayout, laneIndex);
            int[] iArr = new int[2];
            this.secondLane.getLocationOnScreen(iArr);
            this.secondLaneX = DimenUtils.dpToPx(130.0F);
            this.secondLaneY = iArr[1];
            if (animationType == 1000) {
                showOnSurface(laneIndex, this.secondLaneX, this.secondLaneY, animationType);
            } else if (animationType == 1001) {
                showOnSurface(laneIndex, this.screenWidth, this.screenHeight, animationType);
            }
        }
    }

    /**
     * Category 161 inflates the standard card with the sender-click listener, and 162 the product
     * card handled by onClick. Any other category inflates nothing and leaves the lane as it was.
     */
    private void showLaneItem(int laneIndex, int category) {
        RelativeLayout relativeLayout = null;

        switch (category) {
            case 161:
                relativeLayout = (RelativeLayout) this.inflater.inflate(R.layout.gift_item_layout, null);
                relativeLayout.findViewById(R.id.info_layout).setOnClickListener(this.itemClickListener);
                break;
            case 162:
                relativeLayout = (RelativeLayout) this.inflater.inflate(R.layout.gift_product_item_layout, null);
                relativeLayout.findViewById(R.id.info_layout).setOnClickListener(this);
                break;
            default:
                break;
        }

        if (relativeLayout != null) {
            if (laneIndex == 1) {
                this.firstLane.removeAllViews();
                this.firstLane.addView(relativeLayout);
                bindGiftItem(relativeLayout, laneIndex);
                animateItemIn(1, relativeLayout);
            } else if (laneIndex == 2) {
                this.secondLane.removeAllViews();
                this.secondLane.addView(relativeLayout);
                bindGiftItem(relativeLayout, laneIndex);
                animateItemIn(2, relativeLayout);
            }
        }
    }

    /**
     * Indexes other than 1 and 2 are ignored.
     */
    private void setItemState(int laneIndex, int state) {
        if (laneIndex == 1) {
            this.firstItem.state = state;
        } else if (laneIndex == 2) {
            this.secondItem.state = state;
        }
    }

    /**
     * Step two of a normal card, state 1. The gift icon, or the official gift view for vote gifts,
     * slides and fades in over 200 ms, then the hit loop starts.
     */
    private void revealItem(final int laneIndex, final ViewGroup viewGroup) {
        setItemState(laneIndex, 1);
        View giftImage = viewGroup.findViewById(R.id.giftImage);
        int i = 0;
        if (laneIndex == 1) {
            i = this.firstItem.visible ? 1 : 0;
        } else if (laneIndex == 2) {
            i = this.secondItem.visible ? 1 : 0;
        }
        if (i != 0) {
            giftImage.setVisibility(View.INVISIBLE);
            giftImage = viewGroup.findViewById(R.id.rl_offical_gift);
        }
        giftImage.setVisibility(View.VISIBLE);
        float f = DimenUtils.dpToPx(183.0F);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(giftImage, View.ALPHA, new float[]{0.2f, 1.0f});
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(giftImage, View.TRANSLATION_X, new float[]{-f, 0});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                showHitAnimation(laneIndex, viewGroup);
            }
        });
        animatorSet.playTogether(new Animator[]{alphaAnim, translateAnim});
        animatorSet.start();
    }

    private void incrementRepeatCount(int laneIndex) {
        if (laneIndex == 1) {
            GiftShowItemBean giftShowItemBean = this.firstItem;
            giftShowItemBean.repeatCount++;
        } else if (laneIndex == 2) {
            GiftShowItemBean giftShowItemBean = this.secondItem;
            giftShowItemBean.repeatCount++;
        }
    }

    /**
     * An unknown lane counts as exhausted, so a stray hit loop stops.
     */
    private boolean isRepeatExhausted(int laneIndex) {
        if (laneIndex == 1) {
            return this.firstItem.repeatCount > this.firstItem.totalCount;
        }
        if (laneIndex == 2) {
            return this.secondItem.repeatCount > this.secondItem.totalCount;
        }
        return true;
    }

    /**
     * State 2 plus a hide message sent 2000 ms later, with what equal to the lane index. During
     * that window a stacked gift of the same key can cancel the message and restart the hit loop.
     */
    private void scheduleItemHide(int laneIndex) {
        setItemState(laneIndex, 2);
        if (this.teachEnabled && this.teachPending) {
            int i = 0;
            if (laneIndex == 1) {
                i = this.firstItem.animationType;
            } else if (laneIndex == 2) {
                i = this.secondItem.animationType;
            }
            // Items of type 7000 never trigger the teaching overlay.
            if (i != 7000) {
                showTeach(laneIndex);
            }
        }
        this.handler.sendEmptyMessageDelayed(laneIndex, 2000);
    }

    /**
     * Builds the first teaching page from the lane's sender, logo and gift and adds the hidden
     * second page. It listens for taps and auto-hides after 10 s through message 1001.
     */
    private void showTeach(int laneIndex) {
        this.teachPending = false;
        this.teachStep = 1;
        if (this.teachLayout != null) {
            String senderNick = null;
            String senderLogo = null;
            String giftName = null;
            String giftIconUrl = null;
            if (laneIndex == 1) {
                senderNick = this.firstItem.name;
                senderLogo = this.firstItem.logo;
                giftName = this.firstItem.param2;
                giftIconUrl = this.firstItem.param1;
            } else if (laneIndex == 2) {
                senderNick = this.secondItem.name;
                senderLogo = this.secondItem.logo;
                giftName = this.secondItem.param2;
                giftIconUrl = this.secondItem.param1;
            }
            this.teachFirstLayout = this.inflater.inflate(R.layout.gift_teach_first_layout, null);
            if (!TextUtils.isEmpty(senderNick)) {
                TextView senderName = (TextView) this.teachFirstLayout.findViewById(R.id.userName);
                senderName.setText(senderNick);
            }
            if (!TextUtils.isEmpty(giftName)) {
                ((TextView) this.teachFirstLayout.findViewById(R.id.giftName)).setText(giftName);
            }
            RoundImageView portrait = (RoundImageView) this.teachFirstLayout.findViewById(R.id.portrait);
            portrait.loadImage(senderLogo, R.drawable.main_home_me_normal);
            portrait.setVisibility(View.VISIBLE);

            AsyncImageView giftImage = (AsyncImageView) this.teachFirstLayout.findViewById(R.id.giftImage);
            giftImage.loadImage(giftIconUrl, R.drawable.chat_gift);
            giftImage.setVisibility(View.VISIBLE);

            this.teachFirstLayout.findViewById(R.id.hitView).setVisibility(View.VISIBLE);
            this.teachFirstLayout.setVisibility(View.VISIBLE);

            this.teachSecondLayout = this.inflater.inflate(R.layout.gift_teach_second_layout, null);
            this.teachSecondLayout.setVisibility(View.GONE);
            this.teachLayout.setOnClickListener(this);
            this.teachLayout.addView(this.teachFirstLayout);
            this.teachLayout.addView(this.teachSecondLayout);
            this.teachLayout.setVisibility(View.VISIBLE);
            this.handler.sendEmptyMessageDelayed(1001, 10000);
        }
    }

    /**
     * Returns to step 0 and drops both pages, so a later showTeach inflates fresh ones.
     */
    public final void hideTeach() {
        this.teachStep = 0;
        if (this.teachLayout != null) {
            this.teachLayout.setVisibility(View.GONE);
            this.teachLayout.removeAllViews();
        }
    }

    /**
     * The first tap cancels the auto-hide, dims the first page's item, and slides the pages one
     * screen width across in 500 ms before starting the diamonds animation. The second tap closes
     * the overlay, and taps at step 0 do nothing.
     */
    public final void advanceTeach() {
        if (this.teachStep == 1) {
            this.teachStep = 2;
            this.handler.removeMessages(1001);
            if (this.teachLayout != null) {
                this.teachFirstLayout.findViewById(R.id.teach_gift_item).setAlpha(0.3f);
                this.teachSecondLayout.setVisibility(View.VISIBLE);
                ObjectAnimator translateAnim = ObjectAnimator.ofFloat(this.teachFirstLayout, View.TRANSLATION_X, new float[]{0.0f, -((float) this.screenWidth)});
                ObjectAnimator translateAnim2 = ObjectAnimator.ofFloat(this.teachSecondLayout, View.TRANSLATION_X, new float[]{(float) this.screenWidth, 0.0f});
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(500);
                animatorSet.playTogether(new Animator[]{translateAnim, translateAnim2});
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        teachFirstLayout.setVisibility(View.GONE);
                        showDiamondsTeach();
                    }
                });
                animatorSet.start();
            }
        } else if (this.teachStep == 2) {
            hideTeach();
        }
    }

    /**
     * Shows the account's currency as a whole number and pops the diamonds panel from 0.4 to 1.2
     * to 1. The 10 s auto-hide is re-armed after the pop, or directly when there is no second
     * page.
     */
    private void showDiamondsTeach() {
        if (this.teachSecondLayout != null) {
            this.teachSecondLayout.findViewById(R.id.anim_layout).setVisibility(View.VISIBLE);
            View diamondsCommLayout = this.teachSecondLayout.findViewById(R.id.diamonds_comm_layout);
            final View diamondsImageLayout = this.teachSecondLayout.findViewById(R.id.diamonds_image_layout);
            ((TextView) this.teachSecondLayout.findViewById(R.id.teach_diamonds_count))
                    .setText("" + (int) AccountManager.getInstance().getCurrentAccount().currency);
            UpArrowImageView arrowView = (UpArrowImageView) this.teachSecondLayout.findViewById(R.id.arrow_up_iv);
            if (!UIUtil.hasNull(new View[]{diamondsCommLayout})) {
                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(diamondsCommLayout, View.SCALE_X, new float[]{0.4f, 1.2f, 1.0f});
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(diamondsCommLayout, View.SCALE_Y, new float[]{0.4f, 1.2f, 1.0f});
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(500);
                animatorSet.playTogether(new Animator[]{scaleXAnim, scaleYAnim});
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        diamondsImageLayout.setBackgroundResource(R.drawable.diamonds_background);
                        handler.sendEmptyMessageDelayed(1001, 10000);
                    }
                });
                animatorSet.start();
            }
            arrowView.startArrowAnimation();
            return;
        }
        this.handler.sendEmptyMessageDelayed(1001, 10000);
    }

    /**
     * Only ever raises the count, and returns whether it did. Example: a lane at totalCount 4 gets
     * 6 and returns true; getting 4 or 3 returns false and changes nothing.
     */
    public final boolean updateMaxCount(int laneIndex, int newTotalCount) {
        if (laneIndex == 1) {
            if (this.firstItem.totalCount >= newTotalCount) {
                return false;
            }
            this.firstItem.totalCount = newTotalCount;
            return true;
        } else if (laneIndex != 2) {
            return false;
        } else {
            if (this.secondItem.totalCount >= newTotalCount) {
                return false;
            }
            this.secondItem.totalCount = newTotalCount;
            return true;
        }
    }

    /**
     * Resets the lane's item, which makes the lane free for the worker again.
     */
    final void finishItem(int laneIndex) {
        GiftShowItemBean giftShowItemBean = null;
        if (laneIndex == 1) {
            giftShowItemBean = this.firstItem;
        } else if (laneIndex == 2) {
            giftShowItemBean = this.secondItem;
        } else {
            return;
        }
        giftShowItemBean.reset();
    }

    /**
     * Callbacks to the host screen. All are made on the main thread except from addGiftMessage,
     * which calls them on whatever thread invokes it.
     */
    public interface GiftAnimatorInterface {
        void onGiftShow(GiftShowItemBean giftItem);

        void onUserClick(String uid, String userName);

        void onShopClick(String url);

        void onGiftStart(boolean mine, int animationType);

        void onGiftEnd(boolean mine, int animationType);

    }

    // Orders queued gifts by amount, largest first
    public final class GiftComparator implements Comparator {
        GiftComparator() {
        }

        @Override
        public final int compare(Object o, Object o2) {
            GiftShowItemBean first = (GiftShowItemBean) o;
            GiftShowItemBean second = (GiftShowItemBean) o2;
            int i = 0;
            if (first.amount > second.amount) {
                i = -1;
            } else if (first.amount < second.amount) {
                i = 1;
            }
            return i;
        }
    }
}
