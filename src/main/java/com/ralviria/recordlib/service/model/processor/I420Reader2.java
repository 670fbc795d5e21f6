/*
 * Extends I420Reader to thin out incoming images by wall-clock arrival time and to convert to
 * semi-planar output when asked. An image arriving sooner than 75% of a frame period after the
 * last accepted one is acquired and closed without being copied.
 */
package com.ralviria.recordlib.service.model.processor;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import com.ralviria.recordlib.service.model.base.TimeStamp;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class I420Reader2 extends I420Reader {
  private long mLastAcceptedInputTimeStamp;
  private long mMinInputInterval;
  private boolean mNeedYUV420SemiPlanar;

  public I420Reader2(int width, int height, int frameRate, boolean needYUV420SemiPlanar) {
    super(width, height);

    // E.g. frameRate 30 gives (1000000000/30)*75/100 = 33333333*75/100 = 24999999. frameRate must
    // be nonzero or this throws ArithmeticException.
    mMinInputInterval = (1000000000L / frameRate) * 75L / 100L;
    mNeedYUV420SemiPlanar = needYUV420SemiPlanar;
  }

  private boolean shouldDropFrame(long ts) {
    if (ts - mLastAcceptedInputTimeStamp < mMinInputInterval) {
      // DROP current frame
      try {
        // The dropped image is still acquired and closed so it does not stay queued in the reader;
        // the method returns true whether or not an image was there.
        Image image = mReader != null ? mReader.acquireLatestImage() : null;
        if (image != null) {
          image.close();
          return true;
        }
      } catch (RuntimeException e) {
        // ignore
      }
      return true;
    }
    return false;
  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    if (mReaderOK.get()) {
      long ts = TimeStamp.timeStamp();

      if (shouldDropFrame(ts)) {
        return;
      }
      // Only accepted frames move the reference time, so drops never push the next acceptance
      // later.
      mLastAcceptedInputTimeStamp = ts;

      processOutput(reader);
    }
  }

  @Override
  public void rgba2I420() {
    rgba2I420(mNeedYUV420SemiPlanar);
  }
}
