/*
 * Renders camera frames with OpenGL on one private HandlerThread. start creates that thread and
 * its EGL context, and every later GL step is posted to it. Before start, and after release, post
 * drops work silently. Each new camera image triggers onFrameAvailable, which posts drawFrame.
 * drawFrame latches the image, mirrors it for the front camera, and draws it to the display
 * surface and then to the encoder surface, letting the body listener draw over each. release posts
 * the teardown and quits the looper safely, so the teardown still runs. rgba2I420 is a standalone
 * static converter that touches none of this state.
 */
package com.ralviria.recordlib.service.glrecoder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.ralviria.recordlib.service.glrecoder.gles.EglCore;
import com.ralviria.recordlib.service.glrecoder.gles.FullFrameRect;
import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;
import com.ralviria.recordlib.service.glrecoder.gles.Texture2dProgram;
import com.ralviria.recordlib.service.glrecoder.gles.WindowSurface;
import com.ralviria.recordlib.service.model.processor.SurfaceProcessor;

import java.nio.ByteBuffer;

/**
 * The camera's GL path: the camera draws into an external texture; each frame is drawn on the
 * preview surface and, while recording, on the encoder's input surface, with the body-dance
 * layer on top of both.
 */
public class CameraEncoder2 implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Draws the body-dance layer over the camera picture.
     */
    public interface BodyRenderListener {
        void setOutputSize(int outputWidth, int outputHeight, int previewWidth, int previewHeight);

        void drawLocalFrame(FullFrameRect texScreen);

        void drawOutputFrame(FullFrameRect texScreen);

        /** Draws the body particles over the output frame, after drawOutputFrame. */
        void drawBodyParticle();

        void release();
    }

    public interface OnCameraTextureListener {
        void onCameraTextureReady(SurfaceTexture surfaceTexture);
    }

    private final int mOutputWidth;
    private final int mOutputHeight;
    private HandlerThread mThread;
    private Handler mHandler;
    private EglCore mEglCore;
    /**
     * A window surface on its own SurfaceTexture, made current before each frame so GL calls have
     * a context even when there is no display or encoder surface.
     */
    private WindowSurface mDummySurface;
    private SurfaceTexture mDummyTexture;
    private int mCameraTexture;
    private SurfaceTexture mCameraSurfaceTexture;
    private FullFrameRect mExternalDrawer;
    private FullFrameRect mTexDrawer;
    /**
     * Reused every frame for the camera's transform; the front camera gets a fresh mirrored copy,
     * so this array always holds the unmirrored matrix.
     */
    private final float[] mTexMatrix = new float[16];
    private final float[] mMirrorMatrix = new float[16];

    private WindowSurface mDisplaySurface;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private WindowSurface mEncoderSurface;
    private SurfaceProcessor mEncoder;
    /**
     * Volatile because these are set from the caller's thread and read on the GL thread in
     * drawFrame.
     */
    private volatile BodyRenderListener mBodyRenderListener;
    private volatile boolean mFront;
    /**
     * Preview size is remembered so that a body listener set later can still be told it.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    public CameraEncoder2(int outputWidth, int outputHeight) {
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
    }

    /**
     * Starts the GL thread and makes the camera texture; the listener gets it on the GL thread.
     */
    public void start(final OnCameraTextureListener listener) {
        mThread = new HandlerThread("CameraEncoder2");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Everything below runs on the GL thread, so the context and every object made
                // with it belong to that thread.
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                mDummyTexture = new SurfaceTexture(0);
                mDummySurface = new WindowSurface(mEglCore, mDummyTexture);
                mDummySurface.makeCurrent();
                // The external texture the camera writes into; mExternalDrawer samples it, while
                // mTexDrawer is handed to the body listener for plain 2D textures.
                mCameraTexture = GlUtil.createTexture(true, 0, 0);
                mCameraSurfaceTexture = new SurfaceTexture(mCameraTexture);
                // Frame callbacks can come from another thread, which is why onFrameAvailable only
                // posts work.
                mCameraSurfaceTexture.setOnFrameAvailableListener(CameraEncoder2.this);
                mExternalDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTexDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                // Runs on the GL thread, after the context and both drawers exist, so the listener
                // can connect the camera to this SurfaceTexture at once.
                if (listener != null) {
                    listener.onCameraTextureReady(mCameraSurfaceTexture);
                }
            }
        });
    }

    public void setFront(boolean front) {
        mFront = front;
    }

    /**
     * Runs on the caller's thread, and the listener is called right here rather than on the GL
     * thread.
     */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        BodyRenderListener listener = mBodyRenderListener;
        if (listener != null) {
            listener.setOutputSize(mOutputWidth, mOutputHeight, width, height);
        }
    }

    public void setBodyRenderListener(BodyRenderListener listener) {
        mBodyRenderListener = listener;
        // A width of 0 means setPreviewSize has not run yet; the listener is then told the sizes
        // when it does run.
        if (listener != null && mPreviewWidth > 0) {
            listener.setOutputSize(mOutputWidth, mOutputHeight, mPreviewWidth, mPreviewHeight);
        }
    }

    public void setDisplaySurface(final Surface surface, final int width, final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                // The old display surface is always released first, so passing null or an invalid
                // surface just detaches the preview.
                releaseDisplay();
                if (surface != null && surface.isValid()) {
                    mDisplaySurface = new WindowSurface(mEglCore, surface, false);
                    mDisplayWidth = width;
                    mDisplayHeight = height;
                }
            }
        });
    }

    /**
     * Frames go to the encoder's input surface from now on; null stops that.
     */
    public void setEncoder(final SurfaceProcessor encoder) {
        post(new Runnable() {
            @Override
            public void run() {
                // Releasing the previous encoder surface first keeps a switch or a null encoder
                // from leaking it.
                if (mEncoderSurface != null) {
                    mEncoderSurface.release();
                    mEncoderSurface = null;
                }
                mEncoder = encoder;
                // An encoder with no input surface is stored, but drawFrame needs both to be set,
                // so nothing is encoded for it.
                if (encoder != null && encoder.getSurface() != null) {
                    mEncoderSurface = new WindowSurface(mEglCore, encoder.getSurface(), false);
                }
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        post(new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        });
    }

    private void drawFrame() {
        // Set to null by release, so a frame posted before teardown but run after it returns here.
        if (mCameraSurfaceTexture == null) {
            return;
        }
        // updateTexImage needs a current context on this thread, so the dummy surface is made
        // current first.
        mDummySurface.makeCurrent();
        mCameraSurfaceTexture.updateTexImage();
        mCameraSurfaceTexture.getTransformMatrix(mTexMatrix);
        float[] texMatrix = mTexMatrix;
        if (mFront) {
            // Translating by 1 and then scaling x by -1 maps texture s to 1 - s; for example, s =
            // 0.25 becomes 0.75, a horizontal mirror.
            Matrix.setIdentityM(mMirrorMatrix, 0);
            Matrix.translateM(mMirrorMatrix, 0, 1f, 0f, 0f);
            Matrix.scaleM(mMirrorMatrix, 0, -1f, 1f, 1f);
            float[] m = new float[16];
            // Because the mirror is the right factor, it flips the coordinates before the camera
            // transform is applied.
            Matrix.multiplyMM(m, 0, mTexMatrix, 0, mMirrorMatrix, 0);
            texMatrix = m;
        }
        // The camera's own timestamp is given unchanged to the encoder surface and the encoder, so
        // encoded frames keep the camera's timing.
        long timestamp = mCameraSurfaceTexture.getTimestamp();
        // Read once, so both targets in this frame use the same listener even if it is replaced
        // meanwhile.
        BodyRenderListener body = mBodyRenderListener;
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
            // Each target has its own size, so the viewport is set again after every makeCurrent.
            GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
            mExternalDrawer.drawFrame(mCameraTexture, texMatrix, null, null, null, null, null, -1);
            if (body != null) {
                body.drawLocalFrame(mTexDrawer);
            }
            mDisplaySurface.swapBuffers();
        }
        if (mEncoderSurface != null && mEncoder != null) {
            mEncoderSurface.makeCurrent();
            GLES20.glViewport(0, 0, mEncoder.getWidth(), mEncoder.getHeight());
            // The encoder output gets the output layer and particles, while the preview got only
            // the local layer.
            mExternalDrawer.drawFrame(mCameraTexture, texMatrix, null, null, null, null, null, -1);
            if (body != null) {
                body.drawOutputFrame(mTexDrawer);
                body.drawBodyParticle();
            }
            // Set before swapBuffers, which queues the frame, so the queued frame carries this
            // time.
            mEncoderSurface.setPresentationTime(timestamp);
            mEncoder.onSurfaceUpdated(timestamp);
            mEncoderSurface.swapBuffers();
        }
    }

    private void releaseDisplay() {
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
    }

    private void post(Runnable r) {
        // With no handler, the runnable is dropped silently instead of failing.
        if (mHandler != null) {
            mHandler.post(r);
        }
    }

    public void release() {
        if (mHandler == null) {
            return;
        }
        // Teardown frees the surfaces, the listener, the camera texture and the drawers first, and
        // releases the EGL core last, because the other objects were made with it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseDisplay();
                if (mEncoderSurface != null) {
                    mEncoderSurface.release();
                    mEncoderSurface = null;
                }
                BodyRenderListener body = mBodyRenderListener;
                if (body != null) {
                    body.release();
                }
                if (mCameraSurfaceTexture != null) {
                    mCameraSurfaceTexture.release();
                    mCameraSurfaceTexture = null;
                }
                mExternalDrawer.release(true);
                mTexDrawer.release(true);
                GlUtil.deleteTexture(mCameraTexture);
                mEglCore.makeNothingCurrent();
                mDummySurface.release();
                mDummyTexture.release();
                mEglCore.release();
            }
        });
        // quitSafely still runs the teardown posted above. Clearing mHandler makes later calls
        // no-ops, and release returns before the teardown has finished.
        mThread.quitSafely();
        mHandler = null;
    }

    /**
     * RGBA pixels (rowStride bytes a row) to I420, or to NV12 when semiPlanar, BT.601.
     */
    public static void rgba2I420(ByteBuffer rgba, int rowStride, int width, int height,
                                 byte[] out, boolean semiPlanar) {
        // Y takes width*height bytes. U follows at frameSize, and for I420 V starts a
        // quarter-frame later, so out needs at least frameSize*3/2 bytes. Even sizes keep each
        // chroma plane within frameSize/4.
        int frameSize = width * height;
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        for (int j = 0; j < height; j++) {
            int row = j * rowStride;
            for (int i = 0; i < width; i++) {
                // Four bytes per pixel; rowStride allows padded rows. Absolute get leaves the
                // buffer's position alone, and the fourth (alpha) byte is skipped.
                int p = row + i * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                // Integer BT.601 studio range, where adding 128 rounds before the shift. For white
                // (255,255,255), y = ((220*255+128)>>8)+16 = 219+16 = 235, and u = v = 128.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                out[j * width + i] = (byte) Math.max(0, Math.min(255, y));
                // Chroma is taken from the top-left pixel of each 2x2 block, without averaging.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    byte bu = (byte) Math.max(0, Math.min(255, u));
                    byte bv = (byte) Math.max(0, Math.min(255, v));
                    // NV12 interleaves U then V in one plane from frameSize; I420 writes them into
                    // two separate planes.
                    if (semiPlanar) {
                        out[uIndex++] = bu;
                        out[uIndex++] = bv;
                    } else {
                        out[uIndex++] = bu;
                        out[vIndex++] = bv;
                    }
                }
            }
        }
    }
}
