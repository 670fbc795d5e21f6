/*
 * Decodes video with a codec picked by create. If the format carries no color format, the
 * platform's default decoder for its MIME type is used. Otherwise findCodec scans the codec list
 * for a decoder supporting both the MIME type and that color format, preferring one whose name
 * does not start with OMX.google. create passes a null surface, so configureCodec sets up output
 * without a surface.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.ralviria.recordlib.service.model.base.Frame;

public class MediaCodecAVCDecoder extends BaseShortVideoCodecProcessor {
  private MediaFormat mDecoderFormat;
  private Surface mSurface;

  /**
   * Protected; create is the entry point that picks the codec name.
   */
  protected MediaCodecAVCDecoder(String codecName, MediaFormat format, Surface surface, Mp4InputProcessor parent) {
    super(codecName, parent);

    mDecoderFormat = format;
    mSurface = surface;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  public static MediaCodecAVCDecoder create(MediaFormat decoderFormat, Mp4InputProcessor parent) {
    String name = null;
    String mime = decoderFormat.getString(MediaFormat.KEY_MIME);
    int colorFormat = 0;
    try {
      // getInteger throws when the key is absent; the exception is swallowed, leaving 0, which
      // selects the default-decoder path.
      colorFormat = decoderFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    } catch (Exception e) {
    }
    if (colorFormat == 0) {
      try {
        MediaCodec mCodec = MediaCodec.createDecoderByType(mime);
        name = mCodec.getCodecInfo().getName();
        mCodec.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      name = findCodec(colorFormat, mime);
    }

    MediaCodecAVCDecoder decoder = null;
    // Returns null when no codec name was found.
    if (name != null) {
      decoder = new MediaCodecAVCDecoder(name, decoderFormat, null, parent);
    }
    return decoder;
  }

  private static boolean isBadCodecChoice(String name) {
    // Codecs whose name starts with OMX.google are kept only as a fallback.
    if (name.startsWith("OMX.google")) {
      return true;
    }

    return false;
  }

  public static String findCodec(int matchColorFormat, String mime) {
    String name = null;
    MediaCodecInfo codecInfo = null;
    MediaCodecInfo badCodecInfo = null; // use it as the last if we get a bad choice
    int numCodecs = MediaCodecList.getCodecCount();
    // The scan stops at the first preferred match; fallback candidates are overwritten, so the
    // last one seen is kept.
    for (int i = 0; i < numCodecs && codecInfo == null; i++) {
      MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
      if (info.isEncoder()) { // we only need decoder
        continue;
      }

      // make sure it supports the mime type
      boolean isMimeContained = false;
      String[] types = info.getSupportedTypes();
      for (String type : types) {
        // MIME types are compared case-insensitively.
        if (type.equalsIgnoreCase(mime)) {
          isMimeContained = true;
          break;
        }
      }
      if (!isMimeContained) {
        continue;
      }

      MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime);
      for (int m : capabilities.colorFormats) {
        if (m == matchColorFormat) {
          // The fallback branch keeps scanning this codec's remaining color formats, and then
          // later codecs.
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
      // Used only when no preferred codec matched; this may still be null.
      codecInfo = badCodecInfo; // gotta choose one
    }

    if (codecInfo != null) {
      name = codecInfo.getName();
    }
    return name;
  }

  @Override
  protected boolean configureCodec(MediaCodec codec) {
    try {
      // mSurface is null for decoders built by create.
      codec.configure(mDecoderFormat, mSurface, null, 0);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  protected Frame.StreamType streamType() {
    return Frame.StreamType.VIDEO;
  }
}
