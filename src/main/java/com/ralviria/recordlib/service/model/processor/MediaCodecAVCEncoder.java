/*
 * Picks an H.264 encoder and YUV420 layout in create and configures it with size, frame rate,
 * key-frame interval, bitrate and that layout. It also acts as its own Frame.Dropping policy,
 * rejecting droppable frames that arrive sooner than 75% of a frame period after the last accepted
 * one.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.TimeStamp;

/**
 * Encodes video frames as H.264 (video/avc), dropping droppable input frames
 * that arrive faster than the configured frame rate allows.
 */
public class MediaCodecAVCEncoder extends BaseMediaCodecProcessor implements Frame.Dropping {
  private static final String MIME = "video/avc";

  private int mWidth, mHeight;
  private int mFrameRate;
  private long mMinInputInterval;
  private int mKeyInterval;
  private int mBitrate;
  private boolean mNeedYUV420SemiPlanar;
  private long mLastAcceptedInputTimeStamp;

  /**
   * Private; create chooses the codec name and the semi-planar flag before calling this.
   */
  private MediaCodecAVCEncoder(String codeName, int width, int height, int frameRate, int keyInterval, int bitrate, boolean yuv420SemiPlanar) {
    super(codeName);
    mWidth = width;
    mHeight = height;
    mFrameRate = frameRate;
    mKeyInterval = keyInterval;
    mBitrate = bitrate;
    mNeedYUV420SemiPlanar = yuv420SemiPlanar;
    // E.g. frameRate 25 gives 40000000*75/100 = 30000000. frameRate must be nonzero or this throws
    // ArithmeticException.
    mMinInputInterval = (1000000000L / frameRate) * 75L / 100L;

    // Registers this instance with the base class as its frame-drop policy.
    setFrameDropping(this);
  }

  public int width() {
    return mWidth;
  }

  public int height() {
    return mHeight;
  }

  public int frameRate() {
    return mFrameRate;
  }

  public int keyframeInterval() {
    return mKeyInterval;
  }

  public int bitRate() {
    return mBitrate;
  }

  public boolean needYUVSemiPlanar() {
    return mNeedYUV420SemiPlanar;
  }

  @Override
  protected boolean configureCodec(MediaCodec mCodec) {
    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME, mWidth, mHeight);
    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mKeyInterval);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
    // The layout is the one create found supported, which can differ from what the caller
    // requested.
    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, yuv420ColorFormat(mNeedYUV420SemiPlanar));

    try {
      mCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      return true;
    } catch (Exception e) {
      // The configure exception is discarded and only false is reported.
      return false;
    }
  }

  @Override
  protected Frame.StreamType streamType() {
    return Frame.StreamType.VIDEO;
  }

  @Override
  public boolean shouldDropFrame(Frame frame, boolean canDrop) {
    // Frames that may not be dropped are always accepted and leave the reference time unchanged.
    if (canDrop) {
      long ts = TimeStamp.timeStamp();
      if (ts - mLastAcceptedInputTimeStamp < mMinInputInterval) {
        return true;
      }
      // Only accepted droppable frames move the reference time.
      mLastAcceptedInputTimeStamp = ts;
    }

    return false;
  }

  private static boolean isBadCodecChoice(String name) {
    if (name.startsWith("OMX.google")) {
      return true;
    }

    return false;
  }

  /**
   * Same scan as the decoder's, but it keeps encoders only and always checks video/avc.
   */
  private static String findCodec(int matchColorFormat) {
    String name = null;
    MediaCodecInfo codecInfo = null;
    MediaCodecInfo badCodecInfo = null; // use it as the last if we get a bad choice
    int numCodecs = MediaCodecList.getCodecCount();
    for (int i = 0; i < numCodecs && codecInfo == null; i++) {
      MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
      if (!info.isEncoder()) { // we only need encoder
        continue;
      }

      // make sure it's video/avc
      boolean isAvc = false;
      String[] types = info.getSupportedTypes();
      for (String type : types) {
        if (type.equalsIgnoreCase(MIME)) {
          isAvc = true;
          break;
        }
      }
      if (!isAvc) {
        continue;
      }

      MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(MIME);
      for (int m : capabilities.colorFormats) {
        if (m == matchColorFormat) {
          if (isBadCodecChoice(info.getName())) {
            // the last choice has to be a bad choice, like "OMX.google...
            badCodecInfo = info;
            continue;
          }

          codecInfo = info;
          break;
        }
      }
    }

    if (codecInfo == null) {
      codecInfo = badCodecInfo; // gotta choose one
    }

    if (codecInfo != null) {
      name = codecInfo.getName();
    }
    return name;
  }

  /**
   * Returns null when no encoder supports either YUV420 layout.
   */
  public static MediaCodecAVCEncoder create(int width, int height, int frameRate, int keyInterval, int bitrate, boolean needYUV420SemiPlanar) {
    String codeName = null;
    boolean isYUV420SemiPlanar = false;

    MediaCodecInfo codecInfo = null;
    try {
      // The default encoder for the MIME type is checked first, then released after its info is
      // read.
      MediaCodec mCodec = MediaCodec.createEncoderByType(MIME);
      codecInfo = mCodec.getCodecInfo();
      mCodec.release();
    } catch (Exception e) {
    }

    if (codecInfo != null) {
      MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME);

      // Sets the try order: when semi-planar is requested, i=0 gives semi-planar first and i=1
      // planar; otherwise planar is tried first.
      int semiPlanar = needYUV420SemiPlanar ? 0 : 1;
      for (int i = 0; i < 2 && codeName == null; i++) {
        isYUV420SemiPlanar = (i == semiPlanar);
        int yuvColor = yuv420ColorFormat(isYUV420SemiPlanar);
        for (int color : capabilities.colorFormats) {
          if (color == yuvColor) {
            codeName = codecInfo.getName();
            break;
          }
        }
      }
    }

    // Reached when there is no default encoder or it supports neither layout; it scans the full
    // list in the same preference order.
    if (codeName == null) {
      int semiPlanar = needYUV420SemiPlanar ? 0 : 1;
      for (int i = 0; i < 2 && codeName == null; i++) {
        isYUV420SemiPlanar = (i == semiPlanar);
        int yuvColor = yuv420ColorFormat(isYUV420SemiPlanar);
        codeName = findCodec(yuvColor);
      }
    }

    MediaCodecAVCEncoder encoder = null;
    if (codeName != null) {
      // Passes the layout that actually matched, which needYUVSemiPlanar later reports to callers.
      encoder = new MediaCodecAVCEncoder(codeName, width, height, frameRate, keyInterval, bitrate, isYUV420SemiPlanar);
    }
    return encoder;
  }

  private static int yuv420ColorFormat(boolean semiPlanar) {
    return semiPlanar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
      : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
  }
}
