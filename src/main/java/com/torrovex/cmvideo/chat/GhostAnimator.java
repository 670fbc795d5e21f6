/*
 * Drives a ghost overlay's reactions through the what codes of MyHandler. Message 0 floats a "-1"
 * label in one of six reusable animator slots, lowers the progress bar, plays the bounce and
 * schedules message 1 two seconds later. Message 1 stops the frame animations, resets the face,
 * and queues message 3 (a tip) after 5 minutes and message 4 (the festival view, state 3) after 10
 * minutes. Each message 0 first removes pending 1, 3 and 4, so these timers restart from the
 * latest hit; message 2 hides the stage and resets state to 0.
 */
package com.torrovex.cmvideo.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.LowMemImageView;

import java.util.Locale;

/**
 * 小怪物(ghost)的动画逻辑处理
 */

public class GhostAnimator {
    private FrameLayout stagePanel;
    private LowMemImageView festivalView;
    private ObjectAnimator bounceAnimator;
    private AnimationDrawable faceFrames;
    private AnimationDrawable glowFrames;
    private ImageView faceView;
    private ProgressBar progressBar;
    private TextView progressText;
    private FrameLayout countPanel;
    private ImageView backgroundView;

    /**
     * 是否为节日模式
     */
    private boolean festivalMode;

    /**
     * “-1”飘字动画槽位
     */
    AnimationSlot[] slots;
    /**
     * Created by GhostAnimator.this through the default constructor, so it runs on the looper of
     * the thread that builds it.
     */
    public MyHandler handler;
    FrameLayout container;
    private ValueAnimator floatAnimator;
    /**
     * ghost current status
     * 0 - hide
     * 3 - festival
     */
    private int state;
    /**
     * Selects the dead face in message 1 and blocks progress updates in message 0; message 2
     * resets it to false.
     */
    private boolean dead;
    /**
     * Holds at most one tip: message 3 calls hideTip() before inflating a new one. The field keeps
     * its last view after hiding.
     */
    private View tipView;

    /**
     * Returns whether a tip was visible before the call, then hides and detaches it and cancels
     * its pending auto-hide (message 5). A second call returns false because the view is already
     * GONE.
     */
    public final boolean hideTip() {
        boolean result = tipView != null && tipView.getVisibility() == View.VISIBLE;
        if(container != null && tipView != null) {
            tipView.setVisibility(View.GONE);
            container.removeView(tipView);
            handler.removeMessages(5);
        }

        return result;
    }

    /**
     * set text value when progress update or switching mode.
     */
    private void updateProgressText() {
        if(progressBar == null || progressText == null) {
            return;
        }

        progressText.setText(
                String.format(Locale.US, "%d/%d", progressBar.getProgress(), progressBar.getMax())
        );
        progressText.setVisibility(progressBar.getVisibility());
    }

    /**
     * 结束漂浮动画
     */
    public final void cancelFloat() {
        if(floatAnimator != null && floatAnimator.isRunning()) {
            floatAnimator.end();
         }
    }

    /**
     * available is cleared when message 0 takes the slot and set again by that run's end listener.
     */
    final class AnimationSlot {
        ValueAnimator animator;
        boolean available;
    }

    public final class MyHandler extends Handler {
        GhostAnimator owner = GhostAnimator.this;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // arg1 carries the new progress value for the bar.
                    final int progress = msg.arg1;
                    // Dropping the pending idle timers here means messages 1, 3 and 4 fire only
                    // relative to the most recent hit.
                    owner.handler.removeMessages(1);
                    owner.handler.removeMessages(3);
                    owner.handler.removeMessages(4);
                    int offset = -1;
                    // find a slot
                    for(int i = 0; i < 6; i++) {
                        if(owner.slots[i].available) {
                            offset = i;
                            break;
                        }
                    }

                    if(offset > -1) {
                        owner.slots[offset].available = false;

                        final int slotOffset = offset;
                        ValueAnimator animator = owner.slots[offset].animator;
                        TextView text = new TextView(BloodEyeApplication.getInstance());
                        text.setText("-1");
                        text.setTextSize(20f);
                        text.setTextColor(0xFF00F4FF);
                        float shadow = DimenUtils.dpToPx(0.4f);
                        text.setShadowLayer(shadow, shadow, shadow, 0x4D000000);
                        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        owner.container.addView(text);

                        final TextView view = text;
                        // The slot's animator is reused: target, duration and listeners are set on
                        // each run, and the end listener removes them so listeners do not pile up.
                        // The update listener casts each value to PointF.
                        animator.setTarget(view);
                        animator.setDuration(300);
                        // translate/fade
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // x/y
                                PointF point = (PointF) animation.getAnimatedValue();
                                view.setX(point.x);

                                view.setY(point.y);
                                float fraction = animation.getAnimatedFraction();
                                // Alpha goes from 1.0 to 0.9 over the 300 ms run while the label
                                // moves.
                                view.setAlpha(1.0f - 0.1f * fraction);
                            }
                        });

                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                owner.slots[slotOffset].available = true;
                                owner.container.removeView(view);
                                owner.slots[slotOffset].animator.removeAllUpdateListeners();
                                animation.removeAllListeners();
                            }
                        });
                        // start animator
                        owner.slots[offset].animator.start();
                    }

                    // 更新进度条(比原有进度小，才进行更新)
                    if(!dead && state != 0 && progressBar != null  && progressBar.getProgress() > progress) {
                        progressBar.setProgress(progress >= 0 ? progress : 0);
                        updateProgressText();
                    }

                    // Started only when idle, so rapid hits do not restart the bounce from the
                    // beginning.
                    if(!owner.bounceAnimator.isRunning()) {
                        owner.bounceAnimator.start();
                    }
                    // Because pending 1s were removed above, frame animations stop 2 s after the
                    // last hit.
                    owner.handler.sendEmptyMessageDelayed(1, 2000);
                    break;
                case 1:
                    // 停止全部帧动画
                    if(faceFrames != null) {
                        faceFrames.stop();
                        faceFrames = null;
                    }

                    if(glowFrames != null) {
                        glowFrames.stop();
                        glowFrames = null;
                    }

                    if(faceView != null) {
                        faceView.setBackgroundResource(dead ? R.drawable.ghost_face_dead : R.drawable.ghost_face_normal);
                    }

                    if(backgroundView != null) {
                        backgroundView.setBackground(null);
                    }
                    // 300000 ms is 5 minutes for the tip and 600000 ms is 10 minutes for the
                    // festival switch.
                    owner.handler.sendEmptyMessageDelayed(3, 300000);
                    owner.handler.sendEmptyMessageDelayed(4, 600000);
                    break;
                case 2:
                    dead = false;
                    hideTip();
                    if(stagePanel != null) {
                        cancelFloat();
                        stagePanel.setVisibility(View.GONE);
                        if(festivalView != null) {
                            festivalView.setVisibility(View.GONE);
                        }
                        state = 0;
                    }
                    break;
                case 3:
                    if(!festivalMode) {
                        hideTip();
                        LayoutInflater inflater = LayoutInflater.from(
                                BloodEyeApplication.getInstance().getApplicationContext()
                        );

                        // Inflating with container as root attaches the layout, so the tip is
                        // found inside it; message 5 hides it after 5 s.
                        tipView = inflater.inflate(R.layout.ghost_audience_normal_tip, container).findViewById(R.id.audience_normal_tip);
                        TextView content = (TextView) tipView.findViewById(R.id.tip_content);
                        content.setText(R.string.ghost_audience_five_tip);
                        owner.handler.sendEmptyMessageDelayed(5, 5000);
                        // show tip
                        tipView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    // When state is 2, message 4 changes nothing.
                    if(state == 2) {
                        // 保持当前状态
                        break;
                    }
                    hideTip();
                    if(stagePanel != null) {
                        cancelFloat();
                        countPanel.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        updateProgressText();
                        if(festivalView != null) {
                            // Both branches make the festival view visible; festivalMode only
                            // chooses which image it shows.
                            if(festivalMode) {
                                festivalView.setImageResource(R.drawable.festival_show_arrow);
                                festivalView.setVisibility(View.VISIBLE);
                            } else {
                                festivalView.setImageResource(R.drawable.festival_ghsot);
                                festivalView.setVisibility(View.VISIBLE);
                            }
                        }
                        state = 3;
                    }
                    break;
                case 5:
                    hideTip();
                    break;
            }
        }
    }

    public interface IGhostAnimatorDelegate {

    }
}
