/*
 * Gives a renderer a Surface backed by a SurfaceTexture and a GL texture instead of a view, and
 * turns each frame notification into a hook for subclasses. Creation, release and per-frame work
 * all run through the renderer's synchronous GL executor, reached through a weak reference, so
 * none of them run once the renderer is collected. onSurfaceUpdated stores the timestamp; then the
 * GL thread asks the renderer for the display surface and calls onFrameUpdated, or calls
 * onSurfaceFailed when the renderer or the surface is missing.
 */
package com.ralviria.recordlib.service.model.processor;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;
import com.ralviria.recordlib.service.glrecoder.gles.WindowSurface;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * OffScreenSurface renders frames into a SurfaceTexture instead of displaying them on a view.
 * It's basically a 'virtual display'. 
 * 
 * Subclasses receive each rendered frame through {@link #onFrameUpdated(WindowSurface, long)}.
 */
public class OffscreenSurface extends SurfaceWrapper {
	/**
	 * Off-screen display surface,
	 * can only be release on GL Thread.
	 */
	private SurfaceTexture mSurfaceTexture;

	private int mTexture;

	private WeakReference<GLRenderer> mWeakRenderer;

	private Runnable mCreatorRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the GL thread and reads the inherited mWidth and mHeight, which is why the
			// constructor assigns them before calling glRunSync.
			mTexture = GlUtil.createTexture(true, mWidth, mHeight);
			mSurfaceTexture = new SurfaceTexture(mTexture);
			mSurfaceTexture.setDefaultBufferSize(
					mWidth, mHeight);
			mSurface = new Surface(mSurfaceTexture);
			mUpdatedTimestamp.set(-1);
		}
	};

	private Runnable mReleaseRunnable = new Runnable() {
		@Override
		public void run() {
			// Released in reverse order of creation: the Surface wraps the SurfaceTexture, which
			// wraps the texture id, and 0 means there is no texture.
			if (mSurface != null) {
				mSurface.release();
				mSurface = null;
			}
			if (mSurfaceTexture != null) {
				mSurfaceTexture.release();
				mSurfaceTexture = null;
			}
			if (mTexture > 0) {
				GlUtil.deleteTexture(mTexture);
				mTexture = 0;
			}
		}
	};

	/**
	 * Written by the caller of onSurfaceUpdated and read on the GL thread, hence atomic; -1 means
	 * no frame has arrived yet.
	 */
	private AtomicLong mUpdatedTimestamp = new AtomicLong(-1);

	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			GLRenderer renderer = mWeakRenderer.get();
			WindowSurface displaySurface = null;
			if (renderer != null) {
				displaySurface = renderer.getDisplayWindowSurface(OffscreenSurface.this);
			} else {
				onSurfaceFailed();
			}
			if (displaySurface != null) {
				onFrameUpdated(displaySurface, mUpdatedTimestamp.get());
			} else {
				onSurfaceFailed();
			}
		}
	};

	protected void onFrameUpdated(WindowSurface displaySurface,long timeStamp) {

	}

	private void glRunSync(Runnable runnable) {
		GLRenderer renderer = mWeakRenderer.get();
		if (renderer != null) {
			renderer.glExecuteSync(runnable);
		}
	}

	public OffscreenSurface(GLRenderer renderer, int width, int height) {
		mWeakRenderer = new WeakReference<GLRenderer>(renderer);
		mWidth = width;
		mHeight = height;
		glRunSync(mCreatorRunnable);
	}

	@Override
	public void surfaceDestroyed(Surface surface) {
	}

	@Override
	public void surfaceReady(Surface surface, int width,
							 int height) {
	}

	@Override
	public void stop() {
		glRunSync(mReleaseRunnable);
		mSurface = null;
		mSurfaceTexture = null;
		mTexture = 0;
		mWidth = 0;
		mHeight = 0;
		super.stop();
	}

	@Override
	public void onSurfaceUpdated(long timestamp) {
		mUpdatedTimestamp.set(timestamp);
		glRunSync(mUpdateRunnable);
	}

}
