/*
 * Writes a PCM wav file in two passes. openFile truncates the file and writes a header built from
 * the format, with its size fields as WavFileHeader first sets them. writeData appends raw sample
 * bytes and counts them. closeFile seeks back to the start and writes the header again with the
 * counted size. The calls must come in the order openFile, any number of writeData, closeFile; a
 * file that is never closed keeps the size fields it was opened with.
 */
package com.ralviria.recordlib.service.model.wav;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a PCM wav file: a 44-byte header, then the data; closeFile puts the data size into the
 * header.
 */
public class WavFileWriter {
    private RandomAccessFile mOutput;
    private WavFileHeader mHeader;
    private int mDataSize;

    public boolean openFile(String path, int sampleRate, int bitsPerSample, int numChannel)
            throws IOException {
        // Reopening first closes the earlier file, so that file still gets its final header.
        if (mOutput != null) {
            closeFile();
        }
        mHeader = new WavFileHeader(sampleRate, bitsPerSample, numChannel);
        mDataSize = 0;
        mOutput = new RandomAccessFile(path, "rw");
        // Drops the old contents of an existing file; otherwise the tail of a longer earlier file
        // would remain after the new data.
        mOutput.setLength(0);
        writeHeader();
        return true;
    }

    /**
     * False when no file is open or the write fails.
     */
    public boolean writeData(byte[] buffer, int offset, int count) {
        if (mOutput == null) {
            return false;
        }
        try {
            mOutput.write(buffer, offset, count);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The count grows only after a successful write, so the header's size matches the bytes
        // actually on disk.
        mDataSize += count;
        return true;
    }

    public boolean closeFile() throws IOException {
        if (mOutput == null) {
            return false;
        }
        mHeader.mSubChunk2Size = mDataSize;
        // The RIFF chunk size is the fixed part of the header plus the data; for 1000 bytes of
        // data it is WAV_CHUNK_SIZE_EXCLUDE_DATA + 1000.
        mHeader.mChunkSize = WavFileHeader.WAV_CHUNK_SIZE_EXCLUDE_DATA + mDataSize;
        // The header keeps the same length, so rewriting it at offset 0 leaves the data after it
        // untouched.
        mOutput.seek(0);
        writeHeader();
        mOutput.close();
        mOutput = null;
        return true;
    }

    private void writeHeader() throws IOException {
        // WAV stores its numbers little-endian. The fields below must fill exactly
        // WAV_FILE_HEADER_SIZE bytes: more would overflow the buffer, and fewer would leave zero
        // bytes at its end.
        ByteBuffer b = ByteBuffer.allocate(WavFileHeader.WAV_FILE_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(mHeader.mChunkID.getBytes("US-ASCII"));
        b.putInt(mHeader.mChunkSize);
        b.put(mHeader.mFormat.getBytes("US-ASCII"));
        b.put(mHeader.mSubChunk1ID.getBytes("US-ASCII"));
        b.putInt(mHeader.mSubChunk1Size);
        b.putShort(mHeader.mAudioFormat);
        b.putShort(mHeader.mNumChannel);
        b.putInt(mHeader.mSampleRate);
        b.putInt(mHeader.mByteRate);
        b.putShort(mHeader.mBlockAlign);
        b.putShort(mHeader.mBitsPerSample);
        b.put(mHeader.mSubChunk2ID.getBytes("US-ASCII"));
        b.putInt(mHeader.mSubChunk2Size);
        mOutput.write(b.array());
    }
}
