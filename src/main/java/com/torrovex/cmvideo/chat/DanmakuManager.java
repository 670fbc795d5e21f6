/*
 * Scrolls chat messages from right to left across a container, in two lanes that each show one
 * item at a time. Work comes in through pendingMessages and message 2 on handler. The background
 * HandlerThread claims a free lane and polls the queue under lock, then the main thread inflates
 * the item, styles it by message type and animates it. A lane is marked busy when an item claims
 * it, freed partway through that item's animation, and cleared when the animation ends; each
 * release sends message 2 again so the queue keeps draining. start() must run before messages can
 * show, because it creates handler and queues the lane setup (message 1); stop() nulls handler,
 * after which animation callbacks no longer schedule follow-up work.
 */
package com.torrovex.cmvideo.chat;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.cmvideo.chat.msgcontent.DanmakuMsgContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 弹幕管理: 维护弹幕行, 排队显示弹幕并执行滚动动画.
 */
public class DanmakuManager {

    /**
     * Used only to get a LayoutInflater inside runnables posted to the main thread.
     */
    Context context;
    DanmakuManager.IDanmakuConfig config;
    /**
     * Guards rows, rowsReady and each lane's showing/busy pair, which the handler thread and
     * main-thread animation listeners both change.
     */
    public final Object lock = new Object();
    /**
     * Created by start() and quit and nulled by stop().
     */
    private HandlerThread handlerThread;

    /**
     * Null before start() and after stop(); every animation listener checks it before sending, so
     * callbacks that fire after stop() schedule nothing.
     */
    public Handler handler;

    /**
     * Filled once with two lanes by message 1 on the main thread, then scanned by findFreeRow() on
     * the handler thread.
     */
    List<DanmakuRow> rows = new ArrayList<>();
    private ViewGroup container;
    /**
     * Set only after both lanes are added, so a message 2 that arrives earlier finds no lane and
     * leaves its message in the queue.
     */
    private boolean rowsReady = false;

    /**
     * A concurrent queue because it is filled from outside and polled on the handler thread;
     * polling order is display order, and an item that finds no free lane stays here until the
     * next message 2.
     */
    public Queue<DanmakuMsgContent> pendingMessages = new ConcurrentLinkedQueue<>();
    public DanmakuManager.IDanmakuOnClickListener clickListener;
    /**
     * Forwards a click to clickListener with the item's content; views with no DanmakuTag, such as
     * one whose tag message 3 has already cleared, are ignored.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null || clickListener == null) {
                return;
            }

            Object viewTag = v.getTag();
            if (viewTag == null || !(viewTag instanceof DanmakuTag)) {
                return;
            }

            DanmakuTag tag = (DanmakuTag) viewTag;
            if (tag.content != null) {
                clickListener.onDanmakuClick(tag.content);
            }
        }
    };
    /**
     * 显示模式, 为2时付费弹幕使用语音样式
     */
    int mode = 0;
    /**
     * Read once at construction; used both as the starting X of every item and as the divisor in
     * the duration formula.
     */
    int screenWidth;
    /**
     * elapsedRealtime of the most recently scheduled start; it keeps item starts at least 300 ms
     * apart. Its initial 0 lets the first item start at once.
     */
    long nextDanmakuTime;

    /**
     * @param context The Activity context
     * @param root    弹幕显示Container
     * @param config  配置Config,可动态改变速度
     */
    private DanmakuManager(Context context, ViewGroup root, DanmakuManager.IDanmakuConfig config) {
        this.config = config;
        this.context = context;
        this.container = root;
        screenWidth = BloodEyeApplication.screenWidth;
    }

    /**
     * Only public constructor, so outside callers always get the DanmakuDefaultConfig singleton as
     * the speed/distance source.
     */
    public DanmakuManager(Context context, ViewGroup root) {
        this(context, root, DanmakuDefaultConfig.getInstance());
    }

    /**
     * SpendResultCallback calls onPaySuccess with the built content, onPayFailed when the charge
     * status is not 1, and onPayFinished only when the step is not 1 or the result is null.
     */
    public interface IDanmakuPayCallback {
        void onPaySuccess(DanmakuMsgContent danmakuMsgContent);

        void onPayFailed();

        void onPayFinished();
    }

    public interface IDanmakuConfig {

        /**
         * 弹幕滚动速度
         * <p>用于计算弹幕完全滚出屏幕的时长, 小于0.01时按0.01计算</p>
         *
         * @return 速度
         * @see DanmakuManager.IDanmakuConfig#getOffsetRatio()
         */
        double getSpeed();

        /**
         * 弹幕滚出距离
         *
         * <p>弹幕从屏幕右侧起滚出的距离, 单位为屏幕宽度的比例, 小于1时按1计算;
         * 弹幕占行的距离直接按此值计算</p>
         *
         * @return 以屏幕宽度为单位的比例
         */
        double getOffsetRatio();
    }

    public interface IDanmakuOnClickListener {
        void onDanmakuClick(DanmakuMsgContent content);
    }

    /**
     * Attached to each item view with setTag. progress is the animated fraction at which the item
     * releases its lane; row and content let the listeners check whether the lane still belongs to
     * this item.
     */
    static final class DanmakuTag {
        public DanmakuMsgContent content;
        public float progress;
        public DanmakuRow row;
    }

    /**
     * One horizontal lane. busy can be false while showing is still set: the item is still
     * scrolling but has already let the next one start behind it.
     */
    static final class DanmakuRow {
        public ViewGroup container;
        public DanmakuMsgContent showing;
        public boolean busy;
    }

    /**
     * Runs on handlerThread's looper. Message 1 creates lanes, 2 starts the next queued item and 3
     * removes a finished view; each posts its view work to the main thread.
     */
    final class DanmakuHandler extends Handler {

        public DanmakuHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // init
                case 1: {
                    // Inflating and adding views must happen on the main thread; the lock keeps
                    // findFreeRow() from seeing the list before rowsReady is set.
                    MainThreadHandler.post(new Runnable() {
                        public void run() {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (container == null || inflater == null) {
                                return;
                            }

                            synchronized (lock) {
                                // Two lanes. Each is inflated with attachToRoot false and then
                                // added explicitly, so container keeps them in creation order.
                                for (int i = 0; i < 2; i++) {
                                    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.danmaku_row_layout, container, false);
                                    container.addView(layout);

                                    DanmakuRow row = new DanmakuManager.DanmakuRow();
                                    row.container = layout;
                                    row.showing = null;
                                    row.busy = false;
                                    rows.add(row);
                                }
                                rowsReady = true;
                            }

                        }
                    });
                    break;
                }
                // 添加一个弹幕
                case 2: {
                    // 寻找一个可以用的通道

                    final DanmakuRow row = findFreeRow();
                    // No free lane, or lanes not yet created: nothing is polled, and the queued
                    // message waits for the message 2 sent when a lane is released.
                    if (row == null) {
                        return;
                    }
                    // 获取等待区首个值
                    if (pendingMessages.size() <= 0) {
                        return;
                    }

                    // Polling and claiming the lane happen under the same lock the end listener
                    // takes, so showing and busy change together.
                    final DanmakuMsgContent content;
                    synchronized (lock) {
                        content = pendingMessages.poll();
                        if (content != null) {
                            row.showing = content;
                            row.busy = true;
                        }
                    }
                    // poll returns null if the queue emptied after the size check; in that case
                    // the lane was not claimed.
                    if (content == null) {
                        return;
                    }
                    // The lane is already busy at this point, so any message 2 handled before this
                    // runnable runs picks the other lane or returns.
                    MainThreadHandler.postToMainThread(new Runnable() {
                        public void run() {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.danmaku_item_layout, row.container, false);
                            layout.setOnClickListener(itemClickListener);

                            row.container.addView(layout);

                            RoundImageView headImage = (RoundImageView) layout.findViewById(R.id.danmaku_headimg);
                            headImage.loadImage(content.getUserLogoUrl(), R.drawable.default_icon);
                            TextView nickName = (TextView) layout.findViewById(R.id.danmaku_nickname);
                            final ImageView danmakuLeaf = (ImageView) layout.findViewById(R.id.danmaku_leaf);
                            final ImageView danmakuStar = (ImageView) layout.findViewById(R.id.danmaku_star);
                            final ImageView danmakuVipIcon = (ImageView) layout.findViewById(R.id.danmaku_vip_icon);
                            nickName.setText(content.getUserNickname());
                            String msgText = content.getMessage();
                            // Text longer than 70 chars is cut to 67 chars plus "...", 70 in
                            // total; a 100-char message shows its first 67 chars followed by the
                            // ellipsis.
                            if (!TextUtils.isEmpty(msgText) && msgText.length() > 70) {
                                msgText = msgText.substring(0, 67) + "...";
                            }
                            final TextView msgView = (TextView) layout.findViewById(R.id.danmaku_msg);
                            msgView.setText(msgText);

                            // 测量弹幕宽度
                            layout.measure(0, 0);
                            // The item starts just past the right edge, matching the animator's
                            // start value; its width comes from the unconstrained measure(0, 0)
                            // call above.
                            layout.setX(screenWidth);


                            // A negative level leaves the badge icon and number at their layout
                            // defaults; the type switch below still decides whether the badge is
                            // visible.
                            long userLevel = content.getCommonData().userLevel;
                            if (userLevel >= 0) {
                                int levelIconRes = Commons.getLevelIconRes((int) userLevel);
                                ImageView user_level_bg = (ImageView) layout.findViewById(R.id.user_level_bg);
                                if (user_level_bg != null) {
                                    user_level_bg.setImageResource(levelIconRes);
                                }
                                TextView userLevelTextView = (TextView) layout.findViewById(R.id.user_level_number);
                                if (userLevelTextView != null) {
                                    userLevelTextView.setText(content.getCommonData().userLevel + "");
                                }
                            }
                            // 按弹幕类型设置样式
                            final View userLevelLayout = layout.findViewById(R.id.user_level);
                            // Unknown types get the same look as type 1. Only type 2 hides the
                            // level badge, type 3 shows the leaf, and type 5 shows both the star
                            // and the VIP icon.
                            switch (content.getType()) {
                                case 1:// mine
                                    nickName.setTextColor(0xFF0BEFFF);
                                    msgView.setBackgroundResource(R.drawable.bg_danmaku_msg);
                                    danmakuLeaf.setVisibility(View.GONE);
                                    danmakuStar.setVisibility(View.GONE);
                                    danmakuVipIcon.setVisibility(View.GONE);
                                    if (userLevelLayout != null) {
                                        userLevelLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case 2:// system
                                    nickName.setTextColor(0xFFEEE79F);
                                    msgView.setBackgroundResource(R.drawable.bg_danmaku_sys_msg);
                                    danmakuLeaf.setVisibility(View.GONE);
                                    danmakuStar.setVisibility(View.GONE);
                                    danmakuVipIcon.setVisibility(View.GONE);
                                    if (userLevelLayout != null) {
                                        userLevelLayout.setVisibility(View.GONE);
                                    }
                                    break;
                                case 3:// thinks
                                    nickName.setTextColor(0xFFEEE79F);
                                    danmakuLeaf.setVisibility(View.VISIBLE);
                                    danmakuStar.setVisibility(View.GONE);
                                    danmakuVipIcon.setVisibility(View.GONE);
                                    msgView.setBackgroundResource(R.drawable.bg_danmaku_thinks_msg);
                                    if (userLevelLayout != null) {
                                        userLevelLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case 4: {
                                    // voice
                                    nickName.setTextColor(0xffFFFFFF);
                                    danmakuLeaf.setVisibility(View.GONE);
                                    danmakuStar.setVisibility(View.GONE);
                                    danmakuVipIcon.setVisibility(View.GONE);
                                    msgView.setBackgroundResource(R.drawable.bg_danmaku_voice_msg);
                                    if (userLevelLayout != null) {
                                        userLevelLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                }
                                case 5: {
                                    // vip
                                    nickName.setTextColor(0xFF0BEFFF);
                                    danmakuLeaf.setVisibility(View.GONE);
                                    danmakuStar.setVisibility(View.VISIBLE);
                                    danmakuVipIcon.setVisibility(View.VISIBLE);
                                    msgView.setBackgroundResource(R.drawable.bg_danmaku_vip_msg);
                                    if (userLevelLayout != null) {
                                        userLevelLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                }
                                default:
                                    nickName.setTextColor(0xFF0BEFFF);
                                    msgView.setBackgroundResource(R.drawable.bg_danmaku_msg);
                                    danmakuLeaf.setVisibility(View.GONE);
                                    danmakuStar.setVisibility(View.GONE);
                                    danmakuVipIcon.setVisibility(View.GONE);
                                    if (userLevelLayout != null) {
                                        userLevelLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                            // 屏幕跨度
                            int measuredWidth = layout.getMeasuredWidth();
                            // Travel distance is item width plus screenWidth × max(1, ratio); with
                            // width 400, screen 1080 and ratio 1, offset is 400 + 1080 = 1480 px.
                            int offsetRatio = (int) (screenWidth * Math.max(1, config.getOffsetRatio()));
                            int offset = measuredWidth + offsetRatio;
                            // 生成距离内的变速
                            double speed = config.getSpeed();
                            // 随机变速比例(系数为0, 不产生随机)
                            double deltaRatio = 2 * (new Random().nextDouble() - 0.5) * 0;
                            speed *= (1 + deltaRatio);
                            speed = Math.max(speed, 0.01);
                            // 计算滚出时长
                            long duration = (long) (offset * 1000.0 / screenWidth / speed);
                            // 计算占行距离
                            int rowOffset = measuredWidth + (int) (screenWidth * config.getOffsetRatio());

                            DanmakuTag tag = new DanmakuManager.DanmakuTag();
                            tag.content = content;
                            tag.row = row;
                            // Fraction of the animation after which the lane is released; 940 /
                            // 1480 gives about 0.635. Capping at 1 keeps it reachable, because the
                            // animated fraction ends at 1.
                            tag.progress = Math.min(1.0f, rowOffset * 1.0f / offset);
                            layout.setTag(tag);

                            // 滚动动画
                            ObjectAnimator animator = ObjectAnimator.ofFloat(layout, View.X, screenWidth, screenWidth - offset);
                            animator.setDuration(duration);
                            animator.setInterpolator(new LinearInterpolator());
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    View view = (View) ((ObjectAnimator) animation).getTarget();
                                    if (view == null) {
                                        return;
                                    }
                                    // The tag may already be null if the view was removed. The
                                    // busy and showing checks make the release happen once, and
                                    // only while this item still owns the lane.
                                    DanmakuTag tag = (DanmakuTag) view.getTag();
                                    float progress = animation.getAnimatedFraction();
                                    // 已到占行时间解锁
                                    if (tag == null ||
                                            !tag.content.equals(tag.row.showing) ||
                                            !tag.row.busy ||
                                            progress < tag.progress) {
                                        return;
                                    }
                                    // 更新行
                                    synchronized (lock) {
                                        // Only busy is cleared; showing stays set so the end
                                        // listener can still recognise this item as the lane's
                                        // owner.
                                        tag.row.busy = false;
                                    }
                                    if (handler != null) {
                                        // Asks the handler thread to start the next queued item,
                                        // which may take this lane while the current item is still
                                        // moving.
                                        handler.sendEmptyMessage(2);
                                    }
                                }
                            });

                            animator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    View view = (View) ((ObjectAnimator) animation).getTarget();
                                    if (view == null) {
                                        return;
                                    }

                                    // If another item has claimed the lane, the lane is left
                                    // alone; the view is removed either way.
                                    DanmakuTag tag = (DanmakuTag) view.getTag();
                                    if (tag != null) {
                                        boolean cleared = false;
                                        synchronized (lock) {
                                            if (tag.content.equals(tag.row.showing)) {
                                                tag.row.showing = null;
                                                tag.row.busy = false;
                                                cleared = true;
                                            }
                                        }
                                        if (cleared && handler != null) {
                                            handler.sendEmptyMessage(2);
                                        }
                                        // remove view
                                        if (tag.row.container != null && handler != null) {
                                            handler.sendMessage(Message.obtain(handler, 3, view));
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            // 如果现在添加弹幕所需要的时间小于下一个可添加弹幕的时间
                            // 则为当前弹幕添加延时差以使得下一次出现可以满足间隔尺寸
                            long now = SystemClock.elapsedRealtime();
                            long target = nextDanmakuTime + 300;
                            if (now < target) {
                                animator.setStartDelay(target - now);
                                nextDanmakuTime = target;
                            } else {
                                // 重置下一个时间为现在
                                nextDanmakuTime = now;
                            }
                            animator.start();
                        }
                    });
                    break;
                }
                // 移除弹幕
                case 3: {
                    // msg.obj is the item view whose animation has just ended.
                    final View view = (View) msg.obj;
                    if (view != null) {
                        final DanmakuTag tag = (DanmakuTag) view.getTag();
                        if (tag == null || tag.row == null || tag.row.container == null) {
                            break;
                        }

                        // Clearing the tag first makes itemClickListener ignore the view if a
                        // click arrives before removal takes effect.
                        MainThreadHandler.post(new Runnable() {
                            public void run() {
                                view.setTag(null);
                                // 从父节点移除
                                tag.row.container.removeView(view);
                            }
                        });
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds a new thread, looper and handler on each call, then queues lane creation as the first
     * message.
     */
    public final void start() {
        handlerThread = new HandlerThread("DanmakuHandlerThread");
        handlerThread.start();
        handler = new DanmakuHandler(handlerThread.getLooper());
        handler.sendEmptyMessage(1);
    }

    /**
     * quitSafely still delivers messages that are already due, then stops the looper; animators
     * that are running keep going on the main thread.
     */
    public final void stop() {
        if (handler != null && handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * Find a free row, null if all are busy
     *
     * @return Free row or null
     */
    private DanmakuRow findFreeRow() {
        // Returns the first non-busy lane in list order, so the first lane is preferred whenever
        // both are free.
        synchronized (lock) {
            if (!rowsReady) {
                // not ready , wait for ui
                return null;
            }
            // 弹幕行已就绪
            for (DanmakuRow row : rows) {
                if (!row.busy) {
                    return row;
                }
            }
        }
        return null;
    }
}
