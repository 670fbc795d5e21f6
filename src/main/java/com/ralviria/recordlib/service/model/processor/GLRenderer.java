/*
 * Runs an OpenGL ES pipeline on one worker thread, with frames coming in through a SurfaceTexture.
 * Each input frame is first copied into a pooled 2D texture and queued with its timestamp. A
 * player controller then decides, frame by frame, whether the queued texture is drawn, dropped or
 * kept. A frame that is drawn goes through the filter into an offscreen framebuffer, gets the
 * bitmap overlays on top, and is then drawn onto every registered display surface. All GL work
 * goes through Handler messages or glExecuteSync, so it runs on the thread that owns the EGL
 * context. onStart blocks until that context exists.
 */
package com.ralviria.recordlib.service.model.processor;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.ralviria.recordlib.service.glrecoder.filter.GPUImageFilter;
import com.ralviria.recordlib.service.glrecoder.gles.Drawable2d;
import com.ralviria.recordlib.service.glrecoder.gles.EglCore;
import com.ralviria.recordlib.service.glrecoder.gles.FullFrameRect;
import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;
import com.ralviria.recordlib.service.glrecoder.gles.Texture2dProgram;
import com.ralviria.recordlib.service.glrecoder.gles.WindowSurface;
import com.ralviria.recordlib.service.glrecoder.util.TextureRotationUtil;
import com.ralviria.recordlib.service.model.base.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * GL渲染主体对象，接收外部以SurfaceTexture形式输入的待渲染数据，进行渲染，并将帧数据发送给目标。
 * 注意：
 *  gl渲染函数必须有gl环境支持，因此需要消耗一个dummy surface
 */
public class GLRenderer extends BaseProcessor implements
        SurfaceTexture.OnFrameAvailableListener, Handler.Callback,
        SurfaceProcessor {
    private static final String TAG = "GLRenderer";

    /**
     * Set on the worker thread by doInitEGL and read by onStart after it wakes from mEglInitLock;
     * both accesses hold that lock.
     */
    private boolean mEglInitOK;
    private final Object mEglInitLock = new Object();


    /**
     * Message codes handled by handleMessage on the worker thread; MSG_RUN carries a Runnable and
     * MSG_REMOVE_TEXTURE carries a texture id in arg1.
     */
    private static final int MSG_INIT_EGL = 0;
    private static final int MSG_UNINIT_EGL = 1;
    private static final int MSG_NEW_FRAME = 2;
    private static final int MSG_ADD_BITMAP = 3;
    private static final int MSG_DEL_BITMAP = 4;
    private static final int MSG_SET_FILTER = 5;
    public static final int MSG_RUN = 6;
    public static final int MSG_REMOVE_TEXTURE = 7;

    /**
     * Sync codes returned by playVideoSync: render and final-per-loop draw the frame, abandon
     * recycles it, and next-goon leaves it queued for a later attempt.
     */
    public static final int FRAME_RENDER_FLAG = 0x01;
    public static final int FRAME_ABANDOM_FLAG = 0x02;
    public static final int FRAME_NEXT_GOON_FLAG = 0x03;
    public static final int FRAME_FINAL_PERLOOP_FLAG = 0x04;


    ////原始输入SurfaceTexture
    private SurfaceTexture mInputSurfaceTexture;
    ///原始输入Surface，from  mInputSurfaceTexture
    private Surface mInputSurface;


    private Handler mHandler;
    private HandlerThread mWorkerThread;
    private EglCore mEglCore;

    /**
     * Backing texture for the placeholder surface; released after the surface itself during
     * teardown.
     */
    private SurfaceTexture mDummySurfaceTexture;
    ///用于让EGL上下文成为当前上下文的占位surface
    private WindowSurface mDummySurface;

    private FullFrameRect mFullScreen;
    private FullFrameRect mFullScreenExternal;

    /**
     * mInputTexture is the OES texture fed by producers; mInputTextureCopy and its framebuffer are
     * the current target the next input frame is copied into.
     */
    private int mInputTexture;
    private int mInputTextureCopy;
    private int mInputTextureCopyFrameBuffer;

    private GPUImageFilter mFilter;
    private FilterType mFilterType = FilterType.FILTER_NONE;

    /**
     * Filled from the input SurfaceTexture on every frame, and overwritten with a rotation matrix
     * when mRotationDegrees is 90 or 270.
     */
    private float[] mInputTextureMatrix = new float[16];
    private float[] mOffscreenMatrix = new float[16];

    /**
     * Timestamp of the latest onSurfaceUpdated call; doFrame tags each copied frame with it, and
     * doDisplayOnce presents with it.
     */
    private long mFrameTimestamp = 0l;

    public FrameTimestampCallback mFrameTimeCallback;
    public Object mGoonFeedData = new Object();


    /**
     * Framebuffer and texture that every drawn frame is composed into before being shown on the
     * display surfaces.
     */
    private int mOffscreenFrameBuffer;
    private int mOffscreenTexture;

    private int mOffscreenWidth;
    private int mOffscreenHeight;

    ///旋转角度
    private int mRotationDegrees;

    /**
     * Capacity of each of the three wrapper queues; offers beyond it fail instead of blocking.
     */
    private final int MAX_QUEUE_SIZE = 50;
    ///临时保存离屏渲染纹理接口
    private LinkedBlockingQueue<TextureWrapper> mCopyTextures = null;
    ///回收池，所有执行完用完了的Wrapper中的纹理回拨到此queue中，等待后续使用
    private LinkedBlockingQueue<TextureWrapper> mRecycleTextures = null;
    ///临时存放play到的视频纹理【目前只发现reverse才需要存放】
    private PriorityBlockingQueue<TextureWrapper> mTempCacheTextures;


    ///用于拷贝输入纹理的dummy surface和纹理，尺寸与离屏纹理一致
    private SurfaceTexture mCopyDummySurfaceTexture;
    /**
     * Made current while copying the input frame, so the copy happens with a surface of offscreen
     * size bound.
     */
    private WindowSurface mCopyDummySurface;
    private int mCopyDummyTexture = -1;

    /**
     * Must be set before frames arrive, because addTextureToQueue, playControllerSync and doFrame
     * dereference it without a null check.
     */
    private Mp4InputProcessor mPlayController = null;
    public void setPlayerController(Mp4InputProcessor playController) {
        this.mPlayController = playController;
    }


    // 每个显示目标的surface及绘制信息
    private static class DisplayInfo {
        /**
         * target is the receiving processor; windowSurface and drawable are created lazily by
         * doDisplay and dropped when the target is removed.
         */
        SurfaceProcessor target;
        WindowSurface windowSurface;
        Drawable2d drawable;
    }

    private ParticleRenderListener mParticleRenderListener;

    /**
     * Keyed by target, so a processor added twice gets one entry; every access takes
     * mDisplaysLock, writes for add, remove and teardown and reads for drawing.
     */
    private HashMap<SurfaceProcessor, DisplayInfo> mDisplays = new HashMap<>();
    private ReentrantReadWriteLock mDisplaysLock = new ReentrantReadWriteLock();

    /**
     * Built on the caller thread by addBitmap and consumed on the worker thread by doAddBitmap;
     * buffer holds a copy of the pixels, so the source bitmap is no longer needed once the request
     * exists.
     */
    private static final class BitmapRequest {
        public String name;
        public ByteBuffer buffer;
        public int width;
        public int height;
        public Rect area;
        public int zOrder;
        public boolean flipHorizontal;
        public boolean flipVertical;
    }

    /**
     * One overlay per name; texname is 0 until a texture exists, and drawFrame skips entries
     * without one.
     */
    public static class BitmapRenderInfo implements Comparable<BitmapRenderInfo> {
        public String name;
        public int texname;
        public Bitmap bitmap;
        public int width;
        public int height;
        public Drawable2d drawable2d;
        public int zOrder;

        @Override
        public int compareTo(BitmapRenderInfo another) {
            // Ascending by zOrder, so after sorting the highest zOrder is drawn last and ends up
            // on top; the subtraction assumes zOrders far enough from the int limits not to
            // overflow.
            return zOrder - another.zOrder;
        }

    }

    /**
     * mBitmapItems is the draw order and mBitmapItemsNameIndex finds the same objects by name;
     * both are changed together on the worker thread only.
     */
    private ArrayList<BitmapRenderInfo> mBitmapItems = new ArrayList<>();
    private HashMap<String, BitmapRenderInfo> mBitmapItemsNameIndex = new HashMap<>();

    //对回拨的缓存纹理对象按照pts降序排列
    private Comparator<TextureWrapper> mTextureComparator = new Comparator<TextureWrapper>() {
        // Orders by timestamp descending: for timestamps 970 and 990, compare returns 1 for (970,
        // 990), so 990 leaves the priority queue first; a null on either side compares equal.
        @Override
        public int compare(TextureWrapper c1, TextureWrapper c2) {
            if (c1 == null || c2 == null) {
                return 0;
            }

            if (c1.timestamp < c2.timestamp) {
                return 1;
            } else if (c1.timestamp > c2.timestamp) {
                return -1;
            }
            return 0;
        }
    };
    ///用于保存已经回拨后的纹理对象
    final class TextureWrapper {
        /**
         * texture and frameBuffer are a pair created together and reused together; timestamp is
         * the presentation time the player uses to pace the frame.
         */
        int texture;
        int frameBuffer;
        long timestamp;
    }

    ///由于渲染集合顶点固定【即纹理屏幕等大】，所在shader转换中可不必每次都转换 修改NIO 会增加效率消耗。缓存起来
    private FloatBuffer mFullScreenVerts;

    /**
     * Texture coordinates matching mFullScreenVerts, passed with them to the filter on each draw.
     */
    private FloatBuffer mFullScreenTexs;

    private float[] mvpMatrix;

    /**
     * True only while some thread is inside waitGoonFeedData; notifyGoonFeedData skips the notify
     * otherwise.
     */
    private boolean mWaitingGoonFeedData;

    public GLRenderer(int width, int height) {
        this(width, height, 0);
    }

    /**
     * Timestamp of the previous frame queued in reverse mode; a smaller new timestamp marks the
     * start of the next reverse batch.
     */
    private long mLastTextureTime;
    long mLastFrameTime = 0l;
    long start = System.currentTimeMillis();
    /**
     * @param width  设置最终渲染窗口的宽
     * @param height 设置最终渲染窗口的高
     * @param rotation 设置渲染画面的旋转角度
     */
    public GLRenderer(int width, int height, int rotation) {
        // The base class argument is passed through unchanged; width and height fix the size of
        // every offscreen, copy and pooled texture for the renderer's lifetime.
        super(5);
        mOffscreenWidth = width;
        mOffscreenHeight = height;
        mRotationDegrees = rotation;

        // create offscreen matrix
        Matrix.setIdentityM(mOffscreenMatrix, 0);
        // Maps pixel coordinates to clip space: for width 720, x 0 becomes -1 and x 720 becomes +1
        // after the translate below.
        Matrix.scaleM(mOffscreenMatrix, 0,
                2.0f / mOffscreenWidth,
                2.0f / mOffscreenHeight, 1.0f);
        Matrix.translateM(mOffscreenMatrix, 0, -1.0f, -1.0f, 0.0f);


        // Four vertices of two floats at four bytes each, 32 bytes, covering clip space from -1 to
        // +1 as a triangle strip.
        mFullScreenVerts = ByteBuffer.allocateDirect(4 * 2 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        float[] verbut = new float[] {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f
        };
        mFullScreenVerts.put(verbut).position(0);

        // Direct, native-ordered buffer so GL can read it without copying; four bytes per float.
        mFullScreenTexs = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION_NEW.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        float[] texbut = TextureRotationUtil.TEXTURE_NO_ROTATION_NEW;
        mFullScreenTexs.put(texbut).position(0);

        // Orthographic projection whose vertical extent is scaled by height over width, e.g.
        // 720x1280 gives -1.78 to +1.78.
        mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);
        //正交投影
        Matrix.orthoM(mvpMatrix, 0,
                -1.0f, 1.0f,
                -1.0f * mOffscreenHeight / mOffscreenWidth, 1.0f * mOffscreenHeight / mOffscreenWidth,
                1.0f, -1.0f);

    }

    @Override
    protected void onStart() {
        // The worker thread's Looper owns the EGL context, so all later GL calls must reach it
        // through mHandler.
        mWorkerThread = new HandlerThread("GLRenderer.Worker");
        mWorkerThread.start();
        mHandler = new Handler(mWorkerThread.getLooper(), this);

        // The lock is taken before sending MSG_INIT_EGL, so doInitEGL cannot notify before this
        // thread is waiting.
        synchronized (mEglInitLock) {
            mEglInitOK = false;
            mHandler.sendEmptyMessage(MSG_INIT_EGL);
            try {
                mEglInitLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If the init message never set the flag, the start is reported as failed instead of
        // continuing without a context.
        if (mEglInitOK) {
            super.onStart();
        } else {
            super.onStartFailed(0, "EGL init failed.");
        }
    }

    @Override
    protected void onStop() {
        new StringBuilder("onStop()").append(Log.getStackTraceString(new Throwable()));
        // quitSafely lets the already queued MSG_UNINIT_EGL run before the looper stops; the join
        // gives it up to two seconds.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_UNINIT_EGL);
            mWorkerThread.quitSafely();
            try {
                mWorkerThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Once these are null, glExecute, glExecuteSync and the message senders all become
            // no-ops.
            mHandler = null;
            mWorkerThread = null;
        }

        super.onStop();
    }

    @Override
    public Surface getSurface() {
        return mInputSurface;
    }

    @Override
    public int getWidth() {
        return mOffscreenWidth;
    }

    @Override
    public int getHeight() {
        return mOffscreenHeight;
    }

    @Override
    public void addFrameListener(Frame.Listener listener) {
        super.addFrameListener(listener);

        // Only listeners that are also SurfaceProcessors get a display entry; others are just
        // plain frame listeners in the base class.
        if (listener != null && listener instanceof SurfaceProcessor) {
            DisplayInfo info = new DisplayInfo();
            info.target = (SurfaceProcessor) listener;
            info.windowSurface = null;
            info.drawable = null;

            mDisplaysLock.writeLock().lock();

            if (!mDisplays.containsKey(info.target)) {
                mDisplays.put(info.target, info);
            }

            mDisplaysLock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold mDisplaysLock; returns null for targets that were never added or were
     * removed.
     */
    private DisplayInfo getSurfaceDisplayInfo(SurfaceProcessor surface){
        DisplayInfo info = null;
        if (mDisplays.containsKey(surface)) {
            info = mDisplays.get(surface);

        }

        return info;
    }


    /**
     *  在GL线程上同步地将当前离屏纹理显示到指定目标
     */
    public void doDisplayOnce(final SurfaceProcessor processor){
        // The first lookup rejects unknown targets without a round trip to the GL thread; the
        // lookup is repeated there because the target may have been removed in between.
        if (processor == null) {
            return;
        }
        mDisplaysLock.readLock().lock();
        DisplayInfo known = getSurfaceDisplayInfo(processor);
        mDisplaysLock.readLock().unlock();
        if (known == null) {
            return;
        }
        this.glExecuteSync(new Runnable() {
            @Override
            public void run() {
                mDisplaysLock.readLock().lock();
                try {
                    doDisplay(getSurfaceDisplayInfo(processor),mFrameTimestamp);
                } finally {
                    mDisplaysLock.readLock().unlock();
                }
            }
        });
    }

    @Override
    public void removeFrameListener(Frame.Listener listener) {
        super.removeFrameListener(listener);

        // The window surface is released here, under the write lock, so drawFrame never draws to a
        // target that is half removed.
        if (listener != null && listener instanceof SurfaceProcessor) {
            mDisplaysLock.writeLock().lock();

            DisplayInfo info = mDisplays.get(listener);

            if (info != null && info.windowSurface != null) {
                info.windowSurface.release();
                info.windowSurface = null;
            }

            if (info != null && info.drawable != null) {
                info.drawable = null;
            }

            if (info != null && info.target != null) {
                info.target = null;
            }
            mDisplays.remove(listener);

            mDisplaysLock.writeLock().unlock();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        new StringBuilder(" surfaceTexture = ").append(surfaceTexture).append(" mInputSurfaceTexture = ").append(mInputSurfaceTexture).append("  ");
        // Only frames from our own input texture are rendered; any other callback, or one arriving
        // before start, just wakes a waiting feeder so it does not stall.
        if (surfaceTexture != null && surfaceTexture.equals(mInputSurfaceTexture)) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_NEW_FRAME);
                return;
            }
        }
        notifyGoonFeedData();
    }

    private void doInitEGL() {
        // The context needs a current surface before any GL call, so a placeholder window surface
        // on an unused SurfaceTexture is made current first.
        mEglCore = new EglCore(null, 3);
        mDummySurfaceTexture = new SurfaceTexture(0);
        mDummySurface = new WindowSurface(mEglCore, mDummySurfaceTexture);
        mDummySurface.makeCurrent();
        // create texture queues
        synchronized (this) {
            if (mCopyTextures == null) {
                mCopyTextures = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
            }
            if(mRecycleTextures == null) {
                mRecycleTextures = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
            }

            if (mTempCacheTextures == null) {
                mTempCacheTextures = new PriorityBlockingQueue<>(MAX_QUEUE_SIZE,mTextureComparator);
            }
        }

        // The copy placeholder surface gets the offscreen size so copies made with it current have
        // matching dimensions.
        mCopyDummyTexture = createTexture(mOffscreenWidth, mOffscreenHeight);
        mCopyDummySurfaceTexture = new SurfaceTexture(mCopyDummyTexture);
        mCopyDummySurface = new WindowSurface(mEglCore,mCopyDummySurfaceTexture);

        createInputSurface();
        createOffscreen();
        reBindParticleTexture();

        // mFullScreen draws ordinary 2D textures (bitmaps, the offscreen result, particles);
        // mFullScreenExternal draws the OES input texture.
        Texture2dProgram mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        mFullScreen = new FullFrameRect(mProgram);

        Texture2dProgram mProgram2 = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        mFullScreenExternal = new FullFrameRect(mProgram2);

        doSetFilter(FilterType.FILTER_NONE);
        doFrameGLSettings();
        // init EGL ok, nofity onStart()
        synchronized (mEglInitLock) {
            mEglInitOK = true;
            mEglInitLock.notify();
        }
    }

    private void doUninitEGL() {
        // Teardown order: GL objects are deleted while the placeholder surface is still current,
        // then the context is detached, then the display and copy surfaces and the context are
        // released.
        doRemoveAllBitmaps();
        destroyFilter();
        destroyOffscreen(); ///释放离屏渲染纹理等
        destroyInputSurface();
        destroyParticleTexture();

        mEglCore.makeNothingCurrent();
        mDummySurface.release();
        mDummySurface = null;
        mDummySurfaceTexture.release();
        mDummySurfaceTexture = null;

        destroyDisplayInfos();

        mCopyDummySurface.release();
        mCopyDummySurface = null;
        mCopyDummySurfaceTexture.release();
        mCopyDummySurfaceTexture = null;
        mEglCore.release();
        mEglCore = null;
        mEglInitOK = false;

        ///释放堆积的纹理集合
        destroyCacheTexture();
    }

    private void createOffscreen() {
        // The framebuffer has this texture as its color attachment, so what drawFrame draws into
        // it can later be sampled by doDisplay.
        mOffscreenTexture = createTexture(mOffscreenWidth, mOffscreenHeight);
        mOffscreenFrameBuffer = createFrameBuffer(mOffscreenTexture);
    }

    private void reBindParticleTexture() {
        if (mParticleRenderListener != null) {
            mParticleRenderListener.reBindTexture();
        }
    }

    private void destroyOffscreen() {
        // Zero is the sentinel for no object, so teardown twice is harmless.
        if (mOffscreenFrameBuffer > 0) {
            deleteFrameBuffer(mOffscreenFrameBuffer);
            mOffscreenFrameBuffer = 0;
        }
        if (mOffscreenTexture > 0) {
            deleteTexture(mOffscreenTexture);
            mOffscreenTexture = 0;
        }
    }

    private void createInputSurface() {
        // The OES texture has no size; the producer writing into mInputSurface defines the frame
        // dimensions.
        mInputTexture = createOESExternalTexture();
        mInputSurfaceTexture = new SurfaceTexture(mInputTexture);
        // Each frame queued on this SurfaceTexture calls onFrameAvailable, which posts
        // MSG_NEW_FRAME.
        mInputSurfaceTexture.setOnFrameAvailableListener(this);
        mInputSurface = new Surface(mInputSurfaceTexture);
        // Takes the first copy target from the pool or creates one, so doFrame always has
        // somewhere to copy.
        createCopyTexture();
    }

    private void destroyInputSurface() {
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mInputSurfaceTexture != null) {
            // Detaching removes the SurfaceTexture's link to mInputTexture before the texture
            // itself is deleted below.
            mInputSurfaceTexture.detachFromGLContext();
            mInputSurfaceTexture.release();
            mInputSurfaceTexture = null;
        }
        if (mInputTexture != 0) {
            deleteTexture(mInputTexture);
            mInputTexture = 0;
        }

        if (mInputTextureCopyFrameBuffer > 0) {
            deleteFrameBuffer(mInputTextureCopyFrameBuffer);
            mInputTextureCopyFrameBuffer = 0;
        }

        if (mInputTextureCopy > 0) {
            deleteTexture(mInputTextureCopy);
            mInputTextureCopy = 0;
        }
    }

    private void destroyParticleTexture() {
        if (mParticleRenderListener != null) {
           mParticleRenderListener.destroyTexture();
        }
    }

    private int createTexture(boolean extension, int width, int height) {
        // extension chooses an OES external texture over a plain 2D one; width and height size the
        // 2D storage.
        return GlUtil.createTexture(extension, width, height);
    }

    private int createOESExternalTexture() {
        return createTexture(true, 0, 0);
    }

    private int createTexture(int width, int height) {
        return createTexture(false, width, height);
    }

    private void deleteTexture(int id) {
        GlUtil.deleteTexture(id);
    }

    private void uploadTexture(int id, int width, int height, ByteBuffer buffer) {
        // Assumes tightly packed RGBA, 4 bytes per pixel, as ARGB_8888 bitmaps produce.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GlUtil.checkGlError("glBindTexture");
        // copyPixelsToBuffer leaves the position at the end; without the rewind GL would read past
        // the data.
        buffer.rewind();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA,
                width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GlUtil.checkGlError("glTexImage2D");
    }

    private int createFrameBuffer(int texId) {
        int[] buffer = new int[1];
        GLES20.glGenFramebuffers(1, buffer, 0);
        GlUtil.checkGlError("glGenFramebuffers");

        int fb = buffer[0];
        // For a positive texture id the texture becomes color attachment 0; the framebuffer is
        // then unbound so later draws go back to the default target.
        if (texId > 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
            GlUtil.checkGlError("glBindFramebuffer " + fb);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D, texId, 0);
            GlUtil.checkGlError("glFramebufferTexture2D");
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GlUtil.clearGlError("glBindFramebuffer");
        }
        return fb;
    }

    private void deleteFrameBuffer(int fb) {
        // Any error is cleared rather than checked, so deleting a stale id does not throw.
        GLES20.glDeleteFramebuffers(1, new int[]{fb}, 0);
        GlUtil.clearGlError("glDeleteFramebuffers");
    }

    private void destroyFilter() {
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        // A null type forces doSetFilter to rebuild the filter on its next call.
        mFilterType = null;
    }

    private void destroyDisplayInfos() {
        mDisplaysLock.writeLock().lock();
        Iterator it = mDisplays.values().iterator();
        // Only surfaces created so far need releasing; entries that never displayed have none.
        while (it.hasNext()) {
            DisplayInfo info = (DisplayInfo) it.next();
            if (info.windowSurface != null) {
                info.windowSurface.release();
            }
        }

        mDisplays.clear();
        mDisplaysLock.writeLock().unlock();
    }

    private void doFrameGLSettings() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Blending assumes premultiplied alpha: result equals source plus destination times one
        // minus source alpha, so a half-transparent overlay pixel keeps half of the frame under
        // it.
        GLES20.glEnable(GLES20.GL_BLEND); //启用混合模式
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);//设置混合模式，源颜色 + 目标颜色*（1 - 源alpha值）
        GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
    }

    /**
     * 加入到回拨所需的缓存集合
     * @param texture
     * @param timestamp
     * @param fb
     */
    private void addTextureToQueue(int texture, long timestamp, int fb) {
        // The wrapper takes over the current copy texture and framebuffer; doFrame then calls
        // createCopyTexture so the next frame does not overwrite it.
        TextureWrapper textureWrapper = new TextureWrapper();
        textureWrapper.texture = texture;
        textureWrapper.timestamp = timestamp;
        textureWrapper.frameBuffer = fb;

        // In reverse playback frames are held in the descending priority queue until a batch is
        // complete; otherwise they go straight into the play queue.
        if (mPlayController.mPlayerController.isReverse()) {
            new StringBuilder("addTextureToQueue isReverse textureWrapper.mTs ").append(textureWrapper.timestamp).append(" mTempCacheTextures.size ").append(mTempCacheTextures.size()).append("  ").append (mRecycleTextures.size()).append("  ").append(mCopyTextures.size()).append(" thread ").append (Thread.currentThread().getName());

            // A timestamp lower than the last one starts a new batch; the old batch is flushed
            // first, if it has more than two frames, so the new frame is the first of the next
            // batch.
            if (textureWrapper.timestamp < mLastTextureTime) {
                //在reverse模式下，需要清空缓存队列数据。
                if (mTempCacheTextures.size() > 2) {
                    reactiveCacheTempTextures();
                }
            }
            mTempCacheTextures.offer(textureWrapper);
            mLastTextureTime = textureWrapper.timestamp;
        } else {
            // offer never blocks. With MAX_QUEUE_SIZE wrappers already queued it returns false and
            // this frame is dropped; its texture goes back to the pool.
            if (!mCopyTextures.offer(textureWrapper)) {
                recycleTextureWrapper(textureWrapper);
            }
        }
    }

    public void reactiveCacheTempTextures() {
        glExecuteSync(new Runnable() {
            @Override
            public void run() {
                new StringBuilder(" reactiveCacheTempTextures mTempCacheTextures.size = ").append(mTempCacheTextures.size());
                new StringBuilder(" reactiveCacheTempTextures mCopyTextures.size = ").append(mCopyTextures.size());
                // Frames leave newest first and get final time minus timestamp: with final time
                // 1000 and cached 990, 980, 970 they are queued as 10, 20, 30, ascending in play
                // order.
                while (mTempCacheTextures != null && !mTempCacheTextures.isEmpty()) {
                    TextureWrapper  wrapper = mTempCacheTextures.poll();

                    new StringBuilder("reactiveCacheTempTextures mPlayController.mPlayerController.mVideoFinalFrameTime==   ").append(mPlayController.mPlayerController.mVideoFinalFrameTime);
                    wrapper.timestamp = mPlayController.mPlayerController.mVideoFinalFrameTime - wrapper.timestamp;
                    new StringBuilder("reactiveCacheTempTextures textureWrapper.mTs==   ").append(wrapper.timestamp);
                    if (!mCopyTextures.offer(wrapper)) {
                        Log.w(TAG, "play queue full, reverse frame dropped");
                        recycleTextureWrapper(wrapper);
                    }
                }

            }
        });
    }

    /**
     * 用来回收一个可用的纹理对象
     * @param wrapper
     */
    private void recycleTextureWrapper(TextureWrapper wrapper) {
        // A full pool deletes the wrapper's texture and framebuffer instead.
        if (wrapper != null && !mRecycleTextures.offer(wrapper)) {
            // A null wrapper is ignored; a wrapper accepted into the pool keeps its GL objects for
            // createCopyTexture.
            destoryTextureWrapper(wrapper);
        }
    }

    private void drainToPool(Queue<TextureWrapper> queue) {
        TextureWrapper wrapper;
        // Moves every wrapper out of the queue; those the pool cannot take lose their GL objects.
        while ((wrapper = queue.poll()) != null) {
            recycleTextureWrapper(wrapper);
        }
    }

    private void createCopyTexture() {
        int textureId = -1;
        int fb = -1;

        TextureWrapper textureWrapper = null;
        // A pooled pair is reused when there is one, so in steady state no new textures are
        // created per frame.
        if (mRecycleTextures.isEmpty()) {
            textureId = createTexture(mOffscreenWidth, mOffscreenHeight);
            fb = createFrameBuffer(textureId);
        } else {
            textureWrapper = mRecycleTextures.poll();
            textureId = textureWrapper.texture;
            fb = textureWrapper.frameBuffer;
        }

        // The chosen pair becomes the target of the next input copy, until addTextureToQueue hands
        // it to a wrapper.
        mInputTextureCopy = textureId;
        mInputTextureCopyFrameBuffer = fb;

        new StringBuilder("generateTextrue createCopyTexture mInputTextureCopy = ").append(mInputTextureCopy).append("  mInputTextureCopyFrameBuffer = ").append(mInputTextureCopyFrameBuffer);
    }
    //wrapper为空时直接丢弃
    private int playControllerSync(TextureWrapper wrapper,boolean block) {
        // Defaults to abandon, so a null wrapper, or a renderer no longer working, leads to the
        // frame being recycled.
        int sync_code = FRAME_ABANDOM_FLAG;
        if (wrapper == null) {
            return sync_code;
        }
        // The audio side is notified before every video sync, including when the frame is not then
        // handed to the player.
        mPlayController.mPlayerController.playAudioNotify();

        Frame frame = new Frame();
        frame.streamType(Frame.StreamType.VIDEO);
        frame.timeStamp(wrapper.timestamp);
        new StringBuilder(" playControllerSync Wait mTs = ").append(wrapper.timestamp).append(" waitTime =  isWorking = ").append(isWorking());
        if (isWorking()) {
            long waitTime = System.currentTimeMillis();
            // Asks the player what to do with this frame; with block set it may wait until the
            // frame is due.
            sync_code = mPlayController.playVideoSync(frame, block);
            // In repeat mode the frame's timestamp, read back after playVideoSync, replaces the
            // wrapper's.
            if (mPlayController.mPlayerController.isRepeat()) {
                wrapper.timestamp = frame.timeStamp();
            }
            // Rendered frames report a time derived from getDurations times 1000; final-per-loop
            // frames report their own timestamp divided by 1000.
            if (sync_code == FRAME_RENDER_FLAG) {
                ///制定通知时间戳
                mPlayController.notifyRenderFrameTime(frame, 1000l * mPlayController.getDurations());
            } else if(sync_code == FRAME_FINAL_PERLOOP_FLAG){
                ///制定通知时间戳
                mPlayController.notifyRenderFrameTime(frame, frame.timeStamp() / 1000);
            }

            new StringBuilder("playControllerSync mAudioPlayingEnd = ").append(mPlayController.mPlayerController.mAudioPlayingEnd);
            waitTime = System.currentTimeMillis() - waitTime;
            new StringBuilder(" playControllerSync waitTime = ").append(waitTime).append(" isWorking = ").append(isWorking());
        }
        return sync_code;
    }

    ///完成当前纹理缓存队列的渲染
    public void consumeLastSomeTextures() {
        // Runs on the GL thread and returns after the play queue is empty; each frame waits on the
        // player in turn.
        new StringBuilder(" consumeLastSomeTextures  Begin mCopyTextures.size() = ").append(mCopyTextures.size());
        glExecuteSync(new Runnable() {
            @Override
            public void run() {
                new StringBuilder(" consumeLastSomeTextures  mCopyTextures.size() = ").append(mCopyTextures.size());
                TextureWrapper textureWrapper = pollCopyTextureFromQueue();
                while(textureWrapper != null) {
                    new StringBuilder(" consumeLastSomeTextures textureWrapper.mTs  = ").append(textureWrapper.timestamp);

                    // poll has already taken the frame out of the queue; tryToRenderFrame then
                    // draws or recycles it.
                    int sync_flag = playControllerSync(textureWrapper,true);
                    tryToRenderFrame(sync_flag,textureWrapper);
                    textureWrapper = pollCopyTextureFromQueue();
                }
            }
        });
    }

    ///激活临时缓存 并 消费缓存队列
    public void consumeLastSomeTexturesAndReactiveCache() {
        // Flushes the reverse cache into the play queue first, then plays until it is empty, all
        // before returning.
        glExecuteSync(new Runnable() {
            @Override
            public void run() {
                reactiveCacheTempTextures();
                while(!isTextureCacheEmpty()) {
                    new StringBuilder("consumeLastSomeTexturesAndReactiveCache   mCopyTextures.size() = ").append(mCopyTextures.size());
                    // Blocking sync, so each frame is drawn only when the player lets it through.
                    TextureWrapper textureWrapper = pollCopyTextureFromQueue();
                    int sync_flag = playControllerSync(textureWrapper,true);

                    new StringBuilder("consumeLastSomeTexturesAndReactiveCache  textureWrapper.mTs  = ").append(textureWrapper.timestamp);

                    tryToRenderFrame(sync_flag,textureWrapper);
                }
            }
        });
    }

    /**
     * Non-blocking variant: the head is only peeked, and is removed by tryToRenderFrame once it is
     * rendered or abandoned.
     */
    public void renderOneCacheTexture() {
        glExecuteSync(new Runnable() {
            @Override
            public void run() {
                new StringBuilder("renderOneCacheTexture  mCopyTextures.size() = ").append(mCopyTextures.size());
                while(!isTextureCacheEmpty()) {
                    TextureWrapper textureWrapper = peekCopyTextureFromQueue();
                    int sync_flag = playControllerSync(textureWrapper,false);

                    new StringBuilder("renderOneCacheTexture textureWrapper.mTs  = ").append(textureWrapper.timestamp);

                    tryToRenderFrame(sync_flag,textureWrapper);
                }
            }
        });
    }

    private TextureWrapper pollCopyTextureFromQueue() {
        TextureWrapper textureWrapper = null;
        new StringBuilder("pollCopyTextureFromQueue mCopyTextures size ").append(mCopyTextures.size());
        // Non-blocking; returns null when the queue is empty.
        textureWrapper = mCopyTextures.poll();
        return textureWrapper;
    }

    /**
     * 查看但不获取缓存队列的头部元素
     * @return
     */
    private TextureWrapper peekCopyTextureFromQueue() {
        TextureWrapper textureWrapper = null;
        new StringBuilder("pollCopyTextureFromQueue mCopyTextures size ").append(mCopyTextures.size());
        // Leaves the head in place; returns null when empty.
        textureWrapper = mCopyTextures.peek();
        return textureWrapper;
    }

    private void destoryTextureWrapper(TextureWrapper wrapper ) {

        // Both ids are set to 0 after deletion, so another call skips the framebuffer only if it
        // was negative; texture 0 is passed to deleteTexture again.
        if (wrapper.frameBuffer >= 0) {
            deleteFrameBuffer(wrapper.frameBuffer);
            wrapper.frameBuffer = 0;
        }

        if (wrapper.texture >= 0) {
            deleteTexture(wrapper.texture);
            wrapper.texture = 0;
        }
    }
    ///回收缓存
    public void recycleTextures() {
        glExecuteSync(new Runnable() {
            @Override
            public void run() {
                // Pending frames are dropped first so none posted before the reset gets drawn. The
                // feeder is woken because no queued frame will wake it now. Wrappers keep their GL
                // objects and go to the pool for reuse; any beyond its capacity are deleted.
                mHandler.removeMessages(MSG_NEW_FRAME);
                notifyGoonFeedData();
                drainToPool(mTempCacheTextures);
                drainToPool(mCopyTextures);

            }
        });
    }

    /**
     * 根据what操作值 移除队列中的消息
     * @param what
     */
    public void removeMessages(int what) {
        // Affects only messages still waiting in the queue; throws if called before onStart or
        // after onStop, when mHandler is null.
        mHandler.removeMessages(what);
    }

    private void destroyCacheTexture() {
        // Runs inline when called from doUninitEGL on the worker thread; each wrapper's texture
        // and framebuffer are deleted instead of pooled.
        glExecuteSync(new Runnable() {
            @Override
            public void run() {
                while (mCopyTextures != null && !mCopyTextures.isEmpty()) {
                    TextureWrapper wrapper = mCopyTextures.poll();
                    destoryTextureWrapper(wrapper);
                }

                while(mRecycleTextures != null && !mRecycleTextures.isEmpty() ) {
                    TextureWrapper wrapper = mRecycleTextures.poll();
                    destoryTextureWrapper(wrapper);
                }


                while(mTempCacheTextures != null && !mTempCacheTextures.isEmpty() ) {
                    TextureWrapper wrapper = mTempCacheTextures.poll();
                    destoryTextureWrapper(wrapper);
                }
            }
        });
    }

    public boolean isTextureCacheEmpty() {
        // A renderer that never initialised counts as empty.
        if (mCopyTextures != null) {
            return mCopyTextures.isEmpty();
        }

        return true;
    }

    long lastStartTime = 0l;
    private void doFrame() {
        // With no input surface there is nothing to copy, but the feeder is still woken.
        if (mInputSurfaceTexture == null) {
            notifyGoonFeedData();
            return;
        }

        start = System.currentTimeMillis();

        final SurfaceTexture st = mInputSurfaceTexture;
        final int srcTex = mInputTexture;
        final float[] stm = mInputTextureMatrix;
        // Latches the newest producer buffer into mInputTexture; this must happen on the thread
        // whose context owns the texture.
        st.updateTexImage();
        st.getTransformMatrix(stm);

        // For 90 or 270 degrees the producer's matrix is replaced by a rotation about the texture
        // centre with a vertical flip; when element 0 is near zero the supplied matrix is kept.
        if (mRotationDegrees % 180 != 0) {
            if (Math.abs(mInputTextureMatrix[0]) > 0.001f) {
                Matrix.setIdentityM(mInputTextureMatrix, 0);
                Matrix.translateM(mInputTextureMatrix, 0, 0.5f, 0.5f,0);
                Matrix.rotateM(mInputTextureMatrix, 0, -mRotationDegrees, 0, 0, 1);
                Matrix.scaleM(mInputTextureMatrix, 0, 1, -1, 1);
                Matrix.translateM(mInputTextureMatrix, 0, -0.5f, -0.5f, 0);
            }
        }

        new StringBuilder("4444 CheckTexture generateCopyTextures  End  waste == ").append(System.currentTimeMillis() - start);

        new StringBuilder(" doFrame mFrameTimestamp = ").append(mFrameTimestamp).append(" chazhi ").append(mFrameTimestamp - mLastFrameTime);
        // Kept only for the delta logged above; it plays no part in rendering.
        mLastFrameTime = mFrameTimestamp;

        ///修改为这个FBO上
        mCopyDummySurface.makeCurrent();
        GLES20.glViewport(0, 0, mOffscreenWidth, mOffscreenHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mInputTextureCopyFrameBuffer);
        // Green is the clear color here; any area the draw does not cover stays green.
        GLES20.glClearColor(0.0f, 1.0f, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);


        new StringBuilder(" 33333 CheckTexture generateCopyTextures  End  waste == ").append(System.currentTimeMillis() - start);
        // Draws the OES input with its transform matrix into the copy texture.
        mFullScreenExternal.drawFrame(srcTex, stm,null, null,null,null,null, -1);

        // Particles are drawn over the copied frame, so they are baked into the queued texture.
        if (mParticleRenderListener != null) {
            mParticleRenderListener.renderParticle(mFullScreen);
        }


        mCopyDummySurface.swapBuffers();

        new StringBuilder("generateTextrue mCopyTextures.size() == ").append(mCopyTextures.size()).append(" mRecycleTextures.size() = ").append(mRecycleTextures.size());
        // The frame is queued with mFrameTimestamp, the last value passed to onSurfaceUpdated, not
        // the SurfaceTexture's own timestamp.
        addTextureToQueue(mInputTextureCopy,mFrameTimestamp,mInputTextureCopyFrameBuffer);

        new StringBuilder("22222 CheckTexture generateCopyTextures  End  waste == ").append(System.currentTimeMillis() - start);
        if (mCopyTextures.size() > 0) {
            // The oldest queued frame is offered to the player, not the one just copied.
            TextureWrapper textureWrapper = peekCopyTextureFromQueue();
            //缓存超过7个时阻塞
            int wait = (mCopyTextures.size() > 7 || mPlayController.mPlayerController.refuseGenerateCacheList()) ? 1: 0;
            int sync_flag = playControllerSync(textureWrapper, wait == 1 ? true : false);
            tryToRenderFrame(sync_flag, textureWrapper);
            new StringBuilder("111111 CheckTexture generateCopyTextures  End  waste == ").append(System.currentTimeMillis() - start).append(" renderFlag = ").append( sync_flag);
        }

        // A new copy target is needed because the old one now belongs to a queued wrapper.
        createCopyTexture();

        // The feeder is woken only after the frame is fully handled, which bounds how far it can
        // run ahead.
        notifyGoonFeedData();
        new StringBuilder("CheckTexture generateCopyTextures  End  waste == ").append(System.currentTimeMillis() - start);
    }

    /**
     * 根据渲染线管通知的同步标志量，确认指定纹理对象是否需要渲染或重用
     * @param frameRenderFlag
     */
    private void tryToRenderFrame(int frameRenderFlag, TextureWrapper wrapper) {
        //这里同步处理逻辑
        if (frameRenderFlag == FRAME_RENDER_FLAG || frameRenderFlag == FRAME_FINAL_PERLOOP_FLAG) {
            //renderFrame
            mCopyTextures.remove(wrapper);
            // Removed from the queue before drawing, so a peeked frame is not offered twice; after
            // drawing its GL pair returns to the pool.
            drawFrame(wrapper);
            recycleTextureWrapper(wrapper);
        } else if (frameRenderFlag == FRAME_ABANDOM_FLAG) {
            //放入回收池
            recycleTextureWrapper(wrapper);
            // For next-goon neither branch runs, so the frame stays wherever it currently is.
            mCopyTextures.remove(wrapper);
        }

        new StringBuilder("tryToRenderFrame mCopyTextures.size() == ").append(mCopyTextures.size()).append(" mRecycleTextures.size() = ").append(mRecycleTextures.size());
    }


    public long getFTP() {
        // Integer division by one million: 2,500,000,000 gives 2500.
        return mFrameTimestamp / 1000000;
    }

    private void drawFrame(TextureWrapper wrapperTexture) {
        // Out-of-order timestamps are only detected here; the frame is drawn anyway.
        if (wrapperTexture.timestamp < lastStartTime) {
            new StringBuilder(" checkFramePts  新帧时间 < 上一个帧的时间 mTs = ").append(wrapperTexture.timestamp).append("  lastStartTime = ").append(lastStartTime);
        }
        lastStartTime = wrapperTexture.timestamp;
        // Composition uses the placeholder surface and binds the offscreen framebuffer, so nothing
        // is presented yet.
        mDummySurface.makeCurrent();
        GLES20.glViewport(0, 0, mOffscreenWidth, mOffscreenHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenFrameBuffer);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

        // draw offscreen
        mFilter.setTargetFrameBuffer(mOffscreenFrameBuffer);
        new StringBuilder("CheckTexture doFrame mTexture = ").append(wrapperTexture.texture).append(" mFrameBuffer ").append(wrapperTexture.frameBuffer).append(" pts = ").append(wrapperTexture.timestamp);
        mFilter.onDraw(wrapperTexture.texture, mFullScreenVerts,mFullScreenTexs);

        //将贴图绘制到离屏纹理中
        Iterator<BitmapRenderInfo> infoIterator = mBitmapItems.iterator();
        // Overlays are drawn in list order, which doAddBitmap keeps sorted by zOrder; entries
        // without a texture are skipped.
        while (infoIterator.hasNext()) {
            BitmapRenderInfo info = infoIterator.next();
            if(info.texname > 0){
                mFullScreen.drawFrame(info.texname,null,info.drawable2d,null,null,null,null, -1);
            }
        }

        // Unbinding before the display pass means each doDisplay starts from the window surface's
        // default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mDisplaysLock.readLock().lock();
        // Every registered display is drawn under the read lock; a target removed at the same time
        // waits for the pass to finish.
        Iterator it = mDisplays.values().iterator();
        while (it.hasNext()) {
            DisplayInfo info = (DisplayInfo) it.next();
            //这里才将 纹理显示出来
            doDisplay(info, wrapperTexture.timestamp);
        }
        mDisplaysLock.readLock().unlock();
        // Frame listeners are notified after every display has been swapped.
        notifyFrameListeners(Frame.SURFACE);
    }

    private void doDisplay(DisplayInfo info, long timestamp) {
        if (info == null) {
            return;
        }

        if (info.target == null) {
            return;
        }

        SurfaceProcessor target = info.target;
        Surface surface = target.getSurface();
        int width = target.getWidth();
        int height = target.getHeight();

        // A target with no surface yet, or a zero size, is skipped this frame and tried again on
        // the next.
        if (surface == null || width <= 0 || height <= 0) {
            return;
        }

        // A window surface is created on first use; the drawable is reset with it so it matches
        // the new surface.
        if (info.windowSurface == null) {
            try {
                info.windowSurface = new WindowSurface(mEglCore, surface, false);
            } catch (Exception e) {
                e.printStackTrace();
                info.windowSurface = null;
            }
            info.drawable = null;
        }

        // On failure the target is told, and creation is retried on the next frame because
        // windowSurface stays null.
        if (info.windowSurface == null) {
            if (info.target != null) {
                info.target.onSurfaceFailed();
            }
            return;
        }

        // The drawable maps the whole offscreen texture onto the target, center-cropped to its
        // aspect ratio; it is computed once per window surface.
        if (info.drawable == null) {
            info.drawable = createDrawable2d(width, height,
                    mOffscreenWidth, mOffscreenHeight, false, false,
                    width, height, 0, 0, true, true, false);
        }

        info.windowSurface.makeCurrent();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
        mFullScreen.drawFrame(mOffscreenTexture , null,info.drawable,null,null,null,null, -1);
        // The presentation time is set before the swap, so consumers of the surface get the
        // frame's timestamp; the target is notified before the swap too.
        info.windowSurface.setPresentationTime(timestamp);
        if (info.target != null) {
            info.target.onSurfaceUpdated(timestamp);
        }
        info.windowSurface.swapBuffers();
    }

    private static RectF getTexRect(int texWidth, int texHeight, int canvasWidth, int canvasHeight) {
        // Starts as the full texture with top 1 and bottom 0, i.e. y points up.
        RectF texRect = new RectF(0, 1, 1, 0);

        // scale texuture to fit canvas, keep aspect ratio
        int fixedCanvasWidth = Math.round(((float) texWidth / (float) texHeight) * (float) canvasHeight);
        if (fixedCanvasWidth > canvasWidth) {
            texRect.left = (1.0f - (float) canvasWidth / (float) fixedCanvasWidth) / 2.0f;
            texRect.right = 1.0f - texRect.left;
        }
        else if (fixedCanvasWidth < canvasWidth) {
            texRect.bottom = (1.0f - (float) fixedCanvasWidth / (float) canvasWidth) / 2.0f;
            texRect.top = 1.0f - texRect.bottom;
        }

        return texRect;
    }

    public static void mapSurfacePoint(int texWidth, int texHeight, int surfaceWidth, int surfaceHeight, PointF pt) {
        if (pt != null) {
            RectF texRect = getTexRect(texWidth, texHeight, surfaceWidth, surfaceHeight);
            // RectF.height is bottom minus top, which is negative here because top is above
            // bottom; that sign turns the downward surface y into upward texture y.
            float texRectWidth = texRect.width();
            float texRectHeight = texRect.height();

            // For texture 1280x720 on a 720x720 surface, the point (360, 360) gives offsets 0.5
            // and 0.5, mapping to texture pixel (640, 360), the centre.
            float offsetTexX = texRectWidth / surfaceWidth * pt.x + texRect.left;
            float offsetTexY = texRectHeight / surfaceHeight * pt.y + texRect.top;

            // Converts back to pixels with y measured from the top, like the surface point.
            pt.set(texWidth * offsetTexX, texHeight - offsetTexY * texHeight);
        }
    }

    public void mapSurfacePoint(int surfaceWidth, int surfaceHeight, PointF pt) {
        // Uses the offscreen size as the texture size, so the result is in offscreen pixel
        // coordinates.
        mapSurfacePoint(mOffscreenWidth, mOffscreenHeight, surfaceWidth, surfaceHeight, pt);
    }

    public void mapSurfaceRect(int surfaceWidth, int surfaceHeight, RectF rect) {
        if (rect != null) {
            // Both corners are mapped independently; rectangles keep their top-left to
            // bottom-right orientation because the mapping preserves direction on both axes.
            PointF offsetPt1 = new PointF(rect.left, rect.top);
            PointF offsetPt2 = new PointF(rect.right, rect.bottom);

            mapSurfacePoint(surfaceWidth, surfaceHeight, offsetPt1);
            mapSurfacePoint(surfaceWidth, surfaceHeight, offsetPt2);

            rect.set(offsetPt1.x, offsetPt1.y, offsetPt2.x, offsetPt2.y);
        }
    }


    private Drawable2d createDrawable2d(
            int canvasWidth, int canvasHeight,
            int sourceWidth, int sourceHeight,
            boolean sourceFlipHorizontal, boolean sourceFlipVertical,
            int width, int height, int x, int y,
            boolean useTopForY, boolean useLeftForX,
            boolean aspectCorrect) {

        // The source is center-cropped to the aspect ratio of the destination rectangle, not that
        // of the canvas.
        RectF texRect = getTexRect(sourceWidth, sourceHeight, width, height);

        // With useTopForY false, y is measured from the bottom: canvas 1280 high, y 200, height
        // 400 gives a top of 680.
        if (!useTopForY) {
            y = canvasHeight - y - height;
        }

        if (!useLeftForX) {
            x = canvasWidth - x - width;
        }

        // 转换到以画布为基准的归一化坐标，y轴向上
        RectF drawRect = new RectF(x, y, x + width, y + height);
        float canvasW = canvasWidth;
        float canvasH = canvasHeight;
        float scaleX = 2.0f / canvasW;
        float scaleY = 2.0f / canvasH;
        // Pixels to clip space: on a 720x1280 canvas, a rect at x 100 to 400, y 200 to 600 maps to
        // left -0.722, right 0.111, top 0.6875 and bottom 0.0625.
        drawRect.left = drawRect.left * scaleX - 1.0f;
        drawRect.right = drawRect.right * scaleX - 1.0f;
        drawRect.top = (canvasH - drawRect.top) * scaleY - 1.0f;
        drawRect.bottom = (canvasH - drawRect.bottom) * scaleY - 1.0f;

        // Optionally scales y by canvas height over width, to fit a projection like mvpMatrix.
        if (aspectCorrect) {
            float ratio = canvasH * 1.0f / canvasW;

            drawRect.top *= ratio;
            drawRect.bottom *= ratio;
        }

        return Drawable2d.createByRect(drawRect, texRect, sourceFlipHorizontal, sourceFlipVertical,null);
    }

    private void doAddBitmap(BitmapRequest request) {
        // A name already present updates that overlay in place; a new name adds one.
        BitmapRenderInfo bitmapInfo = mBitmapItemsNameIndex.get(request.name);

        if (bitmapInfo == null) {
            bitmapInfo = new BitmapRenderInfo();
            bitmapInfo.name = request.name;
            bitmapInfo.texname = 0;
            bitmapInfo.width = request.width;
            bitmapInfo.height = request.height;
            bitmapInfo.zOrder = request.zOrder;

            mBitmapItemsNameIndex.put(bitmapInfo.name, bitmapInfo);
            mBitmapItems.add(bitmapInfo);

        } else {
            // A size change needs new texture storage, so the old texture is deleted and recreated
            // below; the same size keeps it and just uploads new pixels.
            if (bitmapInfo.width != request.width || bitmapInfo.height != request.height) {
                if (bitmapInfo.texname > 0) {
                    deleteTexture(bitmapInfo.texname);
                }
                bitmapInfo.texname = 0;

                bitmapInfo.width = request.width;
                bitmapInfo.height = request.height;
            }

            bitmapInfo.zOrder = request.zOrder;
        }

        if (bitmapInfo.texname == 0) {
            bitmapInfo.texname = createTexture(bitmapInfo.width, bitmapInfo.height);
        }

        // Pixels are uploaded on every call, even when only the position or zOrder changed.
        uploadTexture(bitmapInfo.texname, bitmapInfo.width, bitmapInfo.height, request.buffer);

        new StringBuilder("doAddBitmap   left:").append(request.area.left).append("   right:").append(request.area.right).append("   top:").append(request.area.top).append("   bottom:").append(request.area.bottom)
                .append("   centerX:").append(request.area.centerX()).append("   centerY:").append(request.area.centerY());
        // The drawable places the bitmap at request.area in offscreen pixels with y from the top,
        // center-cropping the bitmap to the area's aspect ratio.
        bitmapInfo.drawable2d = createDrawable2d(mOffscreenWidth, mOffscreenHeight,
                bitmapInfo.width, bitmapInfo.height,
                request.flipHorizontal, request.flipVertical,
                request.area.width(), request.area.height(),
                request.area.left, request.area.top,
                true, true, false);

        // Re-sorted after each change so drawFrame can draw in list order.
        Collections.sort(mBitmapItems);
    }

    private void doRemoveBitmap(String name) {
        BitmapRenderInfo bitmapInfo = mBitmapItemsNameIndex.get(name);

        if (bitmapInfo != null) {
            mBitmapItemsNameIndex.remove(name);
            // Removed from both indexes before its texture is deleted; an unknown name does
            // nothing.
            mBitmapItems.remove(bitmapInfo);

            if (bitmapInfo.texname > 0) {
                deleteTexture(bitmapInfo.texname);
            }
        }
    }

    void doRemoveTexture(int texId) {
        // The deletion is posted to the GL thread; before start or after stop the call does
        // nothing.
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.arg1 = texId;
            msg.what = MSG_REMOVE_TEXTURE;
            mHandler.sendMessage(msg);
            return;
        }
    }

    private void doRemoveAllBitmaps() {
        Iterator<BitmapRenderInfo> it = mBitmapItems.iterator();

        while (it.hasNext()) {
            BitmapRenderInfo info = it.next();
            // Both collections are cleared afterwards, so no entry can point at a deleted texture.
            if (info != null && info.texname > 0) {
                deleteTexture(info.texname);
            }
        }

        mBitmapItems.clear();
        mBitmapItemsNameIndex.clear();
    }

    // recreate filter
    private void doSetFilter(FilterType filter) {
        // Only a different non-null type tears the filter down; a null argument keeps the current
        // one.
        if (filter != null && !filter.equals(mFilterType)) {
            destroyFilter();
            mFilterType = filter;
        }

        if (mFilterType == null) {
            mFilterType = FilterType.FILTER_NONE;
        }

        // A filter is built, initialised and sized to the offscreen size whenever none exists,
        // including right after destroyFilter.
        if (mFilter == null) {
            mFilter = new GPUImageFilter();
            mFilter.init();
            mFilter.onOutputSizeChanged(mOffscreenWidth, mOffscreenHeight);
        }
    }

    private void doCustomRun(Runnable r) {
        r.run();
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Every case runs on the worker thread with the EGL context current; unknown codes are
        // ignored and still count as handled.
        switch (msg.what) {
            case MSG_INIT_EGL:
                doInitEGL();
                break;

            case MSG_UNINIT_EGL:
                doUninitEGL();
                break;

            case MSG_NEW_FRAME:
                doFrame();
                break;

            case MSG_ADD_BITMAP:
                doAddBitmap((BitmapRequest) msg.obj);
                break;

            case MSG_DEL_BITMAP:
                doRemoveBitmap((String) msg.obj);
                break;

            case MSG_SET_FILTER:
                doSetFilter((FilterType) msg.obj);
                break;

            case MSG_RUN:
                doCustomRun((Runnable) msg.obj);
                break;
            case MSG_REMOVE_TEXTURE:
                deleteTexture(msg.arg1);
                break;
        }

        return true;
    }

    public void addBitmap(final String name, final Bitmap bitmap, final Rect area,
                          final int zOrder, final boolean flipH, final boolean flipV) {
        // Only named ARGB_8888 bitmaps with an area are accepted; anything else is silently
        // ignored.
        if (!TextUtils.isEmpty(name) && bitmap != null
                && bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
            if (area != null) {
                // The pixels are copied on the calling thread, so the bitmap can change after this
                // call without affecting the queued request.
                ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buffer);

                if (mHandler != null) {
                    BitmapRequest request = new BitmapRequest();
                    request.name = name;
                    request.width = bitmap.getWidth();
                    request.height = bitmap.getHeight();
                    request.buffer = buffer;
                    request.area = area;
                    request.zOrder = zOrder;
                    request.flipHorizontal = flipH;
                    // The flag is stored inverted: flipV false produces a vertically flipped draw
                    // and true does not.
                    request.flipVertical = !flipV;

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_BITMAP, request));
                }
            }
        }
    }

    public void removeBitmap(String name) {
        if (mHandler != null) {
            // Applied later on the worker thread; before start or after stop the request is
            // dropped.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DEL_BITMAP, name));
        }
    }

    public void setFilter(FilterType filterType) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_FILTER, filterType));
        }
    }

    public WindowSurface getDisplayWindowSurface(SurfaceProcessor target) {
        WindowSurface result = null;

        if (target != null) {
            mDisplaysLock.readLock().lock();
            // Null until doDisplay has first drawn to this target, and again after it is removed.
            DisplayInfo info = mDisplays.get(target);
            if (info != null) {
                result = info.windowSurface;
            }
            mDisplaysLock.readLock().unlock();
        }

        return result;
    }

    public boolean glExecute(Runnable r) {
        boolean result = false;

        if (mHandler != null && r != null) {
            // On the worker thread the runnable runs inline and the result stays false; otherwise
            // true means the message was queued.
            if (mWorkerThread.getLooper().equals(Looper.myLooper())) {
                r.run();
            } else {
                result = mHandler.sendMessage(mHandler.obtainMessage(MSG_RUN, r));
            }
        }

        return result;
    }

    public void glExecuteSync(final Runnable r) {
        glExecuteSync(new Callable<Object>() {
            @Override
            public Object call() {
                r.run();
                return null;
            }
        });
    }

    public <T> T glExecuteSync(Callable<T> callable) {
        T result = null;

        // Before start or after stop the callable is not run and null is returned.
        if (mWorkerThread == null) {
            return result;
        }

        try {
            // Runs inline on the worker thread; waiting on a FutureTask there would deadlock,
            // because the looper could not reach it.
            if (mWorkerThread.getLooper().equals(Looper.myLooper())) {
                result = callable.call();
            }
            else {
                FutureTask<T> futureTask = new FutureTask<>(callable);

                boolean sent = glExecute(futureTask);

                // Waits only while the processor is working and the task was queued; otherwise it
                // returns null at once, and the queued task may still run later.
                if (isWorking() && sent) {
                    result = futureTask.get();
                }
            }
        }
        catch (Exception e) {
            // Any exception, including one thrown by the callable, is printed and null is
            // returned.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onSurfaceUpdated(long timestamp) {
        // Called as a SurfaceProcessor callback; the value is used for the next frame doFrame
        // queues.
        this.mFrameTimestamp = timestamp;
    }

    @Override
    public void onSurfaceFailed() {

    }

    /*** 通知下一次 帧更新 **/
    public void notifyGoonFeedData() {

        // Without a waiter the call does nothing, so a wakeup sent early is not stored for a later
        // waitGoonFeedData.
        synchronized (mGoonFeedData) {
            if (!mWaitingGoonFeedData) {
                return;
            }
            try {
                mGoonFeedData.notifyAll();
            } catch (Exception ignored) {}
        }
    }

    /*** 阻塞调用线程，等待继续送数据的通知 ***/
    public void waitGoonFeedData() {
        // The flag is raised while holding the monitor and before waiting, so a notify from
        // doFrame or onFrameAvailable cannot slip in between.
        synchronized (mGoonFeedData) {
            try {
                mWaitingGoonFeedData = true;
                mGoonFeedData.wait();
                mWaitingGoonFeedData = false;
            } catch (Exception ignored) {

            }
        }
    }

    public interface FrameTimestampCallback {
        void onFrameDispatch(long timeReal, long timeStamp);
    }

    public void setFrameTimestampCallback(FrameTimestampCallback callback) {
        this.mFrameTimeCallback = callback;
    }

    public interface ParticleRenderListener {
        /**
         * setRenderData receives the offscreen size and this renderer when the listener is set;
         * reBindTexture and destroyTexture are called at EGL init and teardown, and renderParticle
         * during each frame copy.
         */
        void setRenderData(int width, int height, GLRenderer glRenderer);

        void renderParticle(FullFrameRect fullFrameRect);

        void reBindTexture();

        void destroyTexture();

        void release();
    }

    public void setParticleRenderListener(ParticleRenderListener listener) {
        this.mParticleRenderListener = listener;
        // Called at once with the offscreen size, so the listener can prepare before the first
        // frame; a null listener is not accepted here.
        mParticleRenderListener.setRenderData(mOffscreenWidth,mOffscreenHeight,this);
    }

    /**
     * Returns whatever was last set, or null.
     */
    public ParticleRenderListener getParticleRenderListener() {
        return mParticleRenderListener;
    }

    /**
     * Only one filter type exists, so doSetFilter always builds the plain GPUImageFilter.
     */
    public enum FilterType {
        FILTER_NONE,
    }
}
