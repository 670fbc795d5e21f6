/*
 * Does the same on-demand capture as OffscreenSnapShotter, with two differences. The captured
 * Bitmap is passed to the delegate even when it is null, and surface failures reported by the base
 * class are forwarded to the delegate's snapShotFailed.
 */
package com.ralviria.recordlib.service.model.processor;

import android.graphics.Bitmap;

import com.ralviria.recordlib.service.glrecoder.gles.WindowSurface;

public class OffscreenSurfaceSnapShot extends OffscreenSurface {
	/**
	 * public interface
	 */
	public interface SnapshotDelegate {
		/**
		 * Whether should snapshot,get
		 * 
		 * @param timeStamp
		 * @return
		 */
		boolean shouldTakeSnapshot(long timeStamp);

		/**
		 * Snapshot image get.
		 * 
		 * @param frame
		 *            Image updated.
		 * @param timeStamp
		 */
		void snapShotTaken(Bitmap frame, long timeStamp);

		void snapShotFailed();
	}

	private static final SnapshotDelegate sDefaultDelegate = new SnapshotDelegate() {
		@Override
		public final boolean shouldTakeSnapshot(long timeStamp) {
			return false;
		}

		@Override
		public final void snapShotTaken(Bitmap frame, long timeStamp) {

		}

		@Override
		public void snapShotFailed() {

		}
	};

	private SnapshotDelegate mDelegate;

	public OffscreenSurfaceSnapShot(GLRenderer renderer, int width, int height,
									SnapshotDelegate delegate) {
		super(renderer, width, height);
		// A null delegate is replaced by a no-op one that never asks for snapshots and ignores
		// failures.
		mDelegate = (delegate == null) ? sDefaultDelegate : delegate;
	}

	@Override
	protected void onFrameUpdated(WindowSurface displaySurface, long timeStamp) {
		if (displaySurface != null) {
			if (!mDelegate.shouldTakeSnapshot(timeStamp)) {
				return;
			}

			displaySurface.makeCurrent();
			Bitmap bmp = displaySurface.getFrameBitmap();
			// Delegates must accept a null frame here, since the result of getFrameBitmap is not
			// checked.
			mDelegate.snapShotTaken(bmp,timeStamp);
		}
	}

	@Override
	public void onSurfaceFailed() {
		super.onSurfaceFailed();
		mDelegate.snapShotFailed();
	}
}
