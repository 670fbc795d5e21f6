/*
 * Runs the visible parts of the planet game through a Handler whose message codes act as timers
 * and UI commands. Message 1 starts the delayed timers. Message 3 inflates a tip into the
 * container, message 5 hides it again, and message 2 resets the view. Message 6 plays the frame
 * animation for a level. hideTip is shared by several cases: it releases the exclusive dialog lock
 * and removes the tip view. The tip appears only while the view is not suspended, the animator
 * delegate does not block tips, and the lock can be acquired.
 */
package com.cmcm.game.planet;

import android.animation.AnimatorSet;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.game.christmas.TempletGameAnimator;
import com.cmcm.shorts.R;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

public class PlanetGameView {
    public TempletGameAnimator.IChristmasAnimatorDelegate animatorDelegate;
    public MyHandler handler;
    public AnimatorSet animatorSet;
    private ViewGroup container;
    private ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock;
    private View tipView;
    private FrameLayout levelLayout;
    private ImageView levelImage;
    private AnimationDrawable frameAnimation;
    private LowMemImageView progressImage;
    private boolean active;
    private boolean waiting;
    private boolean suspended;
    private int count;
    private int progress;

    public final class MyHandler extends Handler {
        /**
         * owner must be set before any message arrives, because every case dereferences it without
         * a check.
         */
        PlanetGameView owner;

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // show the tip after 5 minutes, message 4 after 10 minutes
                    this.owner.handler.sendEmptyMessageDelayed(3, 5 * 60000);
                    this.owner.handler.sendEmptyMessageDelayed(4, 10 * 60000);
                    break;
                case 2:
                    owner.waiting = false;
                    owner.hideTip();
                    // Removing 3 and 4 cancels the tips still pending from message 1, so a reset
                    // before a delay expires shows nothing later.
                    owner.handler.removeMessages(3);
                    owner.handler.removeMessages(4);
                    if (owner.levelLayout != null) {
                        owner.levelLayout.setVisibility(View.GONE);
                        if (owner.progressImage != null) {
                            owner.progressImage.setVisibility(View.GONE);
                        }
                        // progress is reset only when the level layout exists, while count and
                        // active are reset in every case.
                        owner.progress = 0;
                    }
                    owner.count = 0;
                    owner.active = false;
                    break;
                case 3:
                    boolean blocked = false;

                    if (owner.animatorDelegate != null) {
                        blocked = owner.animatorDelegate.isTipBlocked();
                    }

                    // When the view is suspended or the delegate blocks tips, this tip is skipped
                    // and not rescheduled.
                    if (!owner.suspended && !blocked) {
                        boolean lock = false;
                        if (owner.dialogLock != null) {
                            // Without a lock manager, lock stays false and no tip appears. While
                            // the tip shows, the lock is held with this view as its owner.
                            lock = owner.dialogLock.tryLock(owner);
                        }
                        if (lock) {
                            // Any earlier tip is removed first, so at most one inflated tip sits
                            // in the container.
                            owner.hideTip();
                            ViewGroup container = this.owner.container;
                            // inflate with a root attaches the layout to the container and returns
                            // the container, so findViewById picks the new tip out of it.
                            owner.tipView = LayoutInflater.from(BloodEyeApplication.getInstance()
                                    .getApplicationContext()).inflate(
                                    R.layout.templet_broadcaster_normal_tip, container).findViewById(
                                    R.id.broadcaster_normal_tip);
                            ((TextView) owner.tipView.findViewById(R.id.tip_content))
                                    .setText(R.string.planet_five_tip);
                            // Message 5 hides the tip after five seconds. hideTip also removes any
                            // pending 5, so an earlier manual hide cancels this timer.
                            owner.handler.sendEmptyMessageDelayed(5, 5000);
                            owner.tipView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 4:
                    break;
                case 5:
                    owner.hideTip();
                    break;
                case 6:
                    // arg1 is the level whose frame animation is shown
                    if (owner.frameAnimation != null && owner.frameAnimation.isRunning()) {
                        owner.frameAnimation.stop();
                    }
                    switch (msg.arg1) {
                        case 1:
                            owner.levelImage.setBackgroundResource(R.drawable.templet_level1);
                            break;
                        case 2:
                            owner.levelImage.setBackgroundResource(R.drawable.templet_level2);
                            break;
                        case 3:
                            owner.levelImage.setBackgroundResource(R.drawable.templet_level3);
                            break;
                        // For a level outside 1 to 3, the current background is kept, cast and
                        // started again.
                        default:
                            break;
                    }
                    owner.frameAnimation = (AnimationDrawable) owner.levelImage.getBackground();
                    owner.frameAnimation.start();
                    break;
            }
        }
    }

    /**
     * Returns whether a tip was visible before the call. The lock is released and the view removed
     * only when both container and tipView exist. tipView is not set to null afterwards.
     */
    public final boolean hideTip() {
        boolean b = this.tipView != null && this.tipView.getVisibility() == View.VISIBLE;
        if (this.container != null && this.tipView != null) {
            if (this.dialogLock != null) {
                this.dialogLock.unlock(this);
            }

            this.tipView.setVisibility(View.GONE);
            this.container.removeView(this.tipView);
            this.handler.removeMessages(5);
        }

        return b;
    }

}
