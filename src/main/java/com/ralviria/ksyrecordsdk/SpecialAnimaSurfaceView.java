/*
 * Plays a treasure-chest and coin animation on a transparent SurfaceView kept above other windows,
 * drawn by a background DrawLoopThread. startAnimation with type 3000 decodes the chest and coin
 * frames into weak-reference caches and loads the light bitmap, then hands the request to the
 * thread, creating and starting it on first use. enqueueItem stores each request in the thread's
 * single ThreadChestBean under lock and wakes it. The thread clears and redraws the surface in a
 * loop, waits on lock when recycleIfIdle finds nothing to draw, and ends after stopAnimation
 * clears running and notifies. Chest and coin keep separate params, so both can show at once, and
 * a new request of one type replaces the current one of that type.
 */
package com.ralviria.ksyrecordsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpecialAnimaSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public DrawLoopThread drawThread;
    /**
     * Width and height of the first decoded chest and coin frames. They stay 0 until a type 3000
     * startAnimation decodes frames, and they centre the start points, coin positions and scale
     * pivots.
     */
    float       chestWidth;
    float       chestHeight;
    float       coinWidth;
    float       coinHeight;
    private SurfaceHolder                  holder;
    private DrawThreadListener             drawListener;
    private Bitmap                         chestBgBitmap;
    /**
     * Monitor shared with DrawLoopThread: it guards the thread's item and params between the
     * calling thread and the draw thread, and carries the wait/notify that parks and wakes the
     * loop.
     */
    private Object                         lock                 = new Object();
    /**
     * Holds one weak reference per frame, in chestFrames order. The draw methods read it by frame
     * index and store a fresh reference whenever they must decode a frame again, so the collector
     * may free frames between uses.
     */
    private ArrayList<WeakReference<Bitmap>> chestBitmapCache = new ArrayList<>();
    int[] chestFrames = new int[]{R.drawable.chest_00000, R.drawable.chest_00002,
            R.drawable.chest_00004, R.drawable.chest_00006, R.drawable.chest_00008,
            R.drawable.chest_00010, R.drawable.chest_00012, R.drawable.chest_00014};

    private ArrayList<WeakReference<Bitmap>> coinBitmapCache  = new ArrayList<>();
    int[] coinFrames = new int[]{R.drawable.snatch_00000, R.drawable.snatch_00001,
            R.drawable.snatch_00002, R.drawable.snatch_00003, R.drawable.snatch_00004,
            R.drawable.snatch_00005, R.drawable.snatch_00006, R.drawable.snatch_00007};
    /**
     * When false, recycleIfIdle resets any active item on its first check, so nothing stays on
     * screen. Only with liveMode set do items that still have params keep being drawn.
     */
    private boolean                        liveMode             =false;

    public SpecialAnimaSurfaceView(Context context) {
        super(context);
        initHolder();
    }

    public SpecialAnimaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    public SpecialAnimaSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHolder();
    }

    @TargetApi(21)
    public SpecialAnimaSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHolder();
    }
    public void setLiveState(boolean liveMode){
        this.liveMode=liveMode;
    }

    /**
     * onDrawStateChanged is called from the draw thread, not the main thread, so UI work in a
     * listener has to be posted to the main thread.
     */
    public void setDrawChestListener(DrawThreadListener listener) {
        drawListener = listener;
    }
    /**
     * Puts the surface above the window with a transparent pixel format, so only drawn pixels hide
     * the views beneath, and registers this view for the surface callbacks.
     */
    private void initHolder() {
        setZOrderOnTop(true);
        this.holder = getHolder();
        this.holder.setFormat(PixelFormat.TRANSPARENT);
        this.holder.addCallback(this);
    }
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        initHolder();
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}


    /**
     * Only type 3000 preloads bitmaps; every type is then passed to the thread, where enqueueItem
     * acts on 3000 and 3001 and ignores the rest. Coin drawing therefore relies on frames cached
     * by an earlier 3000 call.
     */
    public final void startAnimation(float x, float y, int type, String payload) {
        Bitmap bitmap = null;
        int j;
        int i;
        switch (type) {
        default:
            break;
        // The size checks decode each list once per fill. After recycleFrames empties the lists,
        // the next 3000 call decodes all eight frames of each again.
        case 3000:
            // Preload the animation frames and remember the frame sizes
            if (this.coinBitmapCache.size() != this.coinFrames.length) {
                i = 0;
                while (i < this.coinFrames.length) {
                    bitmap = BitmapFactory.decodeResource(getResources(), this.coinFrames[i]);
                    this.coinBitmapCache.add(new WeakReference(bitmap));
                    // Only the first non-null frame sets the size, so every frame is taken to
                    // share it.
                    if ((this.coinWidth == 0.0F) && (bitmap != null)) {
                        this.coinWidth = bitmap.getWidth();
                        this.coinHeight = bitmap.getHeight();
                    }
                    i += 1;
                }
            }

            if (this.chestBitmapCache.size() != this.chestFrames.length) {
                j = 0;
                while (j < this.chestFrames.length) {
                    bitmap = BitmapFactory.decodeResource(getResources(), this.chestFrames[j]);
                    this.chestBitmapCache.add(new WeakReference(bitmap));
                    if ((this.chestWidth == 0.0F) && (bitmap != null)) {
                        this.chestWidth = bitmap.getWidth();
                        this.chestHeight = bitmap.getHeight();
                    }
                    j += 1;
                }
            }

            // Reloaded on every type 3000 call. drawChest's light rays need it, and recycleFrames
            // sets it to null until the next such call.
            this.chestBgBitmap = ((BitmapDrawable)BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.chest_bg_light)).getBitmap();
            break;

        }
        // The thread is created and started only on the first call after construction or
        // stopAnimation. Later calls just hand the request to it, and enqueueItem's notify wakes
        // it if it is parked in lock.wait.
        if (this.drawThread == null) {
            this.drawThread = new DrawLoopThread(this.holder);
            this.drawThread.enqueueItem(x, y , type, payload);
            this.drawThread.start();
            return;
        }
        this.drawThread.enqueueItem(x, y, type, payload);
    }

    /**
     * Setting running to false and notifying under lock wakes a thread parked in lock.wait, so it
     * re-checks the loop condition and ends. Dropping the reference makes the next startAnimation
     * build a new thread.
     */
    public final void stopAnimation() {
        if (this.drawThread != null) {
            this.drawThread.running = false;
            synchronized (this.lock) {
                this.lock.notify();
            }

            this.drawThread = null;
        }
    }

    /**
     * Clears the surface to transparent, so the last frame of a stopped thread does not stay on
     * screen.
     */
    public final void clearSurface() {
        Surface surface = this.holder.getSurface();
        if ((surface == null) || (!surface.isValid())) {
            return;
        }
        // Synchronizing on the holder keeps this clear from interleaving with the draw thread's
        // lockCanvas calls, which take the same monitor.
        synchronized (this.holder) {
            Canvas canvas = this.holder.lockCanvas(null);
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                this.holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Drops the decoded frames and the light; the next type 3000 call decodes them again.
     */
    public final void recycleFrames() {
        this.chestBitmapCache.clear();
        this.coinBitmapCache.clear();
        this.chestBgBitmap = null;
    }

    /**
     * Stops drawing and drops the frames and the listener, when the room closes.
     */
    public final void release() {
        stopAnimation();
        recycleFrames();
        this.drawListener = null;
    }

    /**
     * Single item the draw thread works on. State -1 means idle and any other value means active;
     * chestParams and coinParams are each drawn while non-null. A set clear flag makes run drop
     * the matching params after that pass.
     */
    public static final class ThreadChestBean
            extends BaseChestState {
        public boolean           clearChest
                = false;
        public boolean           clearCoin    = false;
        ChestRunningParams chestParams;
        CoinRunningParams coinParams;

        ThreadChestBean() {
            this.state = -1;
            this.chestParams = null;
            this.coinParams = null;
            this.clearChest = false;
            this.clearCoin = false;
        }
    }

    /**
     * Starts idle, with state and index at -1; recycleIfIdle resets state and cachedBitmap when
     * the item goes idle.
     */
    static class BaseChestState {
        int state;
        int index;
        String payload;
        boolean ready;
        Bitmap cachedBitmap;

        BaseChestState() {
            this.state = -1;
            index = -1;
            ready = false;
        }
    }

    /**
     * Non-static inner thread, so it reads the view's caches, frame sizes, lock, liveMode and
     * drawListener directly. Its running flag keeps the loop alive, and enqueueItem sets it again
     * to resume drawing after an idle wait.
     */
    public final class DrawLoopThread
            extends Thread {
        SurfaceHolder holder;
        boolean       running;
        Paint   paint;
        Paint altPaint;
        public ThreadChestBean item;
        Matrix matrix;

        public DrawLoopThread(SurfaceHolder surfaceHolder) {
            this.holder = surfaceHolder;
            this.running = false;
            this.paint = new Paint();
            this.altPaint = new Paint();
            this.paint.setAntiAlias(true);
            this.item = new ThreadChestBean();
            this.matrix = new Matrix();
            this.matrix.postScale(2.4F, 2.4F);
        }

        public final void enqueueItem(float x, float y, int type, String payload) {
            // A new ChestRunningParams restarts the chest from the top. Setting running and
            // notifying under lock resumes a thread parked in lock.wait.
            if (type == 3000) {
                synchronized (lock) {
                    ChestRunningParams chestRunningParams =
                            new ChestRunningParams(type, chestFrames.length);
                    chestRunningParams.init();
                    // The chest falls straight down from y = -200, above the surface, to the given
                    // y, shifted left by half a frame so it is centred on x. For example, x = 500
                    // and chestWidth = 200 give start (400, -200) and end (400, y).
                    chestRunningParams.startPoint =
                            new PointF(x - chestWidth / 2.0F, -200.0F);
                    chestRunningParams.endPoint =
                            new PointF(x - chestWidth / 2.0F, y);
                    this.item.chestParams = chestRunningParams;
                    this.item.clearChest = false;
                    resetChestState();
                    this.running = true;
                    this.item.payload = payload;
                    lock.notify();
                }
            } else if (type == 3001) {
                synchronized (lock) {
                    CoinRunningParams coinRunningParams =
                            new CoinRunningParams(type, coinFrames.length);
                    coinRunningParams.init();
                    // Offsets the coin by half a frame minus one pixel. For example, x = 100, y =
                    // 300 and 120 × 120 frames give (159, 359).
                    coinRunningParams.position = new PointF(
                            coinWidth / 2.0F + x - 1.0f,
                            coinHeight / 2.0F + y - 1.0f);
                    this.item.coinParams = coinRunningParams;
                    this.item.clearCoin = false;
                    resetChestState();
                    lock.notify();
                }
            }
        }

        /**
         * Run and recycleIfIdle only compare state with -1, so 3 here simply marks the item
         * active.
         */
        private void resetChestState() {
            this.running = true;
            this.item.state = 3;
        }

        public final void run() {
            // Waits 500 ms before the first frame on API 18 and later; earlier versions start
            // drawing at once.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
             label35:
            while (running) {
                Canvas canvas = null;

                try {
                    synchronized (lock) {
                        // Nothing left to draw: park the thread until new work arrives
                        if (recycleIfIdle(this.item) == 1) {
                            // running is cleared before waiting, so only enqueueItem setting it
                            // true keeps the loop going after a wake-up. After stopAnimation, the
                            // continue re-checks running, finds it false and the thread ends.
                            running = false;
                            lock.wait();
                            continue label35;
                        }
                    }

                    Surface surface = this.holder.getSurface();
                    if ((surface != null) && (surface.isValid())){
                        // The whole surface is cleared each pass, so chest and coin are redrawn
                        // from scratch every frame. Holding the holder monitor keeps clearSurface
                        // from locking the canvas at the same time.
                        synchronized (this.holder) {
                            canvas = this.holder.lockCanvas(null);
                            if (canvas != null) {
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                if (this.item.state != -1) {
                                    if (this.item.chestParams != null) {
                                        drawChest(canvas, this.item);
                                    }
                                    if (this.item.coinParams != null) {
                                        drawCoin(canvas, this.item);
                                    }
                                    // Read under lock because enqueueItem writes these fields from
                                    // the caller's thread. Params flagged for clearing are dropped
                                    // only after being drawn this one last time.
                                    synchronized (lock) {
                                        if (this.item.clearChest) {
                                            this.item.chestParams = null;
                                        }
                                        if (this.item.clearCoin) {
                                            this.item.coinParams = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Sleeps 10 ms between passes; drawing time adds to this, so frames come
                    // somewhat slower than every 10 ms.
                    Thread.sleep(10L);
                } catch (Exception e) {
                    // Any failure in a pass, including an interrupted sleep, is printed and the
                    // loop goes on with the next pass.
                    e.printStackTrace();
                } finally {
                    // The canvas is posted in finally so a locked surface is released even when
                    // drawing throws. Posting is skipped if the surface has become invalid in the
                    // meantime.
                    if ((canvas != null) && (this.holder != null)) {
                        Surface surface = this.holder.getSurface();
                        if ((surface != null) && (surface.isValid())) {
                            this.holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }

        /**
         * Returns 1 when the thread should wait and 0 when it should draw. An idle item (state -1)
         * returns 1 at once. An active item keeps drawing only in liveMode with a chest or coin
         * still set; otherwise the surface is cleared, the item is reset to idle and 1 is
         * returned. Because it is called while holding lock, it also takes the holder monitor for
         * the clear.
         */
        private int recycleIfIdle(ThreadChestBean bean) {
            int i = 0;
            if (bean.state != -1) {
                if (((bean.chestParams != null) || (bean.coinParams != null)) && (liveMode)) {
                    i = 0;
                } else {
                    synchronized (this.holder) {
                        Canvas canvas = this.holder.lockCanvas(null);
                        if (canvas != null) {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            this.holder.unlockCanvasAndPost(canvas);
                        }
                    }
                    bean.state = -1;
                    bean.chestParams = null;
                    bean.coinParams = null;
                    bean.clearChest = false;
                    bean.clearCoin = false;
                    bean.cachedBitmap = null;
                    i = 1;
                }
            }else{
                i=1;
            }
            return i;
        }

        private void drawCoin(Canvas canvas, ThreadChestBean bean) {
            if ((canvas != null) && (bean != null)) {
                if (bean.coinParams != null) {
                    CoinRunningParams coinRunningParams = null;
                    synchronized (lock) {
                        // Only the reference is taken under lock, and drawing happens without it.
                        // If enqueueItem replaces bean.coinParams meanwhile, this pass finishes
                        // with the old object.
                        coinRunningParams = bean.coinParams;
                    }
                    PointF position = coinRunningParams.position;

                    // Reuse the cached frame bitmap, decoding it again if it was collected
                    Bitmap bitmap = null;
                    ArrayList cache = coinBitmapCache;
                    int[] frames = coinFrames;
                    int currentFrame = coinRunningParams.frameIndex;
                    // Reads the slot by index, so the coin cache must already hold every frame
                    // from a type 3000 startAnimation.
                    WeakReference reference = (WeakReference) cache.get(currentFrame);
                    if (reference != null) {
                        bitmap = (Bitmap) reference.get();
                        if ((bitmap == null) || (bitmap.isRecycled())) {
                            bitmap = BitmapFactory.decodeResource(getResources(), frames[currentFrame]);
                        }
                    } else {
                        bitmap = BitmapFactory.decodeResource(getResources(), frames[currentFrame]);
                    }
                    // Puts a fresh weak reference to the drawn bitmap back into its slot, so a
                    // frame decoded again is reused until the collector frees it.
                    if (currentFrame >= cache.size()) {
                        cache.add(currentFrame, new WeakReference(bitmap));
                    } else {
                        cache.set(currentFrame, new WeakReference(bitmap));
                    }

                    this.paint.setAlpha(255);
                    canvas.translate((int) position.x, (int) position.y);
                    this.matrix.reset();
                    // Scales the frame to 80 dp on each side around its own centre. For example,
                    // if dp2px(80) gives 240 and the frame is 120 px wide, the factor is 2.
                    this.matrix.postScale(1.0F * DimenUtils.dp2px(80.0F) / coinWidth, 1.0F * DimenUtils.dp2px(80.0F) / coinHeight, coinWidth / 2.0F, coinHeight / 2.0F);

                    canvas.drawBitmap(bitmap, this.matrix, this.paint);
                    // Advance to the next frame every third draw
                    if (coinRunningParams.tickCount == 2) {
                        coinRunningParams.frameIndex += 1;
                        // The index wraps to 0 at frameCount, so the coin loops as long as its
                        // params stay set. If frameCount is 8, one cycle at a change every third
                        // draw takes 24 passes.
                        if (coinRunningParams.frameIndex >= coinRunningParams.frameCount) {
                            coinRunningParams.frameIndex = 0;
                        }
                        coinRunningParams.tickCount = 0;
                    } else {
                        coinRunningParams.tickCount += 1;
                    }
                    canvas.translate(-position.x, -position.y);
                }
            }
        }


        private void drawChest(Canvas canvas, ThreadChestBean bean) {
            if ((canvas != null) && (bean != null)) {
                if (bean.chestParams != null) {
                    ChestRunningParams chestRunningParams = null;
                    synchronized (lock) {
                        chestRunningParams = bean.chestParams;
                    }
                    float percent = 0.0F;
                    // The timer starts on the first draw, not at enqueue, so the startup sleep and
                    // idle time don't shorten the fall. percent keeps growing past 1 once duration
                    // has passed; for example, a duration of 1000 with 250 ms elapsed gives 0.25.
                    if (chestRunningParams.startTime != -1L) {
                        percent = 1.0F * (System.currentTimeMillis() - chestRunningParams.startTime) / chestRunningParams.duration;
                    } else {
                        chestRunningParams.startTime = System.currentTimeMillis();
                        percent = 0.0F;
                    }
                    int state = ChestRunningParams.getState(percent);

                    // The listener hears only the change from 1000 to 1001, with the params id.
                    // Any other change just updates the stored state.
                    if (chestRunningParams.state != state) {
                        if ((chestRunningParams.state == 1000) && (state == 1001) && (drawListener != null)) {
                            drawListener.onDrawStateChanged(chestRunningParams.id, state);
                        }
                        chestRunningParams.state = state;
                    }

                    PointF location = new PointF(0.0F, 0.0F);
                    // While percent is in [0, 1] the chest moves linearly in y only; from -200 to
                    // 600, percent 0.25 puts it at 0. After that it rests at endPoint.
                    if ((percent >= 0.0F) && (percent <= 1.0F)) {
                        location.x = chestRunningParams.startPoint.x;
                        location.y = (chestRunningParams.startPoint.y + (chestRunningParams.endPoint.y - chestRunningParams.startPoint.y) * percent);
                    } else {
                        location = chestRunningParams.endPoint;
                    }

                    // In state 1000 the first chest frame is drawn, growing around its centre from
                    // 0.87 at percent 0 to 1.87 at percent 1. This reads slot 0 of the chest
                    // cache, so a type 3000 call must have filled it.
                    if (state == 1000) {
                        Bitmap bitmap = null;
                        ArrayList arrayList = chestBitmapCache;
                        int[] frames = chestFrames;
                        int currentFrame = 0;
                        WeakReference weakReference = (WeakReference) arrayList.get(currentFrame);
                        if (weakReference != null) {
                            bitmap = (Bitmap) weakReference.get();
                            if ((bitmap == null) || (bitmap.isRecycled())) {
                                bitmap = BitmapFactory.decodeResource(getResources(), frames[currentFrame]);
                            }
                        } else {
                            bitmap = BitmapFactory.decodeResource(getResources(), frames[currentFrame]);
                        }
                        if (currentFrame >= arrayList.size()) {
                            arrayList.add(currentFrame, new WeakReference(bitmap));
                        } else {
                            arrayList.set(currentFrame, new WeakReference(bitmap));
                        }

                        this.paint.setAlpha(255);
                        canvas.translate(location.x, location.y);
                        this.matrix.reset();
                        this.matrix.postScale(1.0F * percent + 0.87F, 1.0F * percent + 0.87F, chestWidth / 2.0F, chestHeight / 2.0F);
                        canvas.drawBitmap(bitmap, this.matrix, this.paint);
                        canvas.translate(-location.x, -location.y);

                    } else if (state == 1001) {
                        Bitmap bitmap = null;
                        ArrayList cache = chestBitmapCache;
                        int[] frames = chestFrames;
                        // Reads the slot for the current frame, which needs the chest cache filled
                        // by a type 3000 startAnimation.
                        int currentFrame = chestRunningParams.frameIndex;
                        WeakReference durexcon = (WeakReference) cache.get(currentFrame);
                        if (durexcon != null) {
                            bitmap = (Bitmap) durexcon.get();
                            if ((bitmap == null) || (bitmap.isRecycled())) {
                                bitmap = BitmapFactory.decodeResource(getResources(), frames[currentFrame]);
                            }
                        } else {
                            bitmap = BitmapFactory.decodeResource(getResources(), frames[currentFrame]);
                        }

                        if (currentFrame >= cache.size()) {
                            cache.add(currentFrame, new WeakReference(bitmap));
                        } else {
                            cache.set(currentFrame, new WeakReference(bitmap));
                        }

                        canvas.translate(location.x, location.y);

                        // Pulse the alpha of the light rays between 0 and 255
                        chestRunningParams.alpha += chestRunningParams.alphaStep;
                        // With a step of ±5 the alpha climbs to 255, clamps and turns down, then
                        // bounces back at 0. Starting from 0, a full cycle takes about 102 passes.
                        if (chestRunningParams.alpha > 255) {
                            chestRunningParams.alpha = 255;
                            chestRunningParams.alphaStep = -5;
                        }
                        if (chestRunningParams.alpha < 0) {
                            chestRunningParams.alpha = 0;
                            chestRunningParams.alphaStep = 5;

                        }
                        int alpha = chestRunningParams.alpha;
                        int rayIndex = 0;
                        // Draws twelve copies of chestBgBitmap, with the canvas origin moved to
                        // the chest's centre. Each is stretched vertically by its ray's length and
                        // rotated by its angle about the bitmap's top middle. rays needs at least
                        // 12 entries and chestBgBitmap must be loaded; each ray's scaleFactor is
                        // forced to 1 and all share the pulsing alpha.
                        while (rayIndex < 12) {
                            this.matrix.reset();
                            chestRunningParams.rays[rayIndex].scaleFactor = 1.0F;
                            chestRunningParams.rays[rayIndex].alpha = alpha;
                            this.matrix.postScale(1.0F, chestRunningParams.rays[rayIndex].length * chestRunningParams.rays[rayIndex].scaleFactor, chestBgBitmap.getWidth() / 2, 0.0F);
                            this.matrix.postRotate(chestRunningParams.rays[rayIndex].angle, chestBgBitmap.getWidth() / 2, 0.0F);
                            this.paint.setAlpha(chestRunningParams.rays[rayIndex].alpha);
                            canvas.translate(chestWidth / 2.0F, chestHeight / 2.0F);
                            canvas.drawBitmap(chestBgBitmap, this.matrix, this.paint);
                            canvas.translate(-chestWidth / 2.0F, -chestHeight / 2.0F);
                            rayIndex += 1;
                        }
                        this.paint.setAlpha(255);
                        this.matrix.reset();
                        // The chest is drawn after the rays so it sits on top of them, at 1.87 to
                        // match its size at the end of the fall.
                        this.matrix.postScale(1.87f, 1.87f, chestWidth / 2.0F, chestHeight / 2.0F);

                        canvas.drawBitmap(bitmap, this.matrix, this.paint);
                        // The index stops at the last frame instead of wrapping, so the opening
                        // plays once and then holds.
                        chestRunningParams.frameIndex += 1;
                        if (chestRunningParams.frameIndex >= chestRunningParams.frameCount) {
                            chestRunningParams.frameIndex = (chestRunningParams.frameCount - 1);
                        }
                        canvas.translate(-location.x, -location.y);
                    }
                }
            }
        }
    }

    /**
     * drawChest passes the chest params id as the first argument and 1001 as the state.
     */
    public static abstract interface DrawThreadListener {
        public abstract void onDrawStateChanged(int time, int state);
    }
}
