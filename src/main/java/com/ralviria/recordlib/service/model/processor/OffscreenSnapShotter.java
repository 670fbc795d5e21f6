/*
 * Captures frames from an off-screen GL surface as Bitmaps on demand. For each rendered frame the
 * base class calls onFrameUpdated, which asks the delegate whether to capture, reads the display
 * surface into a Bitmap and hands it back with the frame timestamp.
 */
package com.ralviria.recordlib.service.model.processor;

import android.graphics.Bitmap;

import com.ralviria.recordlib.service.glrecoder.gles.WindowSurface;

public class OffscreenSnapShotter extends OffscreenSurface {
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
	}

	/**
	 * Fallback used when no delegate is passed; it refuses every snapshot, so a null delegate
	 * means nothing is ever captured.
	 */
	private static final SnapshotDelegate sDefaultDelegate = new SnapshotDelegate() {
		@Override
		public final boolean shouldTakeSnapshot(long timeStamp) {
			return false;
		}

		@Override
		public final void snapShotTaken(Bitmap frame, long timeStamp) {
			// implement nothing
		}
	};

	private SnapshotDelegate mDelegate;

	public OffscreenSnapShotter(GLRenderer renderer, int width, int height,
								SnapshotDelegate delegate) {
		super(renderer, width, height);
		mDelegate = (delegate == null) ? sDefaultDelegate : delegate;
	}

	@Override
	protected void onFrameUpdated(WindowSurface displaySurface, long timeStamp) {
		if (displaySurface != null) {
			if (!mDelegate.shouldTakeSnapshot(timeStamp)) {
				return;
			}
			// The display surface is made current before its pixels are read back.
			displaySurface.makeCurrent();
			Bitmap bmp = displaySurface.getFrameBitmap();
			if (bmp != null) {
				mDelegate.snapShotTaken(bmp,timeStamp);
			}
		}
	}
}
