/*
 * Keeps the fields of a RIFF/WAVE header as public mutable values, with defaults for a 44-byte PCM
 * header at mono, 8 bits, 44100 Hz, and derives lengths and durations from them. The
 * three-argument constructor fills byte rate and block align from rate, bits and channels. The
 * no-argument one keeps the defaults for a reader to overwrite field by field.
 */
package com.ralviria.recordlib.service.model.wav;

public class WavFileHeader {

    public final static int WAV_FILE_HEADER_SIZE = 44;
    public static final int WAV_SUB_CHUNK_SIZE2_OFFSET = 40;
    public static final int WAV_SUB_CHUNK_SIZE1_OFFSET = 16;
    /**
     * 36 is 4 bytes for "WAVE", 8 + 16 for the fmt subchunk and 8 for the data subchunk header.
     */
    public static final int WAV_CHUNK_SIZE_EXCLUDE_DATA = 36;
    public static final int WAV_CHUNK_SIZE_OFFSET = 4;

    public long mHeaderSize = WAV_FILE_HEADER_SIZE;
    public String mChunkID = "RIFF";
    public int mChunkSize = 0; // 4 + (8 + SubChunk1Size) + (8 + SubChunk2Size)
    public String mFormat = "WAVE";
    // sub chunk 1 "fmt "
    public String mSubChunk1ID = "fmt ";
    public int mSubChunk1Size = 16;
    public short mAudioFormat = 1;  // 1
    public short mNumChannel = 1;
    public int mSampleRate = 44100;
    public int mByteRate = 0;
    public short mBlockAlign = 0;
    public short mBitsPerSample = 8;
    // sub chunk 2 "data"
    public String mSubChunk2ID = "data";
    public int mSubChunk2Size = 0;


    public WavFileHeader(int sampleRate, int bitsPerSample, int numChannel) {
        mSampleRate = sampleRate;
        mBitsPerSample = (short) bitsPerSample;
        mNumChannel = (short) numChannel;
        // For 44100 Hz stereo 16-bit this gives 44100 * 2 * 16 / 8 = 176400 bytes per second, and
        // the block align below gives 2 * 16 / 8 = 4.
        mByteRate = mSampleRate * mNumChannel * mBitsPerSample / 8;
        mBlockAlign = (short) (mNumChannel* mBitsPerSample / 8);
    }

    public WavFileHeader () {}


    public float getDuration() {
        float res = mSubChunk2Size * 8.0f;
        // Result is in seconds: data bits over bits per second, e.g. 176400 * 8 / (16 * 2 * 44100)
        // = 1.0.
        res = res / (mBitsPerSample * ((float) mNumChannel * mSampleRate));
        return res;
    }

    /**
     * 通过数据区大小得到音频采样个数
     */
    public long getSampleNum() {
        // Counts samples of all channels together, e.g. 4000 data bytes at 16 bits gives 2000
        // whatever the channel count.
        return mSubChunk2Size * 8L / mBitsPerSample;
    }

    /**
     * 通过duration计算实际有效数据长度
     * @param audDuration  单位 US, 微秒
     */
    public long getAudLenByDuration(long audDuration) {
        // Long arithmetic keeps the product from overflowing, e.g. 500000 us at 44100 Hz mono
        // 16-bit gives 500000 * 44100 * 16 / 8000000 = 44100 bytes.
        return audDuration * mSampleRate * mNumChannel * mBitsPerSample / 8000000;
    }

    /**
     * 这是个默认的计算方法
     * @param vidDuration 视频的duration, 单位 US, 微秒
     */
    public static long getAudLenByVidDurationDefault(long vidDuration) {
        // Assumes 2 bytes per sample frame at 44100 Hz, e.g. 1000000 us gives 88200 bytes.
        return 2 * vidDuration * 44100 / 1000000;
    }

}
