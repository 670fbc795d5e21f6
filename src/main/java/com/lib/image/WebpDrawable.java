/*
 * Animated WebP drawable backed by a native decoder handle. The constructor opens the file
 * descriptor, reads the frame count and size, and allocates a frame bitmap scaled down by
 * sampleSize. getFrameDelay decodes each frame into that bitmap and returns its delay, while
 * releaseFrames closes the handle; both lock this object so closing and decoding never overlap.
 */
package com.lib.image;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.lib.Native;

/**
 功能：动画webp
 */
public class WebpDrawable extends AnimateDrawable {

  // 解码所需内存的估算值
  private int memoryEstimate;
  // 当前解码器句柄
  private int webpHandle;

  public WebpDrawable(ParcelFileDescriptor parcelFileDescriptor, int sampleSize) {
    super();
    int webpHandle = 0;
    try {
      webpHandle = Native.webpOpenFD(parcelFileDescriptor.getFd());
      if (0 == webpHandle) {
        throw new RuntimeException("load error");
      }
      frameCount = Native.webpGetFrameCount(webpHandle);
      decodedWidth = Native.webpGetImageWidth(webpHandle);
      decodedHeight = Native.webpGetImageHeight(webpHandle);
      // Four bytes per pixel for two full frames; e.g. 100x50 gives 40000.
      memoryEstimate = decodedWidth * decodedHeight * 4 * 2;
      // 根据缩放比例计算目标的尺寸
      width = decodedWidth / sampleSize;
      height = decodedHeight / sampleSize;
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      this.mimeType = "image/webp";
      this.webpHandle = webpHandle;
    } catch (Throwable ignored) {
      if (0 != webpHandle) {
        Native.webpClose(webpHandle);
      }
    }
  }

  @Override
  public final int getByteCount() {
    return super.getByteCount() + memoryEstimate;
  }

  @Override
  protected final void releaseFrames() {
    synchronized (this) {
      if (0 != this.webpHandle) {
        Native.webpClose(webpHandle);
        this.webpHandle = 0;
      }
      this.memoryEstimate = 0;
    }
  }

  @Override
  protected final int getFrameDelay(int framePosition) {
    int duration = 0;
    synchronized (this) {
      if (0 != this.webpHandle) {
        // A negative result from the native decoder is returned as is.
        duration = Native.webpDecodeFrame(webpHandle, framePosition, bitmap);
        if (duration < 0) {
          new StringBuilder("decode: ").append(this).append(", frame=").append(framePosition).append(", duration=")
              .append(duration);
        }
      }
    }
    return duration;
  }
}
