/*
 * Builds an AAC encoder whose codec name is looked up once and cached in a static field. The
 * output format is assembled from the sample rate, channel count and bit rate only when the base
 * class calls configureCodec.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.ralviria.recordlib.service.model.base.Frame;

/**
 * Encodes audio as AAC (audio/mp4a-latm).
 */
public class MediaCodecAACEncoder2 extends BaseShortVideoCodecProcessor {
  private static final String TAG = "MediaCodecAACEncoder2";
  private static final String MIME = "audio/mp4a-latm";

  private int sampleInHz;
  private int chanCfgCounts;
  private int bit_rate;
  /**
   * Shared by all instances; while it is empty the lookup is retried, so a failed lookup is
   * attempted again on the next construction.
   */
  private static String sCodecName = "";
  private MediaFormat mDecoderFormat;

  /**
   * @param sampleInHz 采样率
   * @param chanCfgCounts 1为单声道，2为双声道
   * @param bit_rate bit rate
   */
  public MediaCodecAACEncoder2(int sampleInHz, int chanCfgCounts, int bit_rate, Mp4InputProcessor parent) {
    // getCodeName is static and runs before the fields below are assigned.
    super(getCodeName(), parent);
    this.sampleInHz = sampleInHz;
    this.chanCfgCounts = chanCfgCounts;
    this.bit_rate = bit_rate;
  }

  private static String getCodeName() {
    if (TextUtils.isEmpty(sCodecName)) {
      try {
        MediaCodec mCodec = MediaCodec.createEncoderByType(MIME);
        sCodecName = mCodec.getCodecInfo().getName();
        mCodec.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return sCodecName;
  }

  @Override
  public void notifyFrameListeners(Frame frame) {
    // Only delegates to the superclass.
    super.notifyFrameListeners(frame);
  }

  @Override
  protected boolean configureCodec(MediaCodec mCodec) {
    mDecoderFormat = new MediaFormat();
    mDecoderFormat.setString(MediaFormat.KEY_MIME, MIME);
    mDecoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, chanCfgCounts);
    mDecoderFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleInHz);
    mDecoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);

    try {
      // The encode flag makes the codec an encoder; any configure failure is printed and reported
      // as false.
      mCodec.configure(mDecoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  protected Frame.StreamType streamType() {
    return Frame.StreamType.AUDIO;
  }
}
