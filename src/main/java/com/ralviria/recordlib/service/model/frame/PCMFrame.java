/*
 * Describes a frame of raw PCM samples with its sample rate, Android encoding constant and channel
 * count. Bits per sample come from the encoding. The sample count comes from the data size, and
 * the duration from the sample count and rate. An encoding other than 8-bit, 16-bit or float gives
 * a bit width of 0, which makes both sampleCount and durationNanos 0. copy() builds an empty frame
 * and fills it through copy(PCMFrame).
 */
package com.ralviria.recordlib.service.model.frame;

import android.media.AudioFormat;

import com.ralviria.recordlib.service.model.base.Frame;

public class PCMFrame extends Frame {
    private int mSampleRate;
    private int mEncoding;
    private int mChannelCount;

    public PCMFrame(byte[] data, int sampleRate, int channel, int encoding, long timeStamp) {
        super(data, timeStamp, StreamType.AUDIO);
        mSampleRate = sampleRate;
        mEncoding = encoding;
        mChannelCount = channel;
    }

    public PCMFrame() {
        this(null, 0, 0, 0, 0L);
    }

    public int sampleRate() {
        return mSampleRate;
    }

    public void sampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public int encoding() {
        return mEncoding;
    }

    public void encoding(int encoding) {
        mEncoding = encoding;
    }

    public int channelCount() {
        return mChannelCount;
    }

    public void channelCount(int count) {
        mChannelCount = count;
    }

    /**
     * Float samples count as 32 bits. Any other encoding falls through with 0.
     */
    public int bitWidth() {
        int width = 0;
        switch (mEncoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                width = 8;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                width = 16;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                width = 32;
                break;
        }
        return width;
    }

    public int sampleCount() {
        int sampleCount = 0;
        do {
            int part = bitWidth() * channelCount();
            if (part <= 0) {
                return sampleCount;
            }
            // Counts samples per channel. 4096 bytes of 16-bit stereo gives 8 * 4096 / 32 = 1024.
            sampleCount = 8 * dataSize() / part;
        } while (false);
        return sampleCount;
    }

    public long durationNanos() {
        long duration = 0;
        do {
            int sampleRate = sampleRate();
            if (sampleRate <= 0) {
                break;
            }
            // The multiplier is a long, so the product cannot overflow int. 1024 samples at 44100
            // Hz give 23219954 ns after truncation.
            duration = sampleCount() * 1000000000L / sampleRate;
        } while (false);
        return duration;
    }
    public void copy(PCMFrame frame) {
        super.copy(frame);
        sampleRate(frame.sampleRate());
        encoding(frame.encoding());
        channelCount(frame.channelCount());
    }

    @Override
    public PCMFrame copy() {
        PCMFrame frame = new PCMFrame();
        frame.copy(this);
        return frame;
    }
}
