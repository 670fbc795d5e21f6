/*
 * Plays queued gift-rank animations one at a time inside the given container. playNext inflates a
 * fresh layout and slides the container in; it fills the texts and avatar from the head of
 * messages and then runs a frame animation with the chosen sticker. The frame animation finishing,
 * or MSG_REPLAY after displayDuration, whichever comes first, starts the slide out. When the slide
 * out ends, the head message is dropped, the views are cleared and MSG_NEXT is sent; this clears
 * playing and, after one second, MSG_START calls playNext again. The playing flag, lock, pending
 * queue and messages list are shared by these steps.
 */
package com.cmcm.game.voice.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.cmvideo.chat.frame.FrameAnimationView;
import com.torrovex.cmvideo.chat.msgcontent.RankAnimationMsgContent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyVoiceAnimator {

    /**
     * what codes for the handler below: MSG_NEXT ends one item, MSG_START begins the next one, and
     * MSG_REPLAY forces the slide out.
     */
    public final int MSG_NEXT = 1000;
    public final int MSG_START = 1001;
    public final int MSG_REPLAY = 1002;
    public final int DURATION_SHORT = 2000;
    public final int DURATION_MID = 3000;
    public final int DURATION_LONG = 4000;
    /**
     * Set from the effect type when the slide in starts; it is the delay before MSG_REPLAY forces
     * the slide out.
     */
    public int displayDuration = DURATION_SHORT;
    /**
     * Only element 0 is read to fill the views, and it is removed after each slide out.
     */
    public List<RankAnimationMsgContent> messages;
    Context context;
    boolean playing;
    RelativeLayout imageLayout;
    private RelativeLayout giftLayout;
    FrameLayout container;
    FrameAnimationView frameAnimationView;
    TextView sendNameView, giftNumView;
    RoundImageView headImage;
    String stickerPath;
    TranslateAnimation inAnimation, outAnimation;
    /**
     * playNext takes one element from here per play and does nothing while it is empty.
     */
    public LinkedBlockingQueue<RankAnimationMsgContent> pending;
    public VoiceAnimatorListener listener;
    /**
     * Guards the check-and-set of playing in playNext and the clearing of both queues in reset.
     */
    public Object lock;
    private View noBackView;
    private boolean visible = true;

    /**
     * Picks top or bottom gravity for the gift layout.
     */
    private boolean topAligned = false;

    public MyVoiceAnimator(Context context, FrameLayout container, boolean topAligned) {
        super();
        this.container = container;
        this.context = context;
        this.topAligned = topAligned;
        messages = new ArrayList<>();
        playing = false;
        pending = new LinkedBlockingQueue<>();
        lock = new Object();
    }

    /**
     * Returns at once if an item is already playing or pending is empty. Otherwise it removes one
     * pending element, sets playing, and builds new views and animations, because the previous
     * ones are torn down after each slide out.
     */
    public final void playNext() {
        synchronized (lock) {
            if (playing) {
                return;
            } else {
                if (pending.poll() == null) {
                    return;
                }
                playing = true;
            }
        }
        // Inflated with the application context and no parent, then attached to the container by
        // hand.
        final View v = LayoutInflater.from(BloodEyeApplication.getInstance().getApplicationContext()).inflate(R.layout.govoice_anim_layout, null);
        container.addView(v);

        frameAnimationView = (FrameAnimationView) v.findViewById(R.id.frameAv);
        // Removing MSG_REPLAY on completion stops the timeout from starting a second slide out.
        frameAnimationView.setOnCompletionListener(new FrameAnimationView.OnCompletionListener() {

            @Override
            public void onCompletion() {
                if (playing) {
                    if (frameAnimationView != null) {
                        frameAnimationView.stop();
                    }
                    if (handler != null) {
                        handler.removeMessages(MSG_REPLAY);
                    }
                    container.startAnimation(outAnimation);
                }
            }

            @Override
            public void onStart() {
                if (playing) {
                    // Acts as a timeout, so the slide out still happens after displayDuration even
                    // if the frame animation never reports completion.
                    handler.sendEmptyMessageDelayed(MSG_REPLAY, displayDuration);
                }
            }
        });
        sendNameView = (TextView) v.findViewById(R.id.myvoice_send_name);
        giftNumView = (TextView) v.findViewById(R.id.myvoice_gift_num);
        headImage = (RoundImageView) v.findViewById(R.id.myvoice_user_head);
        noBackView = v.findViewById(R.id.voice_no_back);
        imageLayout = (RelativeLayout) v.findViewById(R.id.re_myvoice_image);
        giftLayout = (RelativeLayout) v.findViewById(R.id.voice_gift_rela);

        // Slides in from 550 px to the right over 800 ms; fillAfter keeps the final position. Both
        // animations run on the container, not on the inflated view.
        inAnimation = new TranslateAnimation(550, 0, 0, 0);
        inAnimation.setDuration(800);
        inAnimation.setRepeatCount(0);
        inAnimation.setFillAfter(true);

        if (topAligned) {
            giftLayout.setGravity(Gravity.RIGHT | Gravity.TOP);
        } else {
            giftLayout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        }

        outAnimation = new TranslateAnimation(0, 550, 0, 0);
        outAnimation.setDuration(800);
        outAnimation.setRepeatCount(0);
        outAnimation.setFillAfter(true);

        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // If messages is empty, the views keep their layout defaults and stickerPath and
                // displayDuration keep their last values.
                if (messages.size() > 0) {
                    RankAnimationMsgContent msg = messages.get(0);
                    // A non-numeric effect type throws NumberFormatException. Types 1 to 3 each
                    // set the image width, bottom margin, sticker type key and display time; for
                    // example, type 2 gives 145 dp, a -15 dp margin and 3000 ms. Any other type
                    // leaves all of these unchanged.
                    int type = Integer.parseInt(msg.getEffectType());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageLayout
                            .getLayoutParams();
                    switch (type) {
                        case 1:
                            params.width = DimenUtils.dpToPx(100);
                            params.bottomMargin = DimenUtils.dpToPx(0);
                            imageLayout.setLayoutParams(params);
                            stickerPath = StickerManager.getInstance().getStickerUrlByType("7");
                            displayDuration = DURATION_SHORT;
                            break;
                        case 2:
                            params.width = DimenUtils.dpToPx(145);
                            params.bottomMargin = DimenUtils.dpToPx(-15);
                            imageLayout.setLayoutParams(params);
                            stickerPath = StickerManager.getInstance().getStickerUrlByType("8");
                            displayDuration = DURATION_MID;
                            break;
                        case 3:
                            params.width = DimenUtils.dpToPx(145);
                            params.bottomMargin = DimenUtils.dpToPx(-15);
                            imageLayout.setLayoutParams(params);
                            stickerPath = StickerManager.getInstance().getStickerUrlByType("9");
                            displayDuration = DURATION_LONG;
                            break;
                        default:

                    }

                    String giftNum = msg.getCnt() + "";
                    String logoUrl = msg.getLogo();
                    if (StringUtil.isEmpty(giftNum)) {
                        giftNum = "0";
                    }
                    String g = context.getResources().getString(
                            R.string.govoice_anim_gift_num, giftNum);
                    // The span starts at the first digit in the formatted text and covers
                    // giftNum.length() characters. If the text is "x 12", the first digit is at
                    // index 2, so the span is [2, 4). If no digit is found, start stays 5.
                    Pattern pattern = Pattern.compile("[0-9]");

                    // highlight the gift count, starting at its first digit
                    Matcher matcher = pattern.matcher(g);
                    boolean find = matcher.find();
                    int start = 5;
                    if (find) {
                        start = matcher.start();
                    }
                    SpannableString spannableString = new SpannableString(g);
                    spannableString.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.color_checkin_day)),
                            start, start + giftNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    giftNumView.setText(spannableString);
                    // The verified type is parsed only when present; a non-numeric value throws.
                    if (!StringUtil.isEmpty(msg.getIs_verified())) {
                        headImage.setVirefiedType(Integer.parseInt(msg.getIs_verified()));
                    }
                    if (!StringUtil.isEmpty(logoUrl)) {
                        headImage.loadImage(logoUrl, R.drawable.recommend_card_default_avatar);
                    } else {
                        headImage.setImageResource(R.drawable.recommend_card_default_avatar);
                    }
                    sendNameView.setText(msg.getName() + "");

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After release the handler is null, so the frame animation is not started.
                if (handler == null) {
                    return;
                }
                if (playing) {
                    frameAnimationView.start(stickerPath);
                }
            }
        });
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // playing is cleared by MSG_NEXT, which then schedules the next item
                if (playing) {
                    // Drops the finished message and detaches and nulls both animations. It clears
                    // the container so the next playNext starts from nothing, then hands off to
                    // MSG_NEXT.
                    if (messages.size() > 0) {
                        messages.remove(0);
                    }
                    if (inAnimation != null) {
                        inAnimation.cancel();
                        inAnimation.setAnimationListener(null);
                        inAnimation = null;
                    }
                    if (outAnimation != null) {
                        outAnimation.cancel();
                        outAnimation.setAnimationListener(null);
                        outAnimation = null;
                    }
                    if (container != null) {
                        container.removeAllViews();
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_NEXT);
                    }
                }

            }
        });

        // Reapplies the last value given to setVisible to the container before the slide in.
        setVisible(visible);
        container.startAnimation(inAnimation);

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so all
     * steps run there.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_NEXT:
                    playing = false;
                    // Waits one second between items before playNext runs again.
                    handler.sendEmptyMessageDelayed(MSG_START, 1000);
                    break;
                case MSG_START:
                    playNext();
                    break;
                case MSG_REPLAY:
                    if (playing) {
                        container.startAnimation(outAnimation);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Empties both queues under the lock, then stops the chain. It clears playing before
     * cancelling the animations so their end listeners, which check playing, neither start the
     * frame animation nor send MSG_NEXT. It removes all three message codes so no scheduled step
     * fires later.
     */
    public final void reset() {
        synchronized (lock) {
            if (pending != null) {
                pending.clear();
            }
            if (messages != null) {
                messages.clear();
            }
        }
        playing = false;
        handler.removeMessages(MSG_REPLAY);
        handler.removeMessages(MSG_NEXT);
        handler.removeMessages(MSG_START);
        if (inAnimation != null) {
            inAnimation.cancel();
            inAnimation = null;
        }
        if (outAnimation != null) {
            outAnimation.cancel();
            outAnimation = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Nulling the handler makes the slide-in end listener return early, and nulling the container
     * makes setVisible only store the flag.
     */
    public final void release() {
        reset();
        if (container != null) {
            container = null;
        }
        if (handler != null) {
            handler = null;
        }
    }

    /**
     * The flag is also stored, so playNext applies it when the next item starts.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (container == null) {
            return;
        }
        if (visible == false) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }

    }

    public interface VoiceAnimatorListener {
    }
}
