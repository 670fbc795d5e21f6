/*
 * Decodes audio with the MediaCodec chosen for the input format's MIME type, configured from that
 * same format with no output surface.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ralviria.recordlib.service.model.base.Frame;

public class MediaCodecAACDecoder extends BaseShortVideoCodecProcessor {
  private MediaFormat mDecoderFormat;

  public MediaCodecAACDecoder(MediaFormat inputFormat, Mp4InputProcessor parent) {
    super(getCodeName(inputFormat.getString(MediaFormat.KEY_MIME)), parent);
    mDecoderFormat = inputFormat;
  }

  /**
   * Creates a decoder only to read its name and releases it at once; on any failure it returns
   * null, which is then passed to the superclass.
   */
  private static String getCodeName(String mime) {
    String name = null;
    try {
      MediaCodec mCodec = MediaCodec.createDecoderByType(mime);
      name = mCodec.getCodecInfo().getName();
      mCodec.release();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return name;
  }

  @Override
  protected void onStart() {
    // Set before super.onStart so the flag is already in place when the base class starts.
    mEnableProcessOutputNewThread = false;
    super.onStart();
  }

  @Override
  protected boolean configureCodec(MediaCodec codec) {
    try {
      codec.configure(mDecoderFormat, null, null, 0);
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
