/*
 * Drives a spinning-wheel angle from a Timer that ticks every 10 ms, reporting each new angle and
 * the stop and finish events to a listener. The public state field selects the phase: 0 or below
 * is idle, 1 speeds up, 2 slows to rest at startOffset modulo 360, and 3 and 4 slow to rest on a
 * whole turn. In the slowing phases speed holds the degrees still to travel. After onSpinStop,
 * finish() makes the next tick report onSpinFinish and return to idle.
 */
package com.cmcm.pullnew;

import java.util.Timer;
import java.util.TimerTask;

public class WheelRotateAnimation {
    public volatile int state;
    public RotateUpdateListener listener;
    private float angle;
    private long steps;
    private long remainingTime;
    private volatile boolean finishing = false;
    private volatile boolean decelerating = false;
    /**
     * Starts at -10 so the first tick's +10 brings it to 0.
     */
    private long elapsed = 0 - 10;
    private long accelThreshold = 200L;
    public long duration = 5000L;
    public long startOffset = 0L;
    private float speed = 0;
    private float deceleration = -1.0F;
    public Timer timer = new Timer();

    public WheelRotateAnimation() {
        // Ticks begin at once on the Timer's own background thread, so listener calls come from
        // that thread, not the UI thread.
        this.timer.schedule(new MyTimerTask(), 0L, 10L);
    }

    public final void decelerate() {
        this.decelerating = true;
        // The flag makes the next tick recompute the remaining distance even if a spin is already
        // slowing.
        this.state = 4;
    }

    public final void finish() {
        this.reset();
        // reset() clears speed and counters but not angle, so the angle keeps growing across
        // spins.
        this.finishing = true;
    }

    public final void reset() {
        this.elapsed = 0 - 10;
        this.finishing = false;
        this.steps = 0L;
        this.speed = 0.0F;
        this.deceleration = -1.0F;
    }

    /**
     * 定时任务，修改角度值和转动的状态。
     */
    public class MyTimerTask extends TimerTask {
        private void stepDecelerate() {
            // Above 270 remaining degrees the wheel moves 10 degrees per tick and counts the
            // distance down.
            if (speed > 270.0F) {
                speed -= 10.0F;
                angle += 10.0F;
            } else {
                if (deceleration == -1.0F) {
                    // Chosen so the eased phase covers exactly the remaining distance over 1000
                    // ms, since its steps sum to deceleration * 0.5 * 1000^2.
                    deceleration = 2.0F * speed / 1e6F;
                    remainingTime = 1000L;
                }

                remainingTime -= 10L;
                // Each tick adds 0.5*a*((t+10)^2 - t^2) with t in ms, which telescopes from t=990
                // to 0 into 0.5*a*1e6 = speed; with 265 left, a is 0.00053 and the first step is
                // about 5.3 degrees, the last about 0.03.
                angle += deceleration * 0.5F * ((10L + remainingTime) * (remainingTime + 10L) - remainingTime * remainingTime);
                if (remainingTime == 0L) {
                    speed = 0.0F;
                }
            }
            if (listener != null && angle >= 0.0F) {
                listener.onAngleUpdate(angle);
            }

            if (speed == 0.0F && angle >= 0.0F) {
                // Resets the counters and sets finishing, so the tick after this onSpinStop calls
                // onSpinFinish and sets state to 0.
                finish();
                speed = 0.0F;

                if (listener != null) {
                    listener.onSpinStop();
                }

            }
        }

        @Override
        public void run() {
            float speed;
            // Idle ticks do nothing; setting state to a positive value is what starts a spin.
            if (state <= 0) {
                return;
            }

            if (finishing) {
                if (listener != null) {
                    listener.onSpinFinish();
                }
                state = 0;
                WheelRotateAnimation.this.speed = 0.0F;
            } else {
                elapsed += 10L;
                steps++;
                // Past duration (5000 ms by default) any phase is forced into slowing phase 3.
                if (elapsed > duration) {
                    state = 3;
                }

                switch (state) {
                    case 1:
                        // For the first 200 ms, tick n adds n*0.5 degrees (0.5, 1.0, 1.5 and so
                        // on); after that a steady 10 per tick.
                        if (elapsed < accelThreshold) {
                            angle += steps * 0.5F;
                        } else {
                            angle += 10.0F;
                        }

                        if (listener != null) {
                            listener.onAngleUpdate(angle);
                            return;
                        }
                        break;
                    case 2:
                        if (WheelRotateAnimation.this.speed == 0.0F) {
                            decelerating = false;
                            // Distance to rest at startOffset: angle 725 with offset 0 gives 360 -
                            // 5 = 355, run at 10 per tick down to 265 and then eased.
                            speed = 360.0F - angle % 360.0F + startOffset;
                            WheelRotateAnimation.this.speed = speed <= 0.0F ? speed + 360.0F : speed;
                        }

                        stepDecelerate();
                        return;
                    case 3:
                    case 4:
                        if (WheelRotateAnimation.this.speed == 0.0F || decelerating) {
                            decelerating = false;
                            // One more full turn to the next whole turn: angle 100 gives 720 - 100
                            // = 620 degrees to travel.
                            speed = angle % 360.0F;
                            WheelRotateAnimation.this.speed = 720.0F - speed;
                        }

                        stepDecelerate();
                        return;
                    default:
                        return;
                }
            }

        }
    }

    /**
     * 转动时角度更新的监听器。
     */
    public interface RotateUpdateListener {
        void onAngleUpdate(float update);

        void onSpinStop();

        void onSpinFinish();
    }
}
