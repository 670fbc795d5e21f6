/*
 * Captures RGBA frames rendered into an ImageReader surface and turns them into I420 frames for
 * downstream listeners. onStart creates the reader and a HandlerThread, and the reader's callbacks
 * run processOutput on that thread. processOutput copies the newest image's single plane into
 * mRGBABuffer under a write lock taken with tryLock. A separate feeding thread polls every 5 ms,
 * copies that buffer with its row stride and timestamp into mRGBACopy under the read lock,
 * converts the copy into the reused mI420Frame and notifies listeners. onStop clears both run
 * flags and waits for both threads before it closes the reader.
 */
package com.ralviria.recordlib.service.model.processor;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.cm.common.runtime.ApplicationDelegate;
import com.ralviria.recordlib.service.glrecoder.CameraEncoder2;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.frame.I420Frame;
import com.ralviria.recordlib.service.util.KewlLiveLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Reads RGBA images from an ImageReader surface and converts them to I420 frames.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class I420Reader extends BaseProcessor implements ImageReader.OnImageAvailableListener, SurfaceProcessor {
  private static final String TAG = "I420Reader";

  /**
   * The feeding loop runs while this is false; onStart resets it before starting the thread and
   * onStop sets it to end the loop.
   */
  private AtomicBoolean mFeedStop = new AtomicBoolean(false);
  private Thread mImageFeedThread; // converts and feeds I420 whenever new RGBA data arrives
  private HandlerThread mImageSaveThread;
  private Handler mHandler;

  // RGBA
  protected ImageReader mReader;
  /**
   * Gates image callbacks; onStop clears it before closing the reader so a late callback returns
   * without touching the reader.
   */
  protected AtomicBoolean mReaderOK = new AtomicBoolean(false);
  /**
   * Guards mRGBABuffer, mRGBARowStride and mRGBATimestamp between the callback thread (writer) and
   * the feeding thread (reader).
   */
  private ReentrantReadWriteLock mRGBALock = new ReentrantReadWriteLock();
  private ByteBuffer mRGBABuffer = null;
  private int mRGBARowStride = 0;
  private long mRGBATimestamp = 0;
  /**
   * Set by the callback after each buffer refresh and cleared by the feeder once it has copied
   * that buffer.
   */
  private AtomicBoolean mRGBAUpdated = new AtomicBoolean(false);
  /**
   * Written and read only by the feeding thread, so the conversion runs without holding the lock.
   */
  private ByteBuffer mRGBACopy = null;
  private int mRGBACopyRowStride = 0;
  private long mRGBACopyTimestamp = 0;
  private int mWidth;
  private int mHeight;

  // I420
  private I420Frame mI420Frame = new I420Frame();

  private long imageCount = 0;
  private long imageSkipCount = 0;
  private long imageCallbackCount = 0;

  private long imageReaderNonNullCount = 0;
  private long imageExceptionCount = 0;
  private long imageNullCount = 0;

  /**
   * Each trace is dispatched at most once per start; onStart resets both flags.
   */
  private boolean imageReaderNoDataBugReported = false;
  private boolean imageReaderTooManyNullsBugReported = false;

  public I420Reader(int width, int height) {
    super(5);

    mWidth = width;
    mHeight = height;
  }

  @Override
  protected void onStart() {
    KewlLiveLogger.log("I420Reader.onStart");

    // 1. ImageReader with RGBA
    mReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
    KewlLiveLogger.log("I420Reader.onStart: mReader=" + mReader);

    mImageSaveThread = new HandlerThread("I420Reader.imageSaver");
    mImageSaveThread.start();
    mHandler = new Handler(mImageSaveThread.getLooper());

    // 2. reset counters
    imageCount = 0;
    imageSkipCount = 0;
    imageCallbackCount = 0;

    imageReaderNonNullCount = 0;
    imageExceptionCount = 0;
    imageNullCount = 0;

    imageReaderNoDataBugReported = false;
    imageReaderTooManyNullsBugReported = false;

    // 3. start callback
    mReaderOK.set(true);
    // The listener is registered only after mReaderOK is true, otherwise the first callbacks would
    // be ignored.
    mReader.setOnImageAvailableListener(this, mHandler);

    // 4. start I420 feeding thread
    mFeedStop.set(false);
    mImageFeedThread = new Thread(mImageFeedRunnable);
    mImageFeedThread.start();

    super.onStart();
  }

  private Runnable mImageFeedRunnable = new Runnable() {
    @Override
    public void run() {
      KewlLiveLogger.log("I420Reader feeding thread start.");
      long count = 0;
      long feedCount = 0;
      while (!mFeedStop.get()) {
        // At the 5 ms sleep per pass, this logs roughly every five seconds or more.
        if (count % 1000 == 0) KewlLiveLogger.log("I420Reader feeding loop=" + count + ", count=" + feedCount);
        count++;

        // save RGBA locally first, and more importantly, get a stable rowStride
        if (mRGBAUpdated.get() && mRGBATimestamp > mRGBACopyTimestamp) {
          feedCount++;

          mRGBALock.readLock().lock();
          int capacity = mRGBABuffer.limit();
          // The copy buffer is reallocated only when it is too small; otherwise it is reused.
          if (mRGBACopy == null || mRGBACopy.capacity() < capacity) {
            mRGBACopy = ByteBuffer.allocateDirect(capacity);
          }
          mRGBACopy.clear();
          mRGBABuffer.rewind();
          // put advances both positions, so the copy is rewound to make it readable from the start
          // by the converter.
          mRGBACopy.put(mRGBABuffer).rewind();
          mRGBAUpdated.set(false);
          mRGBACopyTimestamp = mRGBATimestamp;
          mRGBACopyRowStride = mRGBARowStride;
          mRGBALock.readLock().unlock();

          // One full-size Y plane plus quarter-size U and V planes, e.g. 1280x720 gives 921600 +
          // 2*230400 = 1382400 bytes.
          int dataSize = mWidth * mHeight * 3 / 2;
          mI420Frame.realloc(dataSize);
          mI420Frame.dataSize(dataSize);
          mI420Frame.timeStamp(mRGBACopyTimestamp);
          mI420Frame.width(mWidth);
          mI420Frame.height(mHeight);
          mI420Frame.rotationDegrees(0);
          // The same mI420Frame instance is refilled and passed to listeners on every pass.
          rgba2I420();
          notifyFrameListeners(mI420Frame);
        }

        try {
          // Interruption is ignored; the loop ends only through mFeedStop.
          Thread.sleep(5);
        } catch (InterruptedException e) {
        }
      }
      KewlLiveLogger.log("I420Reader feeding thread stopped.");
    }
  };

  @Override
  protected void onStop() {
    KewlLiveLogger.log("I420Reader.onStop");

    // Both flags are set first so the feeder loop ends and any callback still queued returns at
    // once.
    mFeedStop.set(true);
    mReaderOK.set(false);

    if (mImageSaveThread != null) {
      mImageSaveThread.quitSafely();
      try {
        // Waits for a running image callback to finish before the reader is closed.
        mImageSaveThread.join();
      } catch (InterruptedException e) {
      }
      mImageSaveThread = null;
    }

    if (mImageFeedThread != null) {
      try {
        // Waits at most one second for the feeding thread to leave its loop.
        mImageFeedThread.join(1000);
      } catch (InterruptedException e) {
      }
      mImageFeedThread = null;
    }

    // The reader is closed only after the callback thread has been joined, so acquireLatestImage
    // cannot run on a closed reader.
    if (mReader != null) {
      mReader.close();
      mReader = null;
    }

    super.onStop();
  }

  @Override
  public Surface getSurface() {
    // Returns null before onStart and after onStop.
    return mReader != null ? mReader.getSurface() : null;
  }

  @Override
  public int getWidth() {
    return mWidth;
  }

  @Override
  public int getHeight() {
    return mHeight;
  }

  /**
   * Runs on the image-saver thread. The statistics block runs before the counter is incremented,
   * so it first runs on the very first callback and then on every hundredth.
   */
  protected void processOutput(ImageReader reader) {
    if (imageCallbackCount % 100 == 0) {
      KewlLiveLogger.log("I420Reader imageCallback from " + reader + ", count=" + imageCallbackCount
        + ", imageCount=" + imageCount + ", skip=" + imageSkipCount
        + ", reader_not_null=" + imageReaderNonNullCount + ", image_null=" + imageNullCount + ", image_except=" + imageExceptionCount
        + ", mReader=" + mReader);

      // condition 1: imageCallbackCount is at least 200 while no image has been received
      // condition 2: imageCallbackCount is at least 1000 while more than 30% of the images are null
      if (imageCount == 0 && imageCallbackCount >= 200 && !imageReaderNoDataBugReported) {
        imageReaderNoDataBugReported = true;
        ApplicationDelegate.dispatchTrace(100, 0, "ImageReader");
      }
      if (imageCallbackCount >= 1000 && !imageReaderTooManyNullsBugReported) {
        // E.g. at 1000 callbacks up to 300 nulls are accepted; 301 nulls trigger the trace with
        // percent = 100*301/1000 = 30 by integer division. The test runs only when the count is a
        // multiple of 100.
        long acceptableNulls = (long) (0.3 * imageCallbackCount); // 30%
        if (imageNullCount > acceptableNulls) {
          imageReaderTooManyNullsBugReported = true;
          int percent = (int) (100 * imageNullCount / imageCallbackCount);
          ApplicationDelegate.dispatchTrace(101, percent, percent + "," + imageNullCount + "," + imageCallbackCount);
        }
      }
    }

    imageCallbackCount++;

    Image image = null;
    if (mReader != null && mReaderOK.get()) {
      // Counts callbacks in which the reader existed and was enabled, as opposed to all callbacks.
      imageReaderNonNullCount++;

      try {
        image = mReader.acquireLatestImage();
        if (image == null) {
          imageNullCount++;
        }
      } catch (RuntimeException e) {
        // Only every hundredth exception is logged, but every one is counted.
        if (imageExceptionCount % 100 == 0) {
          KewlLiveLogger.log("I420Reader acquireLatestImage exception: " + e.toString());
        }
        imageExceptionCount++;
      }

      if (image != null) {
        try {
          long currTimestamp = image.getTimestamp();
          // Images not newer than the stored one are still closed and counted, but their pixels
          // are not copied.
          if (currTimestamp > mRGBATimestamp) {
            Image.Plane[] planes = image.getPlanes();
            // An RGBA_8888 image has a single plane; any other layout is skipped.
            if (planes != null && planes.length == 1) {
              ByteBuffer rgbaBuffer = planes[0].getBuffer();
              int capacity = rgbaBuffer.limit();

              // tryLock keeps this thread from waiting while the feeder copies; the new image is
              // dropped and counted as a skip instead.
              if (mRGBALock.writeLock().tryLock()) {
                if (mRGBABuffer == null || mRGBABuffer.capacity() < capacity) {
                  mRGBABuffer = ByteBuffer.allocateDirect(capacity);
                }
                mRGBABuffer.clear();
                rgbaBuffer.rewind();
                mRGBABuffer.put(rgbaBuffer).rewind();
                mRGBATimestamp = currTimestamp;
                // The row stride can be larger than width*4, so it is stored with the pixels for
                // the converter to step through rows.
                mRGBARowStride = planes[0].getRowStride();
                mRGBAUpdated.set(true);
                mRGBALock.writeLock().unlock();
              } else {
                imageSkipCount++;
              }
            }
          }

          // Closing returns the image to the reader, which holds at most three.
          image.close();
        } catch (IllegalStateException e) {
        }
        imageCount++;
      }
    }
  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    if (mReaderOK.get()) {
      processOutput(reader);
    }
  }

  public void rgba2I420() {
    rgba2I420(false);
  }

  public void rgba2I420(boolean semiPlanar) {
    // Reads the feeding thread's copy and its row stride, not the shared buffer, so no lock is
    // needed while converting.
    CameraEncoder2.rgba2I420(mRGBACopy, mRGBACopyRowStride, mWidth, mHeight, mI420Frame.data(), semiPlanar);
  }

  @Override
  public void onSurfaceUpdated(long timestampNs) {
    // no-op
  }

  @Override
  public void onSurfaceFailed() {
    // no-op
  }

  @Override
  protected void processFrame(Frame frame) {
    // no-op
  }
}
