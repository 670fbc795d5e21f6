/*
 * Off-screen surface that captures at most one frame per time window. Each frame the delegate is
 * asked first, and the frame is captured only once its timestamp passes a moving cut time, which
 * then advances by a fixed step. It takes the delegate type declared by OffscreenSnapShotter.
 */
package com.ralviria.recordlib.service.model.processor;

import android.graphics.Bitmap;

import com.ralviria.recordlib.service.glrecoder.gles.WindowSurface;

public class OffscreenSnapShotterPlayMode extends OffscreenSurface {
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
		 * Snapshot image got.
		 * 
		 * @param frame
		 *            Image updated.
		 * @param timeStamp
		 */
		void snapShotTaken(Bitmap frame, long timeStamp);
	}

	private static final OffscreenSnapShotter.SnapshotDelegate sDefaultDelegate = new OffscreenSnapShotter.SnapshotDelegate() {
		@Override
		public final boolean shouldTakeSnapshot(long timeStamp) {
			return false;
		}

		@Override
		public final void snapShotTaken(Bitmap frame, long timeStamp) {
			// place holder
		}
	};

	private OffscreenSnapShotter.SnapshotDelegate mDelegate;

	private long mCutTime;

	public OffscreenSnapShotterPlayMode(GLRenderer renderer, int width, int height, long cutTime,
										OffscreenSnapShotter.SnapshotDelegate delegate) {
		super(renderer, width, height);
		mDelegate = (delegate == null) ? sDefaultDelegate : delegate;
		// cutTime is multiplied by 1,000,000 to reach the frame timestamp unit, so 5 becomes
		// 5,000,000.
		this.mCutTime = cutTime * 1000 * 1000;
	}

	@Override
	protected void onFrameUpdated(WindowSurface displaySurface, long timeStamp) {
		String test = String.format("onFrameUpdated: timeStamp %d",timeStamp);
		if (displaySurface != null) {
			if (!mDelegate.shouldTakeSnapshot(timeStamp)) {
				return;
			}
			if(timeStamp > mCutTime){
				test = String.format("onFrameUpdated:cutTime %d timeStamp %d",mCutTime,timeStamp);
				// The threshold moves on from its old value, not from the frame time. With cut
				// 5,000,000 and step 120,000,000, a frame at 300,000,000 captures and sets the cut
				// to 125,000,000, so the following frames keep capturing until the cut catches up.
				mCutTime = mCutTime + 60l * 2 * 1000 * 1000;

				displaySurface.makeCurrent();
				Bitmap bmp = displaySurface.getFrameBitmap();
				if (bmp != null) {
					mDelegate.snapShotTaken(bmp,timeStamp);
				}
			}
		}
	}
}
