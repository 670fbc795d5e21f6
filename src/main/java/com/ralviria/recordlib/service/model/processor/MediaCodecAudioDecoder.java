/*
 * Decodes compressed audio with a platform MediaCodec and passes the PCM it yields through a
 * PCMResampler before listeners see it. createByMediaFormat looks up a decoder name for the
 * format's MIME type; the base class later creates that codec by name, and configureCodec applies
 * the stored format. Each output format change builds a fresh resampler. Each decoded buffer is
 * wrapped in one reused PCMFrame and fed to that resampler, which hands converted frames back
 * through onNewFrameProduced to the listeners. End of stream flushes the resampler before the EOS
 * marker is sent.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.frame.PCMFrame;
import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;
import com.ralviria.recordlib.service.util.MediaFormatHelper;
import com.ralviria.recordlib.service.util.PCMResampler;

import java.nio.ByteBuffer;

public class MediaCodecAudioDecoder extends MediaCodecProcessor implements
        PCMResampler.OutputCallback {
    /**
     * Reused for every decoded buffer, so its fields are rewritten on each call.
     */
    private PCMFrame mOutputFrame = new PCMFrame();
    private MediaFormat mFormat;

    private PCMResampler mResampler = null;

    private MediaCodecAudioDecoder(String codecName, MediaFormat format) {
        super(codecName);
        mFormat = format;
    }

    @Override
    protected boolean configureCodec(MediaCodec mediaCodec) {
        mediaCodec.configure(mFormat, null, null, 0);
        return true;
    }

    @Override
    protected Frame.StreamType streamType() {
        return Frame.StreamType.AUDIO;
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat outputFormat) {
        super.onOutputFormatChanged(outputFormat);

        // Replaces any earlier resampler, so its settings follow the latest decoder output format.
        mResampler = PCMResampler.createInstance(outputFormat, this);
    }

    @Override
    protected void produceOutputFrames(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        long presetationTime = bufferInfo.presentationTimeUs;
        if (outputBuffer == null || bufferInfo == null) {
            return;
        }
        if (mOutputFormat == null) {
            return;
        }

        // Skips buffers whose declared window would run past the buffer: for example, capacity
        // 4096 with offset 8 and size 4096 needs 4104 bytes.
        if (outputBuffer.capacity() < bufferInfo.size + bufferInfo.offset) {
            return;
        }


        outputBuffer.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);

        boolean isEOS = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (isEOS) {
            if (mResampler != null) {
                mResampler.flush();
            }
            notifyFrameListeners(Frame.EOS);
        } else {
            mOutputFrame.update(outputBuffer);
            // The codec reports microseconds and frames carry nanoseconds, so 20000 us becomes
            // 20000000.
            mOutputFrame.timeStamp(bufferInfo.presentationTimeUs * 1000L);
            mOutputFrame.channelCount(MediaFormatHelper.getInteger(mOutputFormat, MediaFormat.KEY_CHANNEL_COUNT));
            mOutputFrame.sampleRate(MediaFormatHelper.getInteger(mOutputFormat, MediaFormat.KEY_SAMPLE_RATE));
            // Falls back to 16-bit PCM when the output format carries no encoding key.
            mOutputFrame.encoding(MediaFormatHelper.getInteger(mOutputFormat, "pcm-encoding", AudioFormat.ENCODING_PCM_16BIT));
            if (mResampler != null) {
                mResampler.feed(mOutputFrame);
            }
        }
    }

    @Override
    public void onNewFrameProduced(PCMStandardFrame outputFrame) {
        notifyFrameListeners(outputFrame);
    }

    public static MediaCodecAudioDecoder createByMediaFormat(MediaFormat format) {

        if (format == null) {
            return null;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Only MIME types beginning with audio, in any letter case, are accepted; any other format
        // yields null.
        if (TextUtils.isEmpty(mime) || !mime.toLowerCase().startsWith("audio")) {
            return null;
        }

        MediaCodecInfo codecInfo = null;
        try {
            // A decoder is created only to read its name and is released at once; any failure
            // leaves codecInfo null, so the method returns null.
            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            codecInfo = codec.getCodecInfo();
            codec.release();
        } catch (Exception e) {
        }
        if (codecInfo == null) {
            return null;
        } else {
            return new MediaCodecAudioDecoder(codecInfo.getName(), format);
        }
    }

    public void flush() {
        // Dropping the old resampler and building one from the current output format discards
        // whatever it had buffered; with no output format yet, no resampler is built.
        flushMediaCodec();
        if (mResampler != null) {
            mResampler = null;
        }
        if(mOutputFormat != null) {
            mResampler = PCMResampler.createInstance(mOutputFormat, this);
        }
    }
}
