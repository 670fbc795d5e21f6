package com.ralviria.recordlib.service.model.frame;

import android.media.AudioFormat;

import java.util.Arrays;

/**
 * The standard PCM frame the mixer and encoders work on: 16-bit mono at 44100 Hz, 2048 bytes
 * (1024 samples, 23219954 ns) a frame.
 */
public class PCMStandardFrame extends PCMFrame {
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNEL_COUNT = 1;
    public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int FRAME_SIZE = 2048;

    public PCMStandardFrame() {
        super(new byte[FRAME_SIZE], SAMPLE_RATE, CHANNEL_COUNT, ENCODING, 0L);
    }

    public static long durationNanosOfSampleCount(long sampleCount) {
        return sampleCount * 1000000000L / SAMPLE_RATE;
    }

    /**
     * Fills the whole frame with zero samples.
     */
    public void silence() {
        realloc(FRAME_SIZE);
        Arrays.fill(mData, (byte) 0);
        mDataSize = FRAME_SIZE;
    }

    @Override
    public PCMStandardFrame copy() {
        PCMStandardFrame frame = new PCMStandardFrame();
        frame.copy(this);
        return frame;
    }
}
