/*
 * Drives frame-by-frame animation for multi-frame images by cycling an atomic state through START,
 * PREPARE, RUNNING, SLEEP, STARTED and back to START. invalidateRunnable sends frame work to a
 * shared pool, and advanceRunnable computes the next frame time and posts invalidateRunnable. The
 * resulting invalidation leads to draw, which schedules the next invalidateRunnable at
 * nextFrameTime. Any step that finds no Drawable.Callback, or gets a negative delay, drops the
 * state back to IDLE. Subclasses supply the per-frame delays and release their frames.
 */
package com.lib.image;

import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AnimateDrawable extends ImageDrawable implements Animatable {
    private static final int IDLE = 0;//空闲
    private static final int PREPARE = 1;//准备中
    private static final int RUNNING = 2;//渲染中
    private static final int SLEEP = 3;//非渲染中
    private static final int STARTED = 4;//准备结束
    private static final int START = 5;//准备开始
    /**
     * Every state except IDLE counts as running in isRunning.
     */
    private final AtomicInteger state = new AtomicInteger(IDLE);
    protected int frameCount;
    /**
     * With frameCount 10 and loopOffset 3, frameIndex wraps after frame 9 to -3, and obtainPaint
     * then asks for the delays of frames 8, 7 and 6 before frameIndex returns to 0.
     */
    int loopOffset;
    private int frameIndex;
    private long nextFrameTime;
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs on a pool thread and proceeds only from PREPARE. A negative delay, or an
            // invalidate post that finds no callback, ends in IDLE. If stop() has already set
            // IDLE, both CAS calls fail and the state is left alone.
            if (state.compareAndSet(PREPARE, RUNNING) && (!obtainPaint() || (state.compareAndSet(RUNNING, SLEEP) && !scheduleRunnable(invalidateRunnable, SystemClock.uptimeMillis())))) {
                state.set(IDLE);
            }
        }
    };
    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public final void run() {
            // SLEEP to STARTED triggers an invalidation so that draw runs. Without a callback
            // nothing would ever draw, so the state drops to IDLE.
            if (state.compareAndSet(SLEEP, STARTED)) {
                Drawable.Callback cb = getCallback();
                boolean scheduled = (cb != null);
                if (scheduled) cb.invalidateDrawable(AnimateDrawable.this);
                if (!scheduled) {
                    state.set(IDLE);
                }
            } else if (state.compareAndSet(START, PREPARE)) {
                // Holds the same lock under which recycle() nulls advanceRunnable, so a recycled
                // drawable never submits frame work.
                synchronized (AnimateDrawable.this) {
                    if (advanceRunnable != null) {
                        executor.execute(advanceRunnable);
                    }
                }
            }
        }
    };
    /**
     * One pool of four threads is shared by all instances.
     */
    private static final Executor executor = Executors.newFixedThreadPool(4);

    @Override
    public final boolean isValid() {
        return frameCount == 1 || getCallback() == null;
    }

    @Override
    public boolean isRunning() {
        return state.get() != IDLE;
    }

    @Override
    public void start() {
        // Only IDLE or SLEEP may restart. Running the invalidate step directly while in START
        // moves the state to PREPARE and submits frame work.
        if (state.compareAndSet(IDLE, START) || state.compareAndSet(SLEEP, START)) {
            Runnable r = this.invalidateRunnable;
            if (r != null) {
                unscheduleRunnable(r);
                r.run();
            }
        }
    }

    @Override
    public void stop() {
        // A worker already in flight sees its CAS from PREPARE or RUNNING fail after this.
        unscheduleRunnable(this.invalidateRunnable);
        state.set(IDLE);
    }

    @Override
    public void draw(Canvas canvas) {
        // nextFrameTime stays 0 until obtainPaint has run once, so nothing is drawn before the
        // first frame is prepared.
        if (nextFrameTime > 0) {
            super.draw(canvas);
            if (frameCount > 1 && state.compareAndSet(STARTED, START)) {
                if (!scheduleRunnable(invalidateRunnable, nextFrameTime)) {
                    state.set(IDLE);
                }
            }
        }
    }

    @Override
    protected final void recycle() {
        // stop() comes first so that no further posts happen while the frames are released.
        stop();
        releaseFrames();
        synchronized (this) {
            frameCount = frameIndex = 0;
            nextFrameTime = 0;
            advanceRunnable = null;
            invalidateRunnable = null;
        }
        super.recycle();
    }

    public final boolean obtainPaint() {
        // The delay is added to the current uptime, which gives the absolute time that
        // scheduleRunnable expects.
        long delta = SystemClock.uptimeMillis();
        int delay = getFrameDelay(frameIndex >= 0 ? frameIndex : frameCount - 2 - (loopOffset + frameIndex));
        nextFrameTime = delta + delay;
        // A single-frame image needs no further frames once its delay has been read.
        if (frameCount <= 1) releaseFrames();
        else if (++frameIndex >= frameCount)
            frameIndex = loopOffset > 0 ? -loopOffset : 0;
        return delay >= 0;
    }

    protected abstract int getFrameDelay(int frameIndex);

    /**
     * delta is an absolute uptime in milliseconds. The method returns false when the drawable has
     * no callback.
     */
    protected final boolean scheduleRunnable(Runnable r, long delta) {
        Drawable.Callback callback;
        if (r != null && (callback = getCallback()) != null) {
            callback.scheduleDrawable(this, r, delta);
            return true;
        }
        return false;
    }

    private void unscheduleRunnable(Runnable r) {
        Drawable.Callback callback;
        if (r != null && (callback = getCallback()) != null) {
            callback.unscheduleDrawable(this, r);
        }
    }

    protected abstract void releaseFrames();
}
