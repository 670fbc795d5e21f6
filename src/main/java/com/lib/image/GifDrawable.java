package com.lib.image;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.lib.Native;

/**
 功能：动画gif (the gif counterpart of WebpDrawable, over the same native decoder)
 */
public class GifDrawable extends AnimateDrawable {

  // 解码缓冲区的大小
  private int bufferSize;
  // 当前解码器句柄
  private int gifHandle;
  private int sampleSize;

  /**
   * On any failure the handle is closed and gifHandle stays 0, so frame decode and release do
   * nothing; no exception leaves the constructor.
   */
  public GifDrawable(ParcelFileDescriptor parcelFileDescriptor, int sampleSize) {
    super();
    int gifHandle = 0;
    try {
      gifHandle = Native.gifOpenFD(parcelFileDescriptor.getFd());
      if (0 == gifHandle) {
        throw new RuntimeException("load error");
      }
      frameCount = Native.gifGetFrameCount(gifHandle);
      decodedWidth = Native.gifGetImageWidth(gifHandle);
      decodedHeight = Native.gifGetImageHeight(gifHandle);
      bufferSize = Native.gifAllocBuffer(gifHandle);
      width = decodedWidth / sampleSize;
      height = decodedHeight / sampleSize;
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      this.mimeType = "image/gif";
      this.sampleSize = sampleSize;
      this.gifHandle = gifHandle;
    } catch (Throwable ignored) {
      if (0 != gifHandle) {
        if (0 != bufferSize) {
          Native.gifFreeBuffer(gifHandle);
          bufferSize = 0;
        }
        Native.gifClose(gifHandle);
      }
    }
  }

  @Override
  public final int getByteCount() {
    return super.getByteCount() + bufferSize;
  }

  @Override
  protected final void releaseFrames() {
    // Locked with frame decoding, so the handle is never closed during a decode.
    synchronized (this) {
      if (0 != this.gifHandle) {
        Native.gifFreeBuffer(gifHandle);
        Native.gifClose(gifHandle);
        this.gifHandle = 0;
      }
      this.bufferSize = 0;
    }
  }

  /**
   * Decodes the frame into the bitmap and returns its delay; a negative value means failure.
   */
  @Override
  protected final int getFrameDelay(int framePosition) {
    int duration = 0;
    synchronized (this) {
      if (0 != this.gifHandle) {
        duration = Native.gifDecodeFrame(gifHandle, framePosition, sampleSize);
        if (duration >= 0 && !Native.gifDrawFrame(gifHandle, sampleSize, framePosition, bitmap, null)) {
          duration = -1;
        }
      }
    }
    return duration;
  }
}
