/*
 * Plays a sequence of PNG frames on a view. Each frame is decoded and composited on a three-thread
 * pool, and its display is timed from one shared handler thread. Each FrameRenderTask decodes a
 * color image and a mask image, merges them, and computes placement matrices for avatars and
 * nicknames from the view's animation context. It then reports back with message 100 (on time,
 * delayed to its deadline) or 101 (late or not decodable). The handler adjusts frameDuration and
 * frameStep, posts ready frames to the view, and refills the pipeline up to maxPending tasks; once
 * the last index is passed it schedules message 102, which stops playback. startPlayback submits
 * frame 0, whose report starts this cycle.
 */
package com.torrovex.cmvideo.chat.frame;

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

import com.cmcm.shorts.utils.DimenUtils;
import com.torrovex.cmvideo.chat.frame.FrameAnimationConfig.FrameConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FramePngSequencePlayer {
    /**
     * One handler thread shared by every player instance; each player's playbackHandler handles
     * its messages on it, so the handler's bookkeeping runs one message at a time.
     */
    private static final HandlerThread renderThread = new HandlerThread("BQLive_PNG_Sequence_Player");
    /**
     * Decoding and compositing run here, up to three tasks at once, matching maxPending's starting
     * value of 3.
     */
    private static final ExecutorService workerPool = Executors.newFixedThreadPool(3);

    /**
     * Held weakly; once the view is gone, handleMessage returns early and no further frames are
     * scheduled.
     */
    private WeakReference<FrameAnimationView> viewRef;
    /**
     * Upper bound on render tasks submitted but not yet answered by message 100 or 101.
     */
    private int maxPending = 3;
    private int pendingCount = 0;
    /**
     * Next playback index to submit; it grows by frameStep and wraps by modulo when looping, so
     * with 10 frames and a step of 2, index 9 goes to 11 and then to 1.
     */
    private int frameIndex = 0;
    private int frameCount;
    private String[] framePaths;
    /**
     * Path of the mask image paired with the same index in framePaths; the task draws it first and
     * turns its red channel into alpha.
     */
    private String[] frameKeys;
    /**
     * Absolute deadline in ms of the most recently scheduled slot; 0 means the next refill anchors
     * it to the current time.
     */
    private long timeline = 0L;
    /**
     * Current milliseconds per slot; late frames stretch it and on-time frames ease it back
     * towards the constructor's baseDuration.
     */
    private int frameDuration;
    /**
     * Number of frame indices advanced per slot; it doubles when frames keep arriving late, so
     * frames are skipped rather than shown slowly.
     */
    private int frameStep = 1;
    private Paint srcInPaint = new Paint();
    private Paint maskPaint = new Paint();
    /**
     * Optional map from playback index to file index; when null the playback index is used
     * directly.
     */
    private int[] frameOrder;
    AtomicBoolean running;
    /**
     * Number of passes through the sequence; 0 plays endlessly.
     */
    private int loopCount = 1;
    private int loopsDone = 0;
    Handler playbackHandler;
    /**
     * Horizontal shift handed to every task as offsetShift, applied only to the sender avatar and
     * sender nickname matrices.
     */
    private float offsetX = 0f;

    /**
     * Work for one frame off the render thread; the fields below hold the composited bitmap and
     * geometry, which the handler reads once the task arrives with message 100.
     */
    static final class FrameRenderTask implements Runnable {
        private String firstPath;
        private String secondPath;
        private Bitmap frameBitmap;
        /**
         * Absolute display time in ms; 0 means show as soon as ready and never count as late.
         */
        private long deadline;
        /**
         * Playback index, used both to look up per-frame configs in the context and to exempt the
         * first three indices from lateness.
         */
        private int frameNo;
        private Handler handler;
        private FrameAnimationContext animationContext;
        private Paint framePaint;
        private Paint compositePaint;
        private Matrix layerMatrix;
        private Matrix scaleMatrix;
        private RectF layerBounds;
        private RectF layerSrcRect;
        private Matrix secondLayerMatrix;
        private Matrix secondScaleMatrix;
        private RectF secondBounds;
        private RectF secondSrcRect;
        int alpha;
        int secondAlpha;
        Matrix textMatrix;
        int textAlpha;
        Matrix overlayMatrix;
        int overlayAlpha;
        float textHeight;
        float overlayHeight;
        Map<String, Matrix> matrixByKey;
        private float offsetShift;

        FrameRenderTask(String path1, String path2, long deadline, int frameNo, Paint framePaint,
                        Paint compositePaint, FrameAnimationContext animationContext, Handler handler, float offsetShift) {
            this.firstPath = path1;
            this.secondPath = path2;
            this.deadline = deadline;
            this.frameNo = frameNo;
            this.handler = handler;
            this.animationContext = animationContext;
            this.framePaint = framePaint;
            this.compositePaint = compositePaint;
            this.offsetShift = offsetShift;
        }

        /**
         * Largest uniform scale that fits the content in the box: width-fit, unless the truncated
         * scaled height overflows the box, then height-fit. E.g. content 100x100 into a 200x100
         * box: width scale 2 gives height 200 > 100, so 1 is returned.
         */
        private static float computeScale(float contentWidth, float contentHeight, float boxWidth, float boxHeight) {
            float scale = boxWidth / contentWidth;
            return (int) (contentHeight * scale) > boxHeight ? boxHeight
                    / contentHeight : scale;
        }

        /**
         * Returns null when the box has no area or scale is zero, so that element gets no matrix.
         * Because every step is pre-concatenated, a content point is first rotated, then scaled,
         * both about the pivot, then shifted by the alignment offset and finally by the position
         * plus offsetShift.
         */
        private static Matrix computeMatrix(float contentWidth, float contentHeight, float boxWidth,
                                            float boxHeight, float offsetX, float offsetY, float scale, float rotate, int alignment, float offsetShift) {
            if (boxWidth == 0 || boxHeight == 0) {
                return null;
            }

            if (scale == 0) {
                return null;
            }

            Matrix matrix = new Matrix();
            matrix.preTranslate(offsetX + offsetShift, offsetY);

            // The pivot starts at the content center; alignment 0 and the default case move it
            // horizontally by half the slack left after fitting.
            float pivotX = contentWidth / 2;
            float pivotY = contentHeight / 2;
            // tempScale only places the content inside the box; the frame's own scale is applied
            // separately below.
            float tempScale = computeScale(contentWidth, contentHeight, boxWidth, boxHeight);
            switch (alignment) {
                case 0:
                    pivotX += (boxWidth - contentWidth * tempScale) / 2;
                    matrix.preTranslate(0, (boxHeight - contentHeight * tempScale) / 2);
                    break;
                // When content and box are the same size, as in the avatar calls, tempScale is 1,
                // the slack is 0 and this case adds no shift.
                case 1: {
                    // Only the vertical shift uses the scale clamped to at least 1
                    float clampedScale = tempScale > 1 ? tempScale : 1;
                    matrix.preTranslate((boxWidth - contentWidth * tempScale) / 2 * tempScale,
                            (boxHeight - contentHeight * clampedScale) / 2 * clampedScale);
                    break;
                }
                // Any other alignment pushes the content to the right edge of the box by the full
                // horizontal slack, still centered vertically.
                default:
                    pivotX -= (boxWidth - contentWidth * tempScale) / 2;
                    matrix.preTranslate(boxWidth - contentWidth * tempScale,
                            (boxHeight - contentHeight * tempScale) / 2);
                    break;
            }

            matrix.preScale(scale, scale, pivotX, pivotY);
            matrix.preRotate(rotate, pivotX, pivotY);
            return matrix;
        }

        @Override
        public final void run() {
            // Both images are decoded fresh on each run; if either fails to decode, control drops
            // to the late report at the end.
            Bitmap layer1 = BitmapFactory.decodeFile(firstPath);
            Bitmap layer2 = BitmapFactory.decodeFile(secondPath);

            if (layer1 != null && layer2 != null) {
                // The target takes the color image's size. The mask is drawn first so that its
                // alpha, taken from its red channel by compositePaint, is what SRC_IN on
                // framePaint clips the color image against.
                frameBitmap = Bitmap.createBitmap(layer1.getWidth(), layer1.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(frameBitmap);
                canvas.drawBitmap(layer2, 0f, 0f, this.compositePaint);
                canvas.drawBitmap(layer1, 0f, 0f, this.framePaint);

                // Already past its display time: report the frame as late
                if (System.currentTimeMillis() > this.deadline && this.deadline != 0 && this.frameNo >= 3) {
                    this.handler.sendMessage(this.handler.obtainMessage(101, this));
                    return;
                }

                FrameAnimationContext context = this.animationContext;
                if (context != null) {
                    float scale;

                    FrameConfig avatarFrame = context.hostAvatarFrames == null ? null : context.hostAvatarFrames[frameNo];
                    if (avatarFrame != null) {
                        // Any alpha below 1/255 truncates to 0; such a frame gets no matrices, and
                        // these fields keep their defaults.
                        alpha = (int) (avatarFrame.alpha * 255);
                        if (alpha != 0) {
                            // Content and box are both the frame size, so computeMatrix only
                            // applies position, scale and rotation; the avatar image itself is
                            // fitted by scaleMatrix, e.g. a 200x200 avatar into a 100x100 frame
                            // gets 0.5.
                            layerMatrix = computeMatrix(avatarFrame.width, avatarFrame.height,
                                    avatarFrame.width, avatarFrame.height,
                                    avatarFrame.positionX, avatarFrame.positionY,
                                    avatarFrame.scale, avatarFrame.rotate, 1, 0f);
                            scaleMatrix = new Matrix();
                            scale = computeScale(context.hostAvatarWidth, context.hostAvatarHeight,
                                    avatarFrame.width, avatarFrame.height);
                            scaleMatrix.setScale(scale, scale);
                            float padding = context.hostAvatarConfig.getBorderWidth();
                            // Bounds grow by half the border width on each side, so a border of 4
                            // makes the rect run from -2 to width + 2.
                            layerBounds = new RectF(-padding / 2, -padding / 2,
                                    avatarFrame.width + padding / 2, avatarFrame.height + padding / 2);
                            layerSrcRect = new RectF(0f, 0f, avatarFrame.width, avatarFrame.height);
                        }
                    }

                    FrameConfig senderAvatarFrame = context.getSenderAvatarFrame(frameNo);
                    if (senderAvatarFrame != null) {
                        secondAlpha = (int) (senderAvatarFrame.alpha * 255);
                        if (secondAlpha != 0) {
                            // Built like the host avatar, except that offsetShift moves it
                            // sideways.
                            secondLayerMatrix = computeMatrix(senderAvatarFrame.width,
                                    senderAvatarFrame.height, senderAvatarFrame.width,
                                    senderAvatarFrame.height, senderAvatarFrame.positionX,
                                    senderAvatarFrame.positionY, senderAvatarFrame.scale,
                                    senderAvatarFrame.rotate, 1, offsetShift);
                            secondScaleMatrix = new Matrix();
                            scale = computeScale(context.senderAvatarWidth, context.senderAvatarHeight,
                                    senderAvatarFrame.width, senderAvatarFrame.height);
                            secondScaleMatrix.setScale(scale, scale);
                            float padding = context.senderAvatarConfig.getBorderWidth();
                            secondBounds = new RectF(-padding / 2, -padding / 2,
                                    senderAvatarFrame.width + padding / 2, senderAvatarFrame.height + padding / 2);
                            secondSrcRect = new RectF(0f, 0f, senderAvatarFrame.width, senderAvatarFrame.height);
                        }
                    }

                    // Stays empty unless measured. An unmeasured frame with nonzero alpha has zero
                    // width, height or scale, so computeMatrix returns null for it.
                    RectF hostTextBounds = new RectF();
                    FrameConfig hostNicknameFrame;
                    if (context.hostNicknameFrames == null) {
                        hostNicknameFrame = null;
                    } else {
                        hostNicknameFrame = context.hostNicknameFrames[frameNo];
                        // Measure the nickname text only for a visible frame
                        if (hostNicknameFrame.width != 0 && hostNicknameFrame.height != 0
                                && hostNicknameFrame.scale != 0 && hostNicknameFrame.alpha != 0) {
                            float textWidth = context.hostPaint.measureText(context.hostNickname);
                            Paint.FontMetrics fontMetrics = context.hostPaint.getFontMetrics();
                            // Line height comes from the font's top and bottom metrics, not from
                            // the glyphs actually drawn.
                            float lineHeight = fontMetrics.bottom - fontMetrics.top;
                            hostTextBounds.right = textWidth;
                            hostTextBounds.bottom = lineHeight;
                        }
                    }
                    if (hostNicknameFrame != null) {
                        textAlpha = (int) (hostNicknameFrame.alpha * 255);
                        if (textAlpha != 0) {
                            // textHeight is read here, before hostTextBounds is handed to
                            // getSenderNicknameFrame below.
                            textHeight = hostTextBounds.height();
                            textMatrix = computeMatrix(hostTextBounds.width(), textHeight,
                                    hostNicknameFrame.width, hostNicknameFrame.height, hostNicknameFrame.positionX,
                                    hostNicknameFrame.positionY, hostNicknameFrame.scale, hostNicknameFrame.rotate,
                                    context.hostNicknameConfig == null ? 1 : context.hostNicknameConfig.alignment,
                                    0f);
                        }
                    }

                    // The sender nickname is sized from hostTextBounds as it stands after this
                    // call, with offsetShift applied as for the sender avatar.
                    FrameConfig senderNicknameFrame = context.getSenderNicknameFrame(frameNo, hostTextBounds);
                    if (senderNicknameFrame != null) {
                        overlayAlpha = (int) (senderNicknameFrame.alpha * 255);
                        if (overlayAlpha != 0) {
                            overlayHeight = hostTextBounds.height();
                            overlayMatrix = computeMatrix(hostTextBounds.width(), overlayHeight,
                                    senderNicknameFrame.width, senderNicknameFrame.height, senderNicknameFrame.positionX,
                                    senderNicknameFrame.positionY, senderNicknameFrame.scale, senderNicknameFrame.rotate,
                                    context.senderNicknameConfig == null ? 1 : context.senderNicknameConfig.alignment,
                                    offsetShift);
                        }
                    }

                    // One matrix per key in nicknameList, using that key's stored width and height
                    // as content and its frame config at this index as box; alignment is fixed at
                    // 1.
                    matrixByKey = new HashMap<>(context.nicknameList.size());
                    Iterator<String> keyIterator = context.nicknameList.iterator();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        FrameConfig keyFrame = context.subConfigs.get(key).frames[frameNo];
                        matrixByKey.put(key, computeMatrix(context.widths.get(key).intValue(),
                                context.heights.get(key).intValue(),
                                keyFrame.width, keyFrame.height, keyFrame.positionX,
                                keyFrame.positionY, keyFrame.scale, keyFrame.rotate, 1, 0f));
                    }
                }

                // The time is read again after the matrix work, because that work may have pushed
                // the frame past its deadline.
                long currentTime = System.currentTimeMillis();
                // A negative delay is clamped to 0, so a frame that is past due but still eligible
                // (deadline 0 or index below 3) is sent at once.
                long delay = this.deadline - currentTime;
                if (delay < 0L) {
                    delay = 0L;
                }
                if (currentTime <= this.deadline || this.deadline == 0L || this.frameNo < 3) {
                    // Frame is ready: show it at its deadline
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(100, this), delay);
                    return;
                }
            }

            // Reached when a decode failed or when the frame became late during the matrix work;
            // the handler then slows playback.
            this.handler.sendMessage(this.handler.obtainMessage(101, this));
        }
    }

    /**
     * Stores the frame arrays, derives offsetX, builds both compositing paints and creates the
     * handler that drives playback; nothing plays until startPlayback is called.
     */
    public FramePngSequencePlayer(String[] framePaths, String[] frameKeys, int[] frameOrder,
                                  FrameAnimationView view, int baseDuration, boolean fitWidth, int imageGravity, int animGravity, int loopCount) {
        this.running = new AtomicBoolean(false);
        this.framePaths = framePaths;
        this.frameKeys = frameKeys;
        this.frameOrder = frameOrder;
        this.frameCount = framePaths.length;

        viewRef = new WeakReference<>(view);

        this.frameDuration = baseDuration;
        this.loopCount = loopCount;

        // The render thread is static, so it is started only when it is not already alive.
        if (!renderThread.isAlive()) {
            renderThread.start();
        }

        this.offsetX = 0f;
        if (animGravity != 0) {
            this.offsetX = 0f;
        } else {
            // The do/while(false) lets a missing animation context break out early, leaving
            // offsetX at 0.
            do {
                if (view.getAnimationContext() == null) {
                    break;
                }

                FrameAnimationContext context = view.getAnimationContext();
                float avatarWidth = 0f;
                float nicknameWidth = 0f;
                float nicknamePositionX = 0f;
                FrameConfig avatarFrame = context.getSenderAvatarFrame(0);
                if (avatarFrame != null) {
                    avatarWidth = avatarFrame.width;
                }

                RectF bounds = new RectF();
                FrameConfig nicknameFrame = context.getSenderNicknameFrame(0, bounds);
                if (nicknameFrame != null) {
                    nicknameWidth = bounds.width();
                    nicknamePositionX = nicknameFrame.positionX;
                }

                // inJustDecodeBounds reads only the first frame's dimensions, without allocating
                // pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(framePaths[0], options);
                int frameWidth = options.outWidth;
                int frameHeight = options.outHeight;
                float scale = 1f;
                // The scale maps frame pixels to the screen width when fitWidth is set or
                // imageGravity is 0 to 3; otherwise frame units are taken as screen pixels.
                if (!fitWidth) {
                    switch (imageGravity) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            scale = DimenUtils.getScreenWidth() / (float) frameWidth;
                            break;
                        default:
                            break;
                    }
                } else {
                    scale = DimenUtils.getScreenWidth() / (float) frameWidth;
                }

                // Screen width in frame units, minus the distance to the sender nickname's right
                // end, halved; the avatar width terms cancel. E.g. 1080 over a 720-wide frame
                // gives scale 1.5 and 720 units; with avatar 100, and a nickname 200 wide at x
                // 150: (720 - 100 - 200 - 50) / 2 = 185.
                this.offsetX = (DimenUtils.getScreenWidth() / scale - avatarWidth - nicknameWidth - (nicknamePositionX - avatarWidth)) / 2f;
            } while (false);
        }

        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Only the alpha row of this color matrix is set, so the output alpha copies the mask's
        // red channel and the color channels become 0.
        maskPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f,
                1f, 0f, 0f, 0f, 0f // Alpha
        })));

        playbackHandler = new Handler(renderThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                // If the view was collected, the message is dropped without touching pendingCount,
                // so nothing further is scheduled.
                FrameAnimationView view = viewRef.get();
                if (view == null) {
                    return;
                }

                FrameRenderTask task = (FrameRenderTask) msg.obj;
                // Clears the reference so that the recycled Message does not keep the task and its
                // bitmap reachable.
                msg.obj = null;
                switch (msg.what) {
                    // Frame decoded in time: speed back up towards the base duration and show it
                    case 100:
                        // When stopped, the frame is discarded and pendingCount is not
                        // decremented; startPlayback resets the count when it restarts.
                        if (running.get()) {
                            // Easing only runs above baseDuration. With base 40, a duration of 41
                            // becomes 39, which is below base, so frameStep drops by one and the
                            // duration resets to 40. Starting at 50, the values 48, 46, 44, 42 and
                            // 40 land exactly on base, and the step is kept.
                            if (frameDuration > baseDuration) {
                                frameDuration = (int) (frameDuration * 0.97);
                                if (frameDuration < baseDuration) {
                                    if (frameStep > 1) {
                                        --frameStep;
                                    }

                                    frameDuration = baseDuration;
                                }
                            }

                            // The task's results are copied out and handed, with the bitmap, to
                            // the view's thread.
                            final Bitmap bitmap = task.frameBitmap;
                            final Matrix layerMatrix = task.layerMatrix;
                            final Matrix scaleMatrix = task.scaleMatrix;
                            final RectF layerBounds = task.layerBounds;
                            final RectF layerSrcRect = task.layerSrcRect;
                            final Matrix secondLayerMatrix = task.secondLayerMatrix;
                            final Matrix secondScaleMatrix = task.secondScaleMatrix;
                            final RectF secondBounds = task.secondBounds;
                            final RectF secondSrcRect = task.secondSrcRect;
                            final int alpha = task.alpha;
                            final int secondAlpha = task.secondAlpha;
                            final Matrix textMatrix = task.textMatrix;
                            final int textAlpha = task.textAlpha;
                            final Matrix overlayMatrix = task.overlayMatrix;
                            final int overlayAlpha = task.overlayAlpha;
                            final float textHeight = task.textHeight;
                            final float overlayHeight = task.overlayHeight;
                            final Map<String, Matrix> matrixByKey = task.matrixByKey;
                            view.post(new FrameAnimationView$3(view, bitmap,
                                    layerMatrix, scaleMatrix, layerBounds, layerSrcRect, alpha, secondLayerMatrix,
                                    secondScaleMatrix, secondBounds, secondSrcRect, secondAlpha,
                                    textMatrix, textAlpha, overlayMatrix, overlayAlpha, textHeight, overlayHeight,
                                    matrixByKey));
                            --pendingCount;
                            break;
                        }
                        return;
                    // Frame was late: slow down, skipping frames when needed
                    case 101:
                        if (running.get()) {
                            // With base 40 and step 1, late frames raise the duration 40, 50, 62,
                            // 77; 77 exceeds 1.7 × 40 = 68, so the step doubles to 2 and the
                            // duration falls back to 40.
                            frameDuration = (int) (frameDuration * 1.25);
                            if (frameDuration > frameStep * 1.7 * baseDuration) {
                                frameStep *= 2;
                                frameDuration = baseDuration;
                            }

                            --pendingCount;
                            break;
                        }
                        return;
                    // Playback finished
                    case 102:
                        // Stops playback, notifies the view, and removes this handler's queued
                        // reports, including frames already waiting for their deadline.
                        running.compareAndSet(true, false);
                        view.post(new FrameAnimationView$4(view));
                        playbackHandler.removeMessages(100);
                        playbackHandler.removeMessages(101);
                        playbackHandler.removeMessages(102);
                        return;
                    default:
                        return;
                }

                // The refill loop submits tasks until maxPending are in flight, each with a
                // deadline one slot (frameDuration × frameStep) after the previous one.
                while (pendingCount + 1 <= maxPending) {
                    if (timeline == 0) {
                        timeline = System.currentTimeMillis();
                    }

                    // The timeline advances before the end check, so the iteration that breaks
                    // still moves it one slot past the last submitted frame.
                    timeline += (long) (frameDuration * frameStep);
                    if (frameIndex >= frameCount) {
                        break;
                    }

                    // frameNo is the playback index, while frameOrder picks which files are
                    // decoded.
                    int frameIndex2 = frameOrder == null ? frameIndex : frameOrder[frameIndex];
                    workerPool.execute(new FrameRenderTask(framePaths[frameIndex2], frameKeys[frameIndex2], timeline, frameIndex, srcInPaint, maskPaint, view.getAnimationContext(), playbackHandler, offsetX));
                    ++pendingCount;
                    frameIndex += frameStep;
                    // loopCount 0 wraps on every pass, so the end is never reached.
                    if (loopCount == 0) {
                        frameIndex %= frameCount;
                        continue;
                    }
                    // With loopCount 2, the first overrun counts loopsDone to 1 and wraps; the
                    // second counts to 2 and leaves frameIndex past the end, so the next iteration
                    // breaks.
                    if (frameIndex < frameCount || ++loopsDone >= loopCount) {
                        continue;
                    }
                    frameIndex %= frameCount;
                }

                // The end has been reached and the pipeline has room, so 102 is scheduled for the
                // current timeline; a negative delay delivers it at once. Later reports repeat
                // this, and handling 102 removes the extra copies.
                if (frameIndex >= frameCount && pendingCount < maxPending) {
                    playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(102), timeline - System.currentTimeMillis());
                }
            }
        };
    }

    /**
     * Only a switch from stopped to running resets timeline, loopsDone and pendingCount;
     * frameIndex is reset on every call.
     */
    public final void startPlayback() {
        if (running.compareAndSet(false, true)) {
            timeline = 0L;
            loopsDone = 0;
            pendingCount = 0;
        }
        frameIndex = 0;
        FrameAnimationView view = viewRef.get();
        if (view != null && ++pendingCount <= maxPending) {
            if (frameIndex >= frameCount) return;

            int frameIndex2 = frameOrder == null ? frameIndex : frameOrder[frameIndex];
            // Frame 0 carries deadline 0 and index 0, so it is never judged late and is shown once
            // ready; its message 100 then runs the refill loop that fills the pipeline.
            workerPool.execute(new FrameRenderTask(framePaths[frameIndex2], frameKeys[frameIndex2], 0, 0, srcInPaint, maskPaint, view.getAnimationContext(), playbackHandler, offsetX));
            // Advancing here stops the refill loop from submitting frame 0 again.
            frameIndex += frameStep;
        }
    }
}
