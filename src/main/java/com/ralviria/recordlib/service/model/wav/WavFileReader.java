/*
 * Opens a WAV file for random access, parses its chunks into a WavFileHeader, then reads raw
 * sample bytes and seeks by byte offset or by playback time. openFile closes any earlier file,
 * opens the new one and parses the header. The parse leaves the file pointer at the first data
 * byte, so readData returns audio straight away. Time positions are worked out in whole blocks of
 * 1024 samples, whose duration is computed once from the sample rate and cached until the next
 * header is parsed. Multibyte fields are decoded little-endian.
 */
package com.ralviria.recordlib.service.model.wav;

import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavFileReader {
    private static final String TAG = "WavFileReader";

    private WavFileHeader mWavFileHeader;
    /**
     * Microseconds per 1024-sample block; 0 means not yet computed, and readHeader resets it to 0.
     */
    private long mDurationDuringOneKSample = 0; // 这个值仅通过采样率的关系计算一次,是个定值
    private RandomAccessFile mInputStream;

    public boolean openFile(String path) throws IOException {
        if(mInputStream != null) {
            closeFile();
        }

        mInputStream = new RandomAccessFile(path, "r");

        // Returns false when the chunks cannot be parsed; the file handle has already been opened
        // at this point.
        return readHeader();
    }

    public void closeFile() throws IOException {
        if(mInputStream != null) {
            mInputStream.close();
            mInputStream = null;
        }
    }

    public WavFileHeader getWavFileHeader() {
        return mWavFileHeader;
    }

    /**
     * Returns the count read from the current file pointer, or -1 at end of file, on an
     * IOException, or when no file or header is loaded.
     */
    public int readData(byte[] buffer, int offset, int length) {
        if(mInputStream != null && mWavFileHeader != null) {
            int ret = -1;
            try {
                ret = mInputStream.read(buffer, offset, length);
                if(ret != -1) {
                    return ret;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * 通过播放进度定位到正确的偏移位置
     * @param frameTime
     */
    public long getPosByFrameTime(long frameTime) {

        // Integer.MAX_VALUE is passed back as is, without block rounding or the header offset.
        if (frameTime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        // Bytes in one 1024-sample block, e.g. 16-bit stereo gives 16 * 2 * 1024 / 8 = 4096.
        long length =  mWavFileHeader.mBitsPerSample * mWavFileHeader.mNumChannel * 1024 /8;
        long duration = getDurationDuringOneKSample();

        // Truncates to whole 1024-sample blocks. E.g. 50000 us / 23219 gives 2 blocks; at 16 bits
        // mono that is 2 * 2048 = 4096, plus a 44-byte header gives 4140.
        long offSet = frameTime / duration * length;

        // The header size is the real data start found by readHeader, which may exceed 44.
        offSet += mWavFileHeader.mHeaderSize;

        return offSet;

    }

    public long getKCountsByFrameTime(long frameTime) {
        long ret;

        // Whole blocks elapsed, truncated, e.g. 50000 / 23219 = 2.
        ret = frameTime/getDurationDuringOneKSample();

        return ret;

    }

    /**
     * 通过采样率计算1024个采样的时长, 单位 US, 微秒
     */
    public long getDurationDuringOneKSample() {
        if(mDurationDuringOneKSample == 0) {
            // Needs a parsed header. Integer division truncates, e.g. 1024000000 / 44100 = 23219
            // us rather than 23219.95.
            mDurationDuringOneKSample = 1000000 * 1024 / mWavFileHeader.mSampleRate;
        }

        return mDurationDuringOneKSample;
    }

    public void seekToPos(long frameTime) throws IOException {
        if(mInputStream == null) {
            return;
        }

        // Lands on a block boundary at or before the requested time, measured from the data start.
        long offSet = getPosByFrameTime(frameTime);

        mInputStream.seek(offSet);
    }


    public void seek(long offSet) throws IOException {
        if(mInputStream == null) {
            return;
        }

        // The offset is used as a raw file position, with no header size added.
        mInputStream.seek(offSet);

    }

    private boolean readHeader() {
        if(mInputStream == null) {
            return false;
        }

        // Starts from the defaults, so fields of a chunk that never appears keep their default
        // values.
        WavFileHeader header = new WavFileHeader();

        byte[] tmpBuf4 = new byte[4];// int 4bytes,long 8bytes
        byte[] tmpBuf2 = new byte[2];
        long offset;
        try {
             /* 读取chunkID */
            header.mChunkID = new String("" + (char) mInputStream.readByte() + (char) mInputStream.readByte()
                    + (char) mInputStream.readByte() + (char) mInputStream.readByte());
            /* 读取ChunkSize */
            mInputStream.read(tmpBuf4);
            header.mChunkSize = byteArrayToInt(tmpBuf4);
            /* 读取format */
            header.mFormat = new String("" + (char) mInputStream.readByte() + (char) mInputStream.readByte()
                    + (char) mInputStream.readByte() + (char) mInputStream.readByte());
            /* 读取chunk id */
            while (true) {
                String tmpID = new String("" + (char) mInputStream.readByte() + (char) mInputStream.readByte()
                        + (char) mInputStream.readByte() + (char) mInputStream.readByte());
                /* 读取chunk size */
                mInputStream.read(tmpBuf4);
                int tmpSize = byteArrayToInt(tmpBuf4);

                // Chunk Size 需要偶数对齐,方便后续skipBytes
                int sizeAlign = tmpSize % 2 == 1 ? tmpSize + 1 : tmpSize;

                /* 判断是否为fmt chunk (sub chunk 1) */
                if (TextUtils.equals(tmpID, header.mSubChunk1ID)) {
                    // The fmt fields are read in file order and take 16 bytes, matching the 16
                    // subtracted below.
                    header.mSubChunk1Size = tmpSize;

                    /* 读取audio format */
                    mInputStream.read(tmpBuf2);
                    header.mAudioFormat = byteArrayToShort(tmpBuf2);
                    /* 读取num channel */
                    mInputStream.read(tmpBuf2);
                    header.mNumChannel = byteArrayToShort(tmpBuf2);
                    /* 读取SampleRate */
                    mInputStream.read(tmpBuf4);
                    header.mSampleRate = byteArrayToInt(tmpBuf4);
                    /* 读取byterate */
                    mInputStream.read(tmpBuf4);
                    header.mByteRate = byteArrayToInt(tmpBuf4);
                    /* 读取blockAlign */
                    mInputStream.read(tmpBuf2);
                    header.mBlockAlign = byteArrayToShort(tmpBuf2);
                    /* 读取bitspersample */
                    mInputStream.read(tmpBuf2);
                    header.mBitsPerSample = byteArrayToShort(tmpBuf2);

                    // fmt chunk 可能多于16字节,跳过剩余部分
                    if (sizeAlign > 16) {
                        // For example, an 18-byte fmt chunk skips 2 extension bytes so the next
                        // chunk ID is read at the right place.
                        mInputStream.skipBytes(sizeAlign - 16);
                    }

                } else if (TextUtils.equals(tmpID, header.mSubChunk2ID)) {
                    /* 下面开始就是真正的音频数据了 */
                    header.mSubChunk2Size = tmpSize;
                    // Breaking here leaves the pointer at the first sample byte, which the offset
                    // read below and readData rely on.
                    break;
                } else {
                    // 数据中可能包含类似关于作者信息之类的数据,直接跳过
                    mInputStream.skipBytes(sizeAlign);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The previously parsed header, if any, stays in mWavFileHeader because the assignment
            // below is skipped.
            return false;
        }

        try {
            offset = mInputStream.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
            offset = 0;
        }


        // For example, an 18-byte fmt chunk puts the data at 12 + 8 + 18 + 8 = 46, so mHeaderSize
        // becomes 46.
        if(offset > header.mHeaderSize) {
            header.mHeaderSize = offset;
        }

        mWavFileHeader = header;
        // Clears the cached block duration so it is recomputed from the new sample rate.
        mDurationDuringOneKSample = 0;

        return true;
    }

    private static short byteArrayToShort(byte[] b) {
        // WAV stores multibyte fields little-endian, while ByteBuffer defaults to big-endian, so
        // the order is set explicitly.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    private static int byteArrayToInt(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }


}
