/*
 * Plays a PNG frame sequence on a BQLAnimationView. Each frame is decoded with its mask on a
 * shared three-thread pool and cut to the mask's alpha. It is paired with per-frame transforms
 * from the view's animation context and handed back to a handler on one shared background thread.
 * That handler posts the finished frame to the view, adapts frame duration and step to how often
 * decodes fail or arrive late, and refills the queue so up to batchSize decodes are in flight.
 * startPlayback must be called first; each later reply drives the next submissions until the
 * timeout message ends playback.
 */
package com.raldetix.mojif.bqliveapp.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqliveapp.BQLAnimationView;
import com.raldetix.mojif.bqliveapp.BQLAnimationView$1;
import com.raldetix.mojif.bqliveapp.BQLAnimationView$2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BQLPngSequencePlayer {

    /**
     * One looper thread shared by every player instance; all reply handling and decodeNextFrames
     * run on it, and the first constructor starts it.
     */
    private static final HandlerThread thread =
            new HandlerThread("BQLive_PNG_Sequence_Player");
    /**
     * Pool shared by every player, with the same thread count as the default batchSize.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);

    public String[] pngPaths;

    public String[] maskPaths;

    /**
     * Maps a playback position to an index into pngPaths and maskPaths; when null, the position
     * and the path index are the same.
     */
    public int[] frameIndices;

    /**
     * Number of playback positions, taken from pngPaths.length; frameIndices, when set, needs at
     * least this many entries, and maskPaths must be indexable by every mapped value.
     */
    public int frameCount;

    /**
     * Held weakly so the player does not keep the view alive; once it is cleared the handler
     * ignores every message.
     */
    public WeakReference<BQLAnimationView> viewRef;

    public int batchSize = 3;  // limit of decode tasks in flight
    /**
     * Raised once per submitted DecodeTask and lowered once per success or failure reply in
     * decodeNextFrames.
     */
    public int pendingBatch = 0; //number of pending tasks ...
    public int frameIndex = 0; // frame index
    /**
     * Current interval between frame deadlines; it starts at the base duration, grows by a quarter
     * on each failed or late decode, and shrinks by three percent on each success until it is back
     * at the base.
     */
    private int frameDuration; // ms
    /**
     * Deadline of the most recently scheduled frame in wall-clock ms; 0 means the timeline has not
     * started, and the next refill anchors it to the current time.
     */
    private long nextFrameTime = 0L;
    /**
     * Changed only by the handler: doubled when slowdowns pile up and lowered by one when the
     * duration recovers, so playback skips positions instead of falling further behind.
     */
    public int frameStep = 1; // 一次播放的帧间隔
    public Paint framePaint = new Paint();
    public Paint maskPaint = new Paint();
    /**
     * Set by startPlayback and cleared by the timeout message; decode replies that arrive while it
     * is false are dropped.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    public BQLPngSequencePlayer(String[] pngPaths,
                             String[] maskPaths,
                             int[] frameIndices,
                             BQLAnimationView view,
                             final int baseFrameDuration) {

        this.pngPaths = pngPaths;
        this.maskPaths = maskPaths;
        this.frameIndices = frameIndices;
        this.frameCount = pngPaths.length;

        viewRef = new WeakReference<BQLAnimationView>(view);

        this.frameDuration = baseFrameDuration;

        // The thread is static, so only the first player starts it; its looper is needed for the
        // handler below.
        if (!thread.isAlive()) {
            thread.start();
        }

        // SRC_IN keeps the frame's pixels only where the destination already has alpha, which is
        // where the mask was drawn.
        framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Zeroes red, green and blue and passes alpha through, so drawing the mask lays down only
        // its alpha channel.
        maskPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                0,0,0,0,0,
                0,0,0,0,0,
                0,0,0,0,0,
                0,0,0,1,0
        })));

        handler = new Handler(thread.getLooper()) {
            @Override
            public final void handleMessage(final Message msg) {

                final BQLAnimationView view = viewRef.get();
                if (view == null) return;

                // The task is read and the message's reference cleared before dispatch; timeout
                // messages carry no object, so task is null there and unused.
                final DecodeTask task = (DecodeTask) msg.obj;
                msg.obj = null;

                switch (msg.what) {

                    case MSG_DECODE_SUCCESS:
                        // Decodes that finish after playback stopped are discarded without
                        // refilling the queue.
                        if (!running.get()) break;

                        // Speed-up path: the compound assignment truncates to int, so 62 becomes
                        // 60, then 58, and so on; once it falls below the base it snaps back to
                        // the base and one step of frame skipping is removed.
                        if (frameDuration > baseFrameDuration) {
                            frameDuration *= 0.97;
                            if (frameDuration < baseFrameDuration) {
                                if (frameStep > 1) frameStep -= 1;
                                frameDuration = baseFrameDuration;
                            }
                        }

                        // Hands the composited bitmap and every transform computed by the task to
                        // the view's thread for drawing.
                        view.post(new BQLAnimationView$1(view, task.bitmap,
                                task.imageMatrix1,
                                task.imageScaleMatrix1,
                                task.imageBounds1,
                                task.imageRect1,
                                task.alpha,
                                task.imageMatrix2,
                                task.imageScaleMatrix2,
                                task.imageBounds2,
                                task.imageRect2,
                                task.maskAlpha,
                                task.textMatrix1,
                                task.textAlpha1,
                                task.textMatrix2,
                                task.textAlpha2,
                                task.textHeight1,
                                task.textHeight2,
                                task.extraMatrices));

                        decodeNextFrames(view);
                        break;
                    case MSG_DECODE_FAILED:
                        if (!running.get()) break;
                        // Slow-down path: with base 40 and step 1, failures take the duration 40,
                        // 50, 62, 77; 77 exceeds 1 × 1.7 × 40 = 68, so the step doubles to 2 and
                        // the duration returns to 40.
                        frameDuration = (int) (frameDuration * 1.25);
                        if (frameDuration > frameStep * 1.7 * baseFrameDuration) {
                            frameStep *= 2;
                            frameDuration = baseFrameDuration;
                        }
                        // A failure also frees its slot, so the failed frame is not retried and
                        // the sequence moves on.
                        decodeNextFrames(view);
                        break;
                    case MSG_TIME_OUT:
                        // compareAndSet leaves running false if it was already false; the view is
                        // then told that playback ended.
                        running.compareAndSet(true, false);
                        view.post(new BQLAnimationView$2(view));
                        // Clears queued replies and duplicate timeouts; decode tasks still running
                        // can post later, and the running check drops those.
                        handler.removeMessages(MSG_DECODE_SUCCESS);
                        handler.removeMessages(MSG_DECODE_FAILED);
                        handler.removeMessages(MSG_TIME_OUT);
                        break;
                    default:

                }

            }
        };
    }

    // refills the decode queue and schedules the end message once every frame is dispatched
    private void decodeNextFrames(BQLAnimationView view) {
        // One reply arrived, so one decode is no longer pending.
        pendingBatch = BQLPngSequencePlayer.this.pendingBatch -1;

        // Fills until batchSize tasks are pending; after the first frame's reply lowers the count
        // from 1 to 0, three tasks go out at once with the default batchSize of 3.
        while (pendingBatch + 1 <= batchSize) {
            if (nextFrameTime == 0L) nextFrameTime = System.currentTimeMillis();
            // The deadline advances by the whole step span, e.g. 40 ms × step 2 = 80 ms; it
            // advances before the end check, so once positions run out the value lies one span
            // past the last submitted deadline, and the timeout waits for that.
            nextFrameTime += (frameDuration * frameStep);
            if (frameIndex >= frameCount) break;
            // frameIndex is the playback position and goes to the task as frameNo; only the file
            // paths go through frameIndices.
            final int i = frameIndices == null ? frameIndex : frameIndices[frameIndex];
            executor.execute(new DecodeTask(
                    pngPaths[i],
                    maskPaths[i],
                    nextFrameTime,
                    frameIndex,
                    framePaint,
                    maskPaint,
                    view.getAnimationContext(),
                    handler
                    ));
            // With frameStep above 1, the positions in between are never decoded.
            frameIndex += frameStep;
            pendingBatch = BQLPngSequencePlayer.this.pendingBatch + 1;
        }
        // Once every position is dispatched, each later reply also queues a timeout, and the first
        // one to run removes the others; a negative delay makes the message due at once.
        if (frameIndex >= frameCount) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_TIME_OUT), nextFrameTime - System.currentTimeMillis());
        }
    }


    /**
     * Work unit for one frame: decodes and composites the bitmap on a pool thread, computes that
     * frame's transforms from the animation context, then replies to the player's handler with
     * itself as the message object, either at its deadline or as a failure.
     */
    public static final class DecodeTask implements Runnable {

        private String pngPath;
        private String maskPath;
        private int frameNo;
        private Paint framePaint;
        private Paint maskPaint;
        private Handler replyHandler;
        private BQLAnimationContext animationContext;
        private long deadline;

        private Bitmap bitmap;
        private Matrix imageMatrix1;
        private Matrix imageScaleMatrix1;
        private RectF imageBounds1;
        private RectF imageRect1;
        private Matrix imageMatrix2;
        private Matrix imageScaleMatrix2;
        private RectF imageBounds2;
        private RectF imageRect2;
        int alpha;
        int maskAlpha;
        Matrix textMatrix1;
        int textAlpha1;
        Matrix textMatrix2;
        int textAlpha2;
        float textHeight1;
        float textHeight2;
        Map<String, Matrix> extraMatrices;

        public DecodeTask(String pngPath,
                          String maskPath,
                          long deadline,
                          int frameNo,
                          Paint framePaint,
                          Paint maskPaint,
                          BQLAnimationContext animationContext,
                          Handler handler) {
            this.pngPath = pngPath;
            this.maskPath = maskPath;
            this.deadline = deadline;
            this.frameNo = frameNo;
            this.replyHandler = handler;
            this.animationContext = animationContext;
            this.framePaint = framePaint;
            this.maskPaint = maskPaint;
        }

        /**
         * Uniform scale that fits a w×h box inside vw×vh: it tries the width ratio and falls back
         * to the height ratio if the scaled height, truncated to int, overflows. For 200×100 into
         * 100×100 the width ratio 0.5 gives height 50 and is kept; for 100×200 into 100×100 the
         * width ratio 1 gives height 200, so the height ratio 0.5 is used.
         */
        private static float computeScale(float w, float h, float vw, float vh) {
            final float rate1 = vw / w;
            final float rate2 = vh / h;

            final float sh = rate1 * h;
            if ((int)sh > vh) return rate2; else return rate1;
        }

        /**
         * Returns null when the canvas has zero width or height or scale is zero. Because every
         * step is a pre-operation, points are rotated about (midX, midY) first, then scaled by
         * scale about that point, then moved by (tranX, tranY), then scaled by the fit scale, and
         * finally moved by (deltaX, deltaY).
         */
        private static Matrix computeMatrix(float srcWidth, float srcHeight, float canvasWidth, float canvasHeight,
                                            float deltaX, float deltaY, float scale, float rotate, int align) {
            Matrix ret = null;
            if (canvasWidth != 0.0f && canvasHeight != 0.0f) {
                if (scale != 0.0f) {
                    ret = new Matrix();
                    float tranX;
                    float tranY;
                    float scaleY;
                    float scaleX;
                    float midX;
                    float midY;
                    ret.preTranslate(deltaX, deltaY);
                    scaleY = scaleX = computeScale(srcWidth, srcHeight, canvasWidth, canvasHeight);
                    ret.preScale(scaleX, scaleY);
                    // Align 0 sets tranX to 0 and shifts midX right, 1 centres both axes, and any
                    // other value uses the whole leftover width for tranX and shifts midX left;
                    // the vertical terms are the same in every case.
                    switch (align) {
                        case 0:
                            midX = srcWidth / 2.0f + (canvasWidth - srcWidth * scaleX) / 2.0f;
                            midY = srcHeight / 2.0f;
                            tranX = 0.0f;
                            tranY = (canvasHeight - srcHeight * scaleY) / 2.0f;
                            break;
                        case 1:
                            midX = srcWidth / 2.0f;
                            midY = srcHeight / 2.0f;
                            tranX = (canvasWidth - srcWidth * scaleX) / 2.0f;
                            tranY = (canvasHeight - srcHeight * scaleY) / 2.0f;
                            break;
                        default:
                            midX = srcWidth / 2.0f - (canvasWidth - srcWidth * scaleX) / 2.0f;
                            midY = srcHeight / 2.0f;
                            tranX = canvasWidth - srcWidth * scaleX;
                            tranY = (canvasHeight - srcHeight * scaleY) / 2.0f;
                            break;
                    }
                    ret.preTranslate(tranX, tranY);
                    ret.preScale(scale, scale, midX, midY);
                    ret.preRotate(rotate, midX, midY);
                }
            }
            return ret;
        }

        @Override
        public final void run() {
            // Both files are read on the pool thread; if either cannot be decoded, the frame is
            // reported as failed without any further work.
            final Bitmap png = BitmapFactory.decodeFile(pngPath);
            final Bitmap mask = BitmapFactory.decodeFile(maskPath);

            if (png == null || mask == null) {
                replyHandler.sendMessage(replyHandler.obtainMessage(BQLPngSequencePlayer.MSG_DECODE_FAILED, this));
                return;
            }

            // The output has the PNG's size; the mask goes down first as pure alpha, then the PNG
            // with SRC_IN, so the result is the PNG cut to the mask's shape.
            bitmap = Bitmap.createBitmap(png.getWidth(), png.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmp = new Canvas(bitmap);
            tmp.drawBitmap(mask, 0, 0, maskPaint);
            tmp.drawBitmap(png, 0, 0, framePaint);

            // A frame already past its deadline is reported as failed so the handler slows down;
            // deadline 0, which only the first frame from startPlayback has, and positions 0 to 2
            // are never dropped here.
            if (System.currentTimeMillis() > deadline && deadline != 0L && frameNo >= 3) {
                replyHandler.sendMessage(replyHandler.obtainMessage(BQLPngSequencePlayer.MSG_DECODE_FAILED, this));
                return;
            }

            // -----------
            // compute for animation
            // -----------
            if (animationContext != null) {
                final BQLAnimationContext ctx = animationContext;
                BQLive.FrameConfig c;

                // Per-frame settings are indexed by the playback position frameNo, not by the
                // mapped path index.
                c = ctx.imageConfigs1 == null ? null : ctx.imageConfigs1[this.frameNo];
                if (c != null) {
                    // Alpha is scaled to 0–255 and truncated, so 0.5 gives 127; a zero result
                    // skips all geometry for this layer and leaves its fields null.
                    this.alpha = (int)((float)255 * c.alpha);
                    if (this.alpha != 0) {
                        float w = c.width;
                        float h = c.height;
                        // Source and canvas are both w×h, so the fit scale is 1 and the align-1
                        // offsets are 0: the matrix moves by (posX, posY) and scales and rotates
                        // about the box centre.
                        this.imageMatrix1 = computeMatrix(w, h, w, h, c.posX, c.posY, c.scale, c.rotation, 1);
                        this.imageScaleMatrix1 = new Matrix();
                        float scale = computeScale(ctx.imageWidth1, ctx.imageHeight1, w, h);
                        this.imageScaleMatrix1.setScale(scale, scale);
                        int im = ctx.image1.getWidth();
                        // The bounds extend the box by half the image's width on every side; for a
                        // 300×200 box and a 100-wide image they are (-50, -50, 350, 250).
                        this.imageBounds1 = new RectF(-im / 2.0f, -im / 2.0f, w + im / 2.0f, h + im / 2.0f);
                        this.imageRect1 = new RectF(0, 0, w, h);
                    }
                }

                // The second image layer takes the same steps, with its alpha stored in maskAlpha.
                c = ctx.imageConfigs2 == null ? null : ctx.imageConfigs2[this.frameNo];
                if (c != null) {
                    this.maskAlpha = (int)((float)255 * c.alpha);
                    if (this.maskAlpha != 0) {
                        float w = c.width;
                        float h = c.height;
                        this.imageMatrix2 = computeMatrix(w, h, w, h, c.posX, c.posY, c.scale, c.rotation, 1);
                        this.imageScaleMatrix2 = new Matrix();
                        float scale = computeScale(ctx.imageWidth2, ctx.imageHeight2, w, h);
                        this.imageScaleMatrix2.setScale(scale, scale);
                        int im = ctx.image2.getWidth();
                        this.imageBounds2 = new RectF(-im / 2.0f, -im / 2.0f, w + im / 2.0f, h + im / 2.0f);
                        this.imageRect2 = new RectF(0, 0, w, h);
                    }
                }

                // rf holds the measured text size; it is shared by both texts and not reset in
                // between, so when the second measurement is skipped it still holds the first
                // text's size.
                final RectF rf = new RectF();
                c = ctx.textConfigs1 == null ? null : ctx.textConfigs1[this.frameNo];
                // Text is measured only when the frame's box, scale and alpha are all non-zero;
                // the height runs from the font's top metric to its bottom metric, so it covers
                // the full line whatever the glyphs.
                if (ctx.textConfigs1 != null && c.width != 0.0f && c.height != 0.0f && c.scale != 0.0f && c.alpha != 0.0f) {
                    float textWidth = ctx.textPaint1.measureText(ctx.text1);
                    Paint.FontMetrics fontMetrics = ctx.textPaint1.getFontMetrics();
                    float textHeight = fontMetrics.bottom - fontMetrics.top;
                    rf.right = textWidth;
                    rf.bottom = textHeight;
                }
                if (c != null) {
                    this.textAlpha1 = (int)((float)255 * c.alpha);
                    if (this.textAlpha1 != 0) {
                        this.textHeight1 = rf.height();
                        // When measurement was skipped, alpha is non-zero here, so width, height
                        // or scale is zero and computeMatrix returns null; alignment falls back to
                        // centred when textAlign1 is null.
                        this.textMatrix1 = computeMatrix(rf.width(), this.textHeight1, c.width, c.height, c.posX, c.posY, c.scale, c.rotation, ctx.textAlign1 == null ? 1 : ctx.textAlign1.align);
                    }
                }

                c = ctx.textConfigs2 == null ? null : ctx.textConfigs2[this.frameNo];
                if (ctx.textConfigs2 != null && c.width != 0.0f && c.height != 0.0f && c.scale != 0.0f && c.alpha != 0.0f) {
                    float textWidth = ctx.textPaint2.measureText(ctx.text2);
                    Paint.FontMetrics fontMetrics2 = ctx.textPaint2.getFontMetrics();
                    float textHeight = fontMetrics2.bottom - fontMetrics2.top;
                    rf.right = textWidth;
                    rf.bottom = textHeight;
                }
                if (c != null) {
                    this.textAlpha2 = (int)((float)255 * c.alpha);
                    if (this.textAlpha2 != 0) {
                        this.textHeight2 = rf.height();
                        this.textMatrix2 = computeMatrix(rf.width(), this.textHeight2, c.width, c.height, c.posX, c.posY, c.scale, c.rotation, ctx.textAlign2 == null ? 1 : ctx.textAlign2.align);
                    }
                }

                // Every key in extraKeys needs entries in extraConfigs, extraSrcWidths and
                // extraSrcHeights and a config at this position; each matrix is centre-aligned and
                // can be null under computeMatrix's zero rules.
                this.extraMatrices = new HashMap<String, Matrix>(ctx.extraKeys.size());
                for (final String id : ctx.extraKeys) {
                    final BQLive.Image im = ctx.extraConfigs.get(id);
                    final BQLive.FrameConfig config = im.configs[this.frameNo];
                    this.extraMatrices.put(
                            id,
                            computeMatrix(ctx.extraSrcWidths.get(id),
                                    ctx.extraSrcHeights.get(id),
                                    config.width,
                                    config.height,
                                    config.posX,
                                    config.posY,
                                    config.scale,
                                    config.rotation,
                                    1)
                    );
                }

            }


            // The deadline is checked again because computing the transforms takes time; an
            // on-time frame is delayed so it reaches the handler at its deadline, while a passed
            // deadline or deadline 0 gives no delay.
            long now = System.currentTimeMillis();
            long sleep = deadline - now;
            if (sleep < 0) sleep = 0;

            if (now > deadline && deadline != 0L && frameNo >= 3) {
                replyHandler.sendMessage(replyHandler.obtainMessage(BQLPngSequencePlayer.MSG_DECODE_FAILED, this));
                return;
            }
            replyHandler.sendMessageDelayed(
                    replyHandler.obtainMessage(BQLPngSequencePlayer.MSG_DECODE_SUCCESS, this), sleep
            );

        }
    }

    /**
     * Starts decoding from the first frame; the first frame has no deadline, and the timeline
     * starts when it is decoded. A start after the player stopped begins a new timeline at step 1
     * with no frames pending.
     */
    public final void startPlayback() {
        // Only a stopped player resets its timeline; calling this while running keeps the pending
        // count and step and only rewinds the position.
        if (running.compareAndSet(false, true)) {
            nextFrameTime = 0L;
            pendingBatch = 0;
            frameStep = 1;
        }
        frameIndex = 0;
        BQLAnimationView view = viewRef.get();
        // The first task counts toward pendingBatch; the increment happens before the check, so
        // the count rises even when an empty sequence submits nothing.
        if (view != null && ++pendingBatch <= batchSize) {
            if (frameIndex >= frameCount) return;
            final int i = frameIndices == null ? frameIndex : frameIndices[frameIndex];
            // Deadline 0 exempts this frame from both lateness checks and from any reply delay.
            executor.execute(new DecodeTask(pngPaths[i], maskPaths[i], 0L, frameIndex,
                    framePaint, maskPaint, view.getAnimationContext(), handler));
            frameIndex += frameStep;
        }
    }

    /**
     * Message codes for the handler; decode replies carry their DecodeTask in obj.
     */
    public static final int MSG_DECODE_SUCCESS = 100;
    public static final int MSG_DECODE_FAILED = 101;
    public static final int MSG_TIME_OUT = 102;
    /**
     * Bound to the shared thread's looper in the constructor; DecodeTask replies and the timeout
     * both go through it.
     */
    public Handler handler;

}
