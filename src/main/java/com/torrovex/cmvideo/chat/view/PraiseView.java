/*
 * Shows a heart button with a praise count and floats heart images up from it. Touching the heart
 * or its click layout calls sendPraise once and starts the message-7 loop in handler, which
 * repeats sendPraise every 200 ms while active and heartPressed stay true. Each sendPraise raises
 * the count, floats one of the user's own hearts and adds to a batch that is posted on EventBus as
 * one PraiseMsgEvent 5 seconds after the batch began. sendPraiseBurst replays others' praises as
 * at most 11 hearts, 200 ms apart, and finished heart views are kept as weak references for reuse.
 */
package com.torrovex.cmvideo.chat.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.LogUtils;
import com.cmcm.view.PraiseAnimation;
import com.cmcm.view.PraiseAnimation$1;
import com.ixvatra.security.util.DimenUtils;
import com.torrovex.cmvideo.chat.event.PraiseMsgEvent;
import com.torrovex.cmvideo.chat.msgcontent.PraiseMsgContent;
import com.torrovex.cmvideo.chat.util.CRLog;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Description : 点赞动画
 */

public class PraiseView extends RelativeLayout {

    /**
     * userId and liveId go into each posted PraiseMsgContent. ownerId is captured when a batch
     * starts, and if that captured value is non-empty and differs from ownerId when the post runs,
     * the batch is dropped.
     */
    public String ownerId;
    public String liveId;
    public String userId;

    private Context context = null;
    private LayoutInflater inflater;

    private LinearLayout clickLayout;
    private TextView countView;
    private View heartLayout;

    /**
     * Read by the repeat loop in handler: it runs while heartPressed is true and praises only once
     * more than 60 ms have passed since pressedTime.
     */
    private boolean heartPressed;
    private long pressedTime;
    private View heartView = null;

    /**
     * Total shown in countView; every heart added raises it by 1, and burst overflow and
     * setPraiseCount change it directly.
     */
    private int praiseCount = 0;
    /**
     * 0 means no post is scheduled, and the first praise of a batch schedules one.
     */
    int pendingPraises = 0; // # of praise waiting to be posted

    /**
     * When larger than the view's height, hearts start lower by the difference.
     */
    private int peakHeight = 0;
    /**
     * Gates both the repeat loop and the delayed batch post; a batch that comes due while this is
     * false is discarded.
     */
    boolean active;
    /**
     * Sent with the next batch and then reset to 0, so only that one batch carries the value set
     * here.
     */
    int firstIn = 0;

    /**
     * Either flag makes both touch handlers return false. touchEnabled starts false, so touches
     * are ignored until it is set to true.
     */
    public boolean praiseDisabled;
    public boolean touchEnabled;

    // heart icon
    protected int iconType = 0;

    private float heartAlpha = 0f; // heart view original alpha
    /**
     * Hearts from others are skipped while this is 20 or more.
     */
    private int activeHearts = 0; //animate heart view count

    public PraiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PraiseView(Context context) {
        super(context);
        initViews();
    }

    public PraiseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void setActive(boolean active) {
        this.active = active;
    }


    public void setIsHeartPressed(boolean pressed) {
        this.heartPressed = pressed;
    }

    public void setPressedTime(long updateTime) {
        this.pressedTime = updateTime;
    }


    /**
     * Handles message 7 only. Example of a hold: ACTION_DOWN praises at 0 ms and sends 7 at once,
     * and that first run finds under 60 ms elapsed, so it only reschedules. Runs at about 200, 400
     * and 600 ms each praise, until ACTION_UP removes the pending message or heartPressed turns
     * false.
     */
    private Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            if (context == null)
                return;

            if (active && heartPressed) {
                if (System.currentTimeMillis() - pressedTime > 60) {
                    sendPraise();
                }
                handler.sendEmptyMessageDelayed(7,
                        200);
            }
        }
    };

    /**
     * Adds the inflated heart layout at 60 by 60 dp in the bottom-right corner. It also caches the
     * count text, the heart view, and that view's starting alpha, which is used to undo the
     * pressed look.
     */
    private void initViews() {
        this.context = getContext();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        heartLayout = inflate(getContext(), R.layout.chat_praise_ui_layout, null);
        addView(heartLayout);
        LayoutParams layoutParams = (LayoutParams) heartLayout.getLayoutParams();
        layoutParams.width = DimenUtils.dpToPx(60.0F);
        layoutParams.height = DimenUtils.dpToPx(60.0F);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

        clickLayout = (LinearLayout) heartLayout.findViewById(R.id.chat_praise_click_layout);

        countView = (TextView) clickLayout.findViewById(R.id.chat_praise_count_tv);

        heartView = clickLayout.findViewById(R.id.icon_heart_view);
        heartAlpha = heartView.getAlpha();
        clickLayout = (LinearLayout) clickLayout.findViewById(R.id.chat_praise_click_layout);
        if (!praiseDisabled) {
            // A touch while logged out opens the login screen and returns false, so the rest of
            // that gesture is not delivered here. ACTION_UP removes the pending message 7, while
            // ACTION_CANCEL only clears heartPressed and lets the next loop run stop by itself.
            clickLayout.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    new StringBuilder("heart on focus change listener has focus onTouch = ").append(event.getAction());
                    CRLog.log();
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 5);
                        return false;
                    }

                    if (!touchEnabled || praiseDisabled) {

                        return false;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            heartPressed = true;
                            pressedTime = System
                                    .currentTimeMillis();
                            sendPraise();
                            handler.sendEmptyMessage(7);
                            CRLog.log();
                            break;

                        case MotionEvent.ACTION_UP:
                            heartPressed = false;
                            handler.removeMessages(7);
                            CRLog.log();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            heartPressed = false;
                            CRLog.log();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                    }
                    return true;
                }

            });;
            // Same press handling as the click layout, plus feedback: alpha drops to 0.6 on
            // ACTION_DOWN and returns to heartAlpha on any other action or when the touch is
            // refused.
            heartView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        heartView.setAlpha(0.6f);
                    else
                        heartView.setAlpha(heartAlpha);

                    new StringBuilder("heart on focus change listener has focus onTouch = ").append(event.getAction());
                    CRLog.log();
                    if (!AccountManager.getInstance().isLoggedIn()) {//没有登录 跳转到登录
                        heartView.setAlpha(heartAlpha);
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 5);
                        return false;
                    }
                    if (!touchEnabled || praiseDisabled) {
                        heartView.setAlpha(heartAlpha);
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            heartPressed = true;
                            pressedTime = System
                                    .currentTimeMillis();
                            sendPraise();
                            handler.sendEmptyMessage(7);
                            CRLog.log();
                            break;

                        case MotionEvent.ACTION_UP:
                            heartPressed = false;
                            handler.removeMessages(7);
                            CRLog.log();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            heartPressed = false;
                            CRLog.log();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                    }
                    return true;
                }

            });

        }
        getIconResId(iconType); // picks a random icon type when none is set
    }

    /**
     * click state
     *
     * @param praised
     */
    public void setHeartClickedState(boolean praised) {
        if (praised)
            heartView.setAlpha(0.6f);
        else
            heartView.setAlpha(heartAlpha);
    }

    /**
     * Heart views whose animation has ended. Weak references let views that are not reused be
     * collected, and cleared references stay in the list.
     */
    private ArrayList<WeakReference<ImageView>> recycledHearts = new ArrayList<WeakReference<ImageView>>();

    /**
     * Returns the first recycled heart that is still alive and removes its entry, or null when
     * there is none, in which case the caller inflates a new heart.
     */
    private ImageView getPraiseHeart() {
        ImageView view = null;
        WeakReference<ImageView> ref = null;
        for (int i = 0; i < recycledHearts.size(); i++) {
            ref = recycledHearts.get(i);
            if (null != ref) {
                view = ref.get();
                if (null != view) {
                    recycledHearts.remove(ref);
                    return view;
                }
            }
        }

        return view;
    }

    /**
     * 添加点赞动画
     *
     * @param inflater
     * @param type
     * @param isMine
     */
    private void addPraiseHeart(final LayoutInflater inflater, int type,
                                boolean isMine) {
        // The count grows before the cap check, so a skipped heart from others still counts; the
        // user's own hearts are never skipped.
        addCount(1);

        if (!isMine) {
            if (activeHearts >= 20)
                return;
        }
        activeHearts++;
        ImageView heart = getPraiseHeart();

        if (heart == null) {
            heart = (ImageView) inflater.inflate(
                    R.layout.chat_praise_heart_layout, null);
        }

        heart.setImageResource(getIconResId(type));
        // Added before its layout params are read: a heart inflated with a null root has none, and
        // addView supplies defaults.
        addView(heart);

        // Start point: the top of the click layout, horizontally at its center less 12 dp.
        float baseYPos = clickLayout.getY();
        if (peakHeight > this.getHeight()) {
            baseYPos += peakHeight - this.getHeight();
        }

        float pivotYPos = baseYPos;
        // Marks whether this is the user's own heart.
        heart.setTag(isMine);
        heart.setY(pivotYPos);
        heart.setX(clickLayout.getX() + clickLayout.getWidth() / 2
                - DimenUtils.dpToPx(12.0F));

        ViewGroup.LayoutParams lip = heart.getLayoutParams();

        // Every LikeIcon is 30 by 30, converted here from dp to pixels.
        int defWidth = LikeIcon.fromType(type).mWidth;
        int defHeight = LikeIcon.fromType(type).mHeight;

        lip.width = DimenUtils.dpToPx(defWidth);
        lip.height = DimenUtils.dpToPx(defHeight);

        new StringBuilder(" lip.width = ").append(lip.width).append(" lip.height = ")
                .append(lip.height);
        LogUtils.log();

        heart.setLayoutParams(lip);

        PraiseAnimation anim = new PraiseAnimation();
        // Runs a value from 0 to 3000 linearly over 2200 ms, and PraiseAnimation$1 receives each
        // update together with the heart and its type.
        ValueAnimator toAnimator = ValueAnimator
                .ofFloat(0, 3000);

        toAnimator.addUpdateListener(new PraiseAnimation$1(anim, heart, type));

        LinearInterpolator lin = new LinearInterpolator();
        toAnimator.setInterpolator(lin);
        toAnimator.setDuration(2200);// 点赞动画时间
        toAnimator.setTarget(heart);
        toAnimator.start();

        final ImageView finishedHeart = heart;
        // When the animation ends, the heart leaves the layout, goes into the recycle list and
        // frees a slot under the cap of 20.
        toAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(finishedHeart);
                recycledHearts
                        .add(new WeakReference<ImageView>(finishedHeart));
                activeHearts--;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });


    }

    /**
     * 补点赞
     *
     * @param count
     * @param iconType
     */
    public final void sendPraiseBurst(int count, final int iconType) {
        // Example with count 15: 4 is added straight to the count and count becomes 11. One heart
        // is shown, then each 200 ms run calls again with one less (10, 9, down to 1), giving 11
        // hearts and a total rise of 15. A count of 1 or less still shows one heart.
        int maxCount = 11;
        if (count > maxCount) {
            if (context != null && inflater != null) {
                addCount(count - 11);
            }
            count = maxCount;
        }
        if (context != null && inflater != null) {
            addPraiseHeart(inflater, iconType, false);
        }
        if (count > 1) {
            final int remaining = count;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new StringBuilder("the count=").append(remaining);
                    CRLog.log();
                    int nextCount = remaining - 1;
                    nextCount = nextCount > maxCount - 1 ? maxCount - 1 : nextCount;
                    sendPraiseBurst(nextCount, iconType);
                }
            }, 200);
        }
    }

    private void addCount(int num) {
        praiseCount += num;
        refreshCount();
    }

    /**
     * 发送点赞
     */
    public final void sendPraise() {
        // Example: three praises within 5 s. The first finds pendingPraises at 0 and schedules one
        // post, the next two raise it to 3, and the post sends a single PraiseMsgContent with
        // count 3 and then resets it to 0.
        if (context != null && inflater != null) {
            addPraiseHeart(inflater, iconType, true);
        }

        if (pendingPraises == 0) {
            pendingPraises++;
            final String lastOwner = ownerId;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CRLog.log();
                    if (!active
                            || (!TextUtils.isEmpty(lastOwner) && !lastOwner
                            .equals(ownerId))) {
                        pendingPraises = 0;
                        return;
                    }
                    PraiseMsgContent msgBody = new PraiseMsgContent(userId, liveId,
                            pendingPraises, iconType, 0, AccountManager.getInstance()
                            .getUid());
                    msgBody.setFirst(firstIn);
                    setIsFirstIn(0);//第一次进入，置为0，不再置为1
                    msgBody.setIsMine(true);

                    EventBus.getDefault().post(new PraiseMsgEvent("", msgBody));
                    pendingPraises = 0;

                }
            }, 5000);
        } else {
            pendingPraises++;
        }
    }

    /**
     * Shows the total in shortened form and passes it to the callback, if one is set.
     */
    private void refreshCount() {
        countView.setText(formatCount(praiseCount));
        if (callBack != null) {
            callBack.onPraiseCountChanged(praiseCount);
        }
    }

    public interface PraiseCallBack {
        /**
         * 点赞数发生变化
         *
         * @param count
         */
        public void onPraiseCountChanged(long count);
    }

    public void setPraiseCount(int count) {
        praiseCount = count;
        refreshCount();
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    /**
     * Keeps one decimal by truncating, never rounding. 999 gives 999, and 1050 gives 1K because
     * 50/100 is 0. 1999 gives 1.9K, 2340000 gives 2.3M, and values of 1000000000 or more end in B.
     */
    public static String formatCount(long value) {
        String result = "";
        StringBuffer sb = new StringBuffer();
        if (value >= 0 && value < 1000) {
            sb.append(value);
        } else {
            long bigNum = 0;
            int num = 0;
            int fraction = 0;
            if (value >= 1000 && value < 1000000) {
                bigNum = value / 1000;
                num = (int) bigNum;
                fraction = (int) (value % 1000 / (1000 / 10));
                if (fraction == 0)
                    sb.append(num);
                else {
                    sb.append(num);
                    sb.append(".");
                    sb.append(fraction);
                }
                result = "K";
            } else if (value >= 1000000 && value < 1000000000) {
                bigNum = value / 1000000;
                num = (int) bigNum;
                fraction = (int) (value % 1000000 / (1000000 / 10));
                if (fraction == 0)
                    sb.append(num);
                else {
                    sb.append(num);
                    sb.append(".");
                    sb.append(fraction);
                }
                result = "M";
            } else {
                bigNum = value / 1000000000;
                num = (int) bigNum;
                fraction = (int) (value % 1000000000 / (1000000000 / 10));
                if (fraction == 0)
                    sb.append(num);
                else {
                    sb.append(num);
                    sb.append(".");
                    sb.append(fraction);
                }
                result = "B";
            }
            sb.append(result);
        }
        return sb.toString();
    }

    /**
     * 返回点赞图标资源，未指定类型时随机选择一种
     *
     * @param iconType
     * @return
     */
    private int getIconResId(int iconType) {
        // A type of 0 or less uses this.iconType, picking one the first time as currentTimeMillis
        // % 9, which ranges 0 to 8. A remainder of 5 selects icon_like_5. A remainder of 0 falls
        // back to icon_like_4 through fromType and leaves this.iconType at 0, so the next call
        // picks again.
        int itemCnt = LikeIcon.values().length;
        if (iconType <= 0) {
            if (this.iconType == 0) {
                this.iconType = (int) (System.currentTimeMillis() % (itemCnt + 1));
            }
            iconType = this.iconType;
        }
        return LikeIcon.fromType(iconType).mImgResId;
    }

    /**
     * Maps praise types 1 to 8 to their image resources, each with a 30 by 30 size that
     * addPraiseHeart converts from dp.
     */
    enum LikeIcon {
        icon_like_1(1, R.mipmap.icon_like_1),
        icon_like_2(2, R.mipmap.icon_like_2),
        icon_like_3(3, R.mipmap.icon_like_3),
        icon_like_4(4, R.mipmap.icon_like_4),
        icon_like_5(5, R.mipmap.icon_like_5),
        icon_like_6(6, R.mipmap.icon_like_6),
        icon_like_7(7, R.mipmap.icon_like_7),
        icon_like_8(8, R.mipmap.icon_like_8),
        ;

        private int mType;
        private int mImgResId;
        private int mWidth = 30;
        private int mHeight = 30;

        LikeIcon(int type, int imgResId) {
            this.mImgResId = imgResId;
            this.mWidth = 30;
            this.mType = type;
        }

        /**
         * 按类型查找图标，找不到时返回 icon_like_4
         *
         * @param type
         * @return
         */
        public static LikeIcon fromType(int type) {
            // Starts from icon_like_4, so any type outside 1 to 8, such as 0, returns it.
            LikeIcon result = icon_like_4;
            LikeIcon[] values = values();

            if (null != values) {
                for (int i = 0; i < values.length; i++) {
                    if (values[i].mType == type) {
                        result = values[i];
                        break;
                    }
                }
            }
            return result;
        }
    }

    public int getIsFirstIn() {
        return firstIn;
    }

    public void setIsFirstIn(int isFirstIn) {
        this.firstIn = isFirstIn;
    }

    private PraiseCallBack callBack;

    public void setPraiseCallBack(PraiseCallBack praiseCallBack) {
        callBack = praiseCallBack;
    }
}
