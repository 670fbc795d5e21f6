/*
 * Renders special gifts on a transparent surface kept above the window, with all drawing on one
 * HandlerThread. Gift images are fetched through Commons.preloadImage with callbacks that receive
 * mRenderer, whose methods post onto the draw thread to start a lane gift or collect one of the
 * two fall images. Running gifts live in mGifts, keyed by lane (or by id for the fall) and guarded
 * by its monitor, because isLaneActive, startFullScreenGift and release run on other threads.
 * drawFrame clears the surface, draws the gifts, retires finished ones and reposts itself every 33
 * ms while any remain. release empties the gifts and stops the thread.
 */
package com.ralviria.ksyrecordsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cmcm.shorts.utils.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the special gifts of a live room on a transparent surface, on its own draw thread: a gift
 * of a lane (1000 drives across the lane, 1001 rises on a heart-shaped path) and the full-screen
 * gift fall (500000). The gift images are loaded first; the listener is told when a gift starts
 * and when it ends.
 */
public class SpecialGiftSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static final int TYPE_CAR = 1000;
    public static final int TYPE_HEART = 1001;
    public static final int TYPE_GIFT_FALL = 500000;
    /**
     * 33 ms between frames, about 30 frames per second.
     */
    private static final long FRAME_INTERVAL_MS = 33;

    /**
     * Told on the draw thread: a gift of a lane (or the full-screen one) started or ended.
     */
    public interface DrawThreadListener {
        /**
         * Called from startLane, addFallImage and drawFrame, so always on the draw thread; for the
         * fall gift, lane is the gift id.
         */
        void onAnimationEnd(int lane, int type);

        void onAnimationStart(int lane, int type);
    }

    /** A gift being drawn. */
    private static final class RunningGift {
        int lane;
        int type;
        Bitmap bitmap;
        BaseRunningParams params;
        ParticleAnimator animator;
    }

    /**
     * Receives the loaded gift images and starts their animations on the draw thread.
     */
    public final class GiftRenderer {

        /**
         * Posting moves all mGifts writes, listener calls and frame scheduling onto the draw
         * thread; once release has cleared drawHandler, the image is dropped.
         */
        void onFrameLoaded(final int lane, final float startX, final float startY, final int type,
                           String url, final Bitmap bitmap) {
            postToDrawThread(new Runnable() {
                @Override
                public void run() {
                    startLane(lane, startX, startY, type, bitmap);
                }
            });
        }

        /**
         * Only id and bitmap go on to addFallImage, which counts the two fall loads down by id.
         */
        void onTypedFrameLoaded(final int id, final int level, final Bitmap bitmap, final int type) {
            postToDrawThread(new Runnable() {
                @Override
                public void run() {
                    addFallImage(id, bitmap);
                }
            });
        }
    }

    /**
     * Set to null by release; every poster copies it into a local first, so a concurrent release
     * cannot null it between the check and the post.
     */
    public Handler drawHandler;
    private HandlerThread mDrawThread;
    private final GiftRenderer mRenderer = new GiftRenderer();
    private final SparseArray<RunningGift> mGifts = new SparseArray<>();
    private final SparseArray<List<Bitmap>> mFallImages = new SparseArray<>();
    /**
     * Number of images still awaited per full-screen id; set to 2 when the gift is requested.
     */
    private final SparseArray<Integer> mFallPending = new SparseArray<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();
    /**
     * Written by the surface callbacks and read on the draw thread, hence volatile.
     */
    private volatile boolean mSurfaceReady;
    private volatile boolean mLiveState;
    private DrawThreadListener mListener;

    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    public SpecialGiftSurfaceView(Context context) {
        this(context, null);
    }

    public SpecialGiftSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Z-order on top plus a translucent format let the gifts float over the content below
        // while the empty areas stay see-through.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        // The thread starts here and keeps running until release.
        mDrawThread = new HandlerThread("SpecialGiftDraw");
        mDrawThread.start();
        drawHandler = new Handler(mDrawThread.getLooper());
    }

    public void setDrawThreadListener(DrawThreadListener listener) {
        mListener = listener;
    }

    /**
     * Whether the gifts are shown in the host's own live room.
     */
    public void setLiveState(boolean live) {
        mLiveState = live;
    }

    /**
     * Whether the lane is still as the listener last heard of it, when it acts on an end on
     * another thread: no gift has started on the lane since, and the surface is not released.
     */
    public boolean isLaneActive(int lane) {
        // True only when release has not run and mGifts holds nothing for the lane, so it is false
        // while a gift is playing there.
        synchronized (mGifts) {
            return drawHandler != null && mGifts.get(lane) == null;
        }
    }

    /**
     * Loads the gift image (giftUrl) and then plays the gift of the type (1000, 1001) on the lane
     * from (x, y).
     */
    public void startLaneGift(int lane, float x, float y, int type, String name, String logo,
                              String giftUrl) {
        // This only begins the load; startLane runs only through GiftRenderer.onFrameLoaded, on
        // the draw thread.
        Commons.preloadImage(giftUrl, false, new SpecialGiftLoadCallback(mRenderer, lane, x, y, type, giftUrl));
    }

    /**
     * Loads the two images of the full-screen gift and then lets them fall over the whole
     * surface (width x height).
     */
    public void startFullScreenGift(int id, int width, int height, int type, String name,
                                    String firstUrl, String secondUrl, int itemType) {
        // The bookkeeping must exist before either load is requested, because addFallImage ignores
        // ids it does not know; the count of 2 matches the two requests below.
        synchronized (mGifts) {
            mFallImages.put(id, new ArrayList<Bitmap>());
            mFallPending.put(id, 2);
        }
        // The two requests differ only in which URL is passed first.
        Commons.preloadImage(firstUrl, false,
                new SpecialGiftLoadCallbackExtended(mRenderer, id, 0, 0, type, firstUrl, secondUrl, type));
        Commons.preloadImage(secondUrl, false,
                new SpecialGiftLoadCallbackExtended(mRenderer, id, 0, 0, type, secondUrl, firstUrl, type));
    }

    private void postToDrawThread(Runnable r) {
        Handler h = drawHandler;
        if (h != null) {
            h.post(r);
        }
    }

    /**
     * Replaces any gift already on the lane in mGifts without reporting an end for the replaced
     * one.
     */
    private void startLane(int lane, float x, float y, int type, Bitmap bitmap) {
        RunningGift gift = new RunningGift();
        gift.lane = lane;
        gift.type = type;
        gift.bitmap = bitmap;
        BaseRunningParams params;
        if (type == TYPE_HEART) {
            HeartRunningParams heart = new HeartRunningParams(type);
            heart.startPoint = new PointF(x, y);
            // Start, control and end points for the heart path. The end mirrors the start x across
            // the centre, and the control point sits a third of the height above the start.
            // Example: width 1080, height 1920, start (200, 1500) gives control (540, 860) and end
            // (880, 1500).
            heart.peakPoint = new PointF(getWidth() / 2f, y - getHeight() / 3f);
            heart.endPoint = new PointF(getWidth() - x, y);
            params = heart;
        } else {
            CarRunningParams car = new CarRunningParams(type);
            float w = bitmap != null ? bitmap.getWidth() : 0;
            // The car starts one bitmap width left of the surface, fully off-screen, and ends with
            // its left edge at x = width, just past the right edge.
            car.startPoint = new PointF(-w, y);
            car.endPoint = new PointF(getWidth(), y);
            params = car;
        }
        // Wall-clock start; drawGift measures elapsed time from here.
        params.startTime = System.currentTimeMillis();
        gift.params = params;
        synchronized (mGifts) {
            mGifts.put(lane, gift);
        }
        if (mListener != null) {
            mListener.onAnimationStart(lane, type);
        }
        scheduleFrame();
    }

    /**
     * Counts the two loads down for id; a null bitmap still counts but adds no image. At zero, the
     * bookkeeping is removed and the gift starts with whatever images arrived. With none, an end
     * is reported at once without any start. Unknown or already-finished ids return early.
     */
    private void addFallImage(int id, Bitmap bitmap) {
        List<Bitmap> images;
        int pending;
        synchronized (mGifts) {
            images = mFallImages.get(id);
            Integer left = mFallPending.get(id);
            if (images == null || left == null) {
                return;
            }
            if (bitmap != null) {
                images.add(bitmap);
            }
            pending = left - 1;
            mFallPending.put(id, pending);
        }
        if (pending > 0) {
            return;
        }
        synchronized (mGifts) {
            mFallImages.remove(id);
            mFallPending.remove(id);
        }
        if (images.isEmpty()) {
            if (mListener != null) {
                mListener.onAnimationEnd(id, TYPE_GIFT_FALL);
            }
            return;
        }
        RunningGift gift = new RunningGift();
        gift.lane = id;
        gift.type = TYPE_GIFT_FALL;
        // The particle area is the whole surface at its size when the last image arrives.
        gift.animator = new ParticleAnimator(new Rect(0, 0, getWidth(), getHeight()),
                images.toArray(new Bitmap[0]));
        gift.animator.startTime = System.currentTimeMillis();
        gift.params = new GiftFallRunningParams(TYPE_GIFT_FALL, gift.animator);
        synchronized (mGifts) {
            mGifts.put(id, gift);
        }
        if (mListener != null) {
            mListener.onAnimationStart(id, TYPE_GIFT_FALL);
        }
        scheduleFrame();
    }

    /**
     * Removing before posting keeps at most one frame pending, so several starts or a recreated
     * surface never run parallel loops; it also pulls a delayed frame forward to now.
     */
    private void scheduleFrame() {
        Handler h = drawHandler;
        if (h != null) {
            h.removeCallbacks(mDrawFrame);
            h.post(mDrawFrame);
        }
    }

    private void drawFrame() {
        // Takes a snapshot under the lock, so drawing and listener calls run without holding it.
        List<RunningGift> gifts = new ArrayList<>();
        synchronized (mGifts) {
            for (int i = 0; i < mGifts.size(); i++) {
                gifts.add(mGifts.valueAt(i));
            }
        }
        // Without a ready surface, gifts are not drawn but are still checked for finishing, so
        // ends are still reported and the loop keeps running.
        Canvas canvas = mSurfaceReady ? getHolder().lockCanvas() : null;
        if (canvas != null) {
            // CLEAR wipes every pixel to transparent before this frame is drawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        long now = System.currentTimeMillis();
        for (RunningGift gift : gifts) {
            if (canvas != null) {
                drawGift(canvas, gift, now);
            }
            // A gift is drawn once more in the frame where it is found finished, then removed and
            // reported.
            if (gift.params.isFinished()) {
                synchronized (mGifts) {
                    mGifts.remove(gift.lane);
                }
                if (mListener != null) {
                    mListener.onAnimationEnd(gift.lane, gift.type);
                }
            }
        }
        if (canvas != null) {
            getHolder().unlockCanvasAndPost(canvas);
        }
        boolean more;
        synchronized (mGifts) {
            more = mGifts.size() > 0;
        }
        Handler h = drawHandler;
        if (more && h != null) {
            // The loop stops when no gifts remain; a new gift restarts it through scheduleFrame.
            h.postDelayed(mDrawFrame, FRAME_INTERVAL_MS);
        }
    }

    private void drawGift(Canvas canvas, RunningGift gift, long now) {
        if (gift.type == TYPE_GIFT_FALL) {
            drawFall(canvas, gift.animator, now);
            return;
        }
        if (gift.bitmap == null) {
            return;
        }
        BaseRunningParams p = gift.params;
        // Progress is elapsed time over duration, capped at 1, so a gift rests at its end point
        // until it is removed.
        float t = Math.min(1f, (now - p.startTime) / p.duration);
        PointF pos;
        if (p instanceof HeartRunningParams) {
            HeartRunningParams heart = (HeartRunningParams) p;
            pos = BaseRunningParams.quadraticBezier(t, heart.startPoint, heart.peakPoint, heart.endPoint);
        } else {
            // The car moves linearly along x only; its y stays at the start y.
            pos = new PointF(p.startPoint.x + (p.endPoint.x - p.startPoint.x) * t, p.startPoint.y);
        }
        mPaint.setAlpha(255);
        // The bitmap's top-left corner sits at the computed position.
        canvas.drawBitmap(gift.bitmap, pos.x, pos.y, mPaint);
    }

    private void drawFall(Canvas canvas, ParticleAnimator animator, long now) {
        boolean alive = false;
        for (ParticleAnimator.Particle particle : animator.particles) {
            // Particles with no path or with negative alpha are skipped and do not count as alive.
            if (particle == null || particle.points == null || particle.alpha < 0) {
                continue;
            }
            if (particle.startTime == -1) {
                // The first time a particle is seen, its start is set delay ms ahead; t stays
                // negative until then, so it counts as alive but is not drawn.
                particle.startTime = now + particle.delay;
            }
            float t = (now - particle.startTime) * 1f / particle.duration;
            // When a run ends, initBitmap re-initialises the particle. If that leaves alpha
            // negative, the particle is retired; otherwise it restarts from now at t = 0.
            if (t >= 1f) {
                animator.initBitmap(particle, false);
                if (particle.alpha < 0) {
                    continue;
                }
                particle.startTime = now;
                t = 0f;
            }
            alive = true;
            if (t < 0f) {
                continue;
            }
            // Only the first and fifth path points are used, giving a straight line from points[0]
            // to points[4].
            PointF from = particle.points[0];
            PointF to = particle.points[4];
            particle.currentX = from.x + (to.x - from.x) * t;
            particle.currentY = from.y + (to.y - from.y) * t;
            Bitmap bitmap = animator.bitmaps[particle.bitmapIndex];
            if (bitmap == null) {
                continue;
            }
            mMatrix.reset();
            // Scales, then rotates about the bitmap's top-left corner, then moves it to the
            // current point.
            mMatrix.postScale(particle.scale, particle.scale);
            mMatrix.postRotate(particle.angle);
            mMatrix.postTranslate(particle.currentX, particle.currentY);
            // Alpha is clamped to 0..255 for the paint.
            mPaint.setAlpha(Math.max(0, Math.min(255, particle.alpha)));
            canvas.drawBitmap(bitmap, mMatrix, mPaint);
        }
        // Sets the animator's finished flag once no particle is waiting, moving or restarting.
        if (!alive) {
            animator.finished = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // Reschedules drawing so running gifts show again on a recreated surface.
        scheduleFrame();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only lowers the flag; the draw loop keeps advancing gifts off-screen.
        mSurfaceReady = false;
    }

    /**
     * Ends every gift and the draw thread.
     */
    public void release() {
        // Clears the gifts without reporting their ends. drawHandler is nulled before its queue is
        // cleared, so any code that reads it afterwards drops its work instead of posting;
        // quitSafely then stops the thread.
        synchronized (mGifts) {
            mGifts.clear();
        }
        Handler h = drawHandler;
        drawHandler = null;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        if (mDrawThread != null) {
            mDrawThread.quitSafely();
            mDrawThread = null;
        }
    }
}
