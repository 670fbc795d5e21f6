/*
 * Captures microphone audio with MediaRecorder, which writes an ADTS AAC stream into the write end
 * of a pipe, while a worker thread reads the other end frame by frame. Each frame header is parsed
 * to find the payload length and to build a two-byte AudioSpecificConfig, which also feeds a
 * MediaFormat created once. Payloads go to an optional listener and are wrapped as FLV audio tags
 * queued on the sender, the first tag being the sequence header. start() launches the thread,
 * which calls prepare() itself; release() clears the running flag and waits for the thread to
 * signal that it has freed the recorder and pipe.
 */
package com.ralviria.recordlib.service.recoder;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.lib.utils.IoUtils;
import com.ralviria.recordlib.service.core.KSYFlvData;
import com.ralviria.recordlib.service.core.KsyMediaSource;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.KsyRecordSender;
import com.ralviria.recordlib.service.core.RecordSyncHelper;
import com.ralviria.recordlib.service.util.KewlLiveLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 该类通过从audio source获取音频数据,通过MediaRecorder编码成aac并提供给业务层
 */
public class RecoderAudioSource extends KsyMediaSource implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private Context mContext;
    private KsyRecordClientConfig mConfig;
    private MediaRecorder mMediaRecorder;
    private KsyRecordClient.RecordHandler mRecordHandler;
    private Thread mWorkThread;

    private ParcelFileDescriptor[] mPiple;
    private byte[] mFrameBuffer;
    /**
     * Payload length of the frame now in mFrameBuffer, which is the ADTS frame length minus its
     * header.
     */
    private int mFrameAvailableLength;

    private MediaFormat mAACFormat;
    /**
     * Rebuilt from every parsed header; makeFlvFrame sends it as the sequence header.
     */
    private int mAudioSpecificConfig;

    private final int mChannelCount = 1;
    private final int mSamplesPerFrame = 1024;

    public RecoderAudioSource(KsyRecordSender ksyRecordSender, KsyRecordClientConfig config,
                              KsyRecordClient.RecordHandler handler, Context context) {
        mConfig = config;
        mRecordHandler = handler;
        mContext = context;
        mMediaRecorder = new MediaRecorder();
        this.ksyRecordSender = ksyRecordSender;
    }

    @Override
    public void prepare() {
        KewlLiveLogger.log("Audio recorder prepare begin.");

        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setOnInfoListener(this);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // ADTS output puts a header before every frame, which fillAudioBuffer relies on to split
        // the pipe stream into frames.
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setAudioSamplingRate(mConfig.getAudioSampleRate());
        mMediaRecorder.setAudioEncodingBitRate(mConfig.getAudioBitRate());
        mMediaRecorder.setAudioEncoder(mConfig.getAudioEncoder());

        mFrameAvailableLength = 0;
        // Twice the average bytes per 1024-sample frame, e.g. 64000 bps at 44100 Hz gives 8000 /
        // 43.07 = 185, so 370 bytes; larger frames grow it in fillAudioBuffer.
        mFrameBuffer = new byte[(int) (mConfig.getAudioBitRate() / 8f
                / (mConfig.getAudioSampleRate() / 1024f)) * 2];

        try {
            // The recorder writes to mPiple[1] and the worker reads mPiple[0].
            mPiple = ParcelFileDescriptor.createPipe();
            mMediaRecorder.setOutputFile(mPiple[1].getFileDescriptor());

            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the running flag so the worker's read loop exits, then reports code 11 under
            // category 1.
            release();
            //发送音频错误消息
            if (mOnClientErrorListener != null) {
                mOnClientErrorListener.onClientError(1, 11);
            }

        }
        KewlLiveLogger.log("Audio recorder prepare end.");
    }

    @Override
    public void start() {
        // compareAndSet means repeated start() calls launch only one worker thread.
        if (mRunning.compareAndSet(false, true)) {
            mWorkThread = new Thread(new AudioReadRunnable(), "AudioSource_WorkThread");
            mWorkThread.start();
        }
    }

    @Override
    public void stop() {
        if (mRunning.get()) {
            release();
        }
    }

    /**
     * 用于release()等待读音频线程结束
     */
    private final Object mHelperLock = new Object();

    @Override
    public void release() {
        synchronized (mHelperLock) {
            // Only the call that flips the flag from true to false does the teardown; later calls
            // return at once.
            if (mRunning.compareAndSet(true, false)) {
                long beforeTime = System.currentTimeMillis();
                try {
                    // wait() gives up mHelperLock so the worker can enter its synchronized block
                    // and notify; after 500 ms teardown goes on anyway.
                    mHelperLock.wait(500);
                } catch (InterruptedException e) {
                }

                new StringBuilder().append("release() wait:")
                        .append(System.currentTimeMillis() - beforeTime)
                        .append(" ms");

                if (null != mMediaRecorder) {
                    mMediaRecorder.setOnErrorListener(null);
                    mMediaRecorder.setOnInfoListener(null);
                    // Only the field is cleared; the worker holds its own reference and resets and
                    // releases the recorder after its loop.
                    mMediaRecorder = null;
                }

                mAudioDataListener = null;
                mAACFormat = null;
            }
        }
    }

    /**
     * Reads until length bytes have arrived or the running flag goes false, so a short count only
     * happens after a stop; end of stream throws.
     */
    protected int fill(FileInputStream fis, byte[] buffer, int offset, int length) throws IOException {
        int sum = 0, len;
        while (sum < length && mRunning.get()) {
            len = fis.read(buffer, offset + sum, length - sum);

            if (len < 0) {
                throw new IOException("End of stream");
            } else {
                sum += len;
            }
        }

        return sum;
    }


    /**
     * Reads one ADTS frame: finds the sync word, reads the rest of the header, parses it, then
     * reads the payload to index 0 over the header. Returns false if stopped at any point, so the
     * caller skips the frame.
     */
    private boolean fillAudioBuffer(FileInputStream fis) throws IOException {
        //sync word
        do {
            if (!mRunning.get()) return false;
            // Sync search reads two bytes at a time until the top twelve bits are all set.
            fill(fis, mFrameBuffer, 0, 2);
        } while ((mFrameBuffer[0] != (byte) 0xFF) || ((mFrameBuffer[1] & ~0x0F) != (byte) 0xF0));

        if (!mRunning.get()) return false;
        //adts_fixed_header
        boolean adtsFrame = (mFrameBuffer[1] & 0x01) == 0x01;
        // Bit 0 of the second byte is protection_absent: set means a 7-byte header, clear means
        // two more CRC bytes, 9 in all.
        int adtsHeaderLength = adtsFrame ? 7 : 9;
        fill(fis, mFrameBuffer, 2, adtsHeaderLength - 2);

        if (!mRunning.get()) return false;
        int sampleRateIndex = (mFrameBuffer[2] & 0x3C) >> 2 & 0x0F;
        int channelConfiguration = (((mFrameBuffer[2] & 0x01) << 6) | ((mFrameBuffer[3] & ~0x3F) >> 6)) & 0x0F;
        // The 13-bit frame length covers header plus payload, so the header length is taken off to
        // get the payload size.
        mFrameAvailableLength = ((mFrameBuffer[3] & 0x03) << 11) | (mFrameBuffer[4] << 3) | ((mFrameBuffer[5] >> 5) & 0x07);
        mFrameAvailableLength -= adtsHeaderLength;

        // The 2-bit ADTS profile plus one is the audio object type, e.g. profile 1 gives 2 (AAC
        // LC).
        int profileObject = ((mFrameBuffer[2] & ~0x3F) >> 6) + 1;
        // Packs 5 bits object type, 4 bits sample rate index and 4 bits channel configuration;
        // type 2, index 4, one channel gives (2<<11)|(4<<7)|(1<<3) = 0x1208.
        int csd = ((profileObject & 0x1F) << 11) | (sampleRateIndex << 7) | (channelConfiguration << 3);
        mAudioSpecificConfig = csd;

        // Built from the first frame only, then reused for each callback until release() clears
        // it.
        if (null == mAACFormat) {
            try {
                mAACFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mConfig.getAudioSampleRate(), 1 /*channel count */);
                mAACFormat.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.getAudioBitRate());
                mAACFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profileObject);
                ByteBuffer byteBuf = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) csd);
                ((Buffer) byteBuf).rewind();
                // rewind() moves the position back to 0 after putShort so both csd-0 bytes are
                // readable.
                mAACFormat.setByteBuffer("csd-0", byteBuf);
            } catch (Exception e) {
            }
        }

        if (mFrameAvailableLength > mFrameBuffer.length) {
            mFrameBuffer = null;
            // Grows with 25% headroom, e.g. a 400-byte payload gets 500 bytes; old contents need
            // not be kept since the payload is read next.
            mFrameBuffer = new byte[(int) (1.25f * mFrameAvailableLength)];
        }

        fill(fis, mFrameBuffer, 0, mFrameAvailableLength);

        return mRunning.get();
    }

    final class AudioReadRunnable implements Runnable {
        @Override
        public final void run() {
            // The local copy keeps the recorder reachable for the final reset and release after
            // release() nulls the field.
            MediaRecorder mediaRecorder = mMediaRecorder;
            if (null == mediaRecorder) return;

            prepare();

            FileInputStream fis = new FileInputStream(mPiple[0].getFileDescriptor());

            // Base timestamp in milliseconds for frame 0; later pts values add whole frame
            // durations to it.
            long timeStampNS = RecordSyncHelper.getInstance().getPresentationTimeMS();
            // duration of one 1024-sample frame in milliseconds
            float multiplier =  1024000.0f / mConfig.getAudioSampleRate();

            long LocalCurTimeMs = 0;
            int diff_timestamp;
            int nFrames = 0;
            boolean isFirstFrame = true;
            while (mRunning.get()) {
                try {
                    // False means the flag was cleared mid-frame; the loop test then ends the
                    // loop.
                    if (!fillAudioBuffer(fis)) continue;

                    // At 44100 Hz each frame lasts 23.22 ms, so frame 10 gets base + 232 ms.
                    diff_timestamp = (int) (nFrames * multiplier + timeStampNS);
                    if (0 == nFrames) {
                        LocalCurTimeMs = SystemClock.elapsedRealtime();
                        KewlLiveLogger.log("Audio begin pts=" + diff_timestamp);
                    }
                    // periodic check of pts drift against elapsed real time
                    if (nFrames % 1000 == 0) {
                        // err is pts minus (real time since the first frame plus base); positive
                        // means pts runs ahead of real time.
                        KewlLiveLogger.log("Audio pts check. pts=" + diff_timestamp + ", err="
                                + (diff_timestamp - (SystemClock.elapsedRealtime() - LocalCurTimeMs + timeStampNS)));
                    }
                    nFrames++;

                    //回调编码后的音频数据
                    if (null != mAudioDataListener && null != mAACFormat) {
                        // ByteBuffer.wrap shares mFrameBuffer, so the data is valid only during
                        // the callback; the next frame overwrites it.
                        mAudioDataListener.onAudioEncodedDataOutput(mAACFormat, ByteBuffer.wrap(mFrameBuffer, 0, mFrameAvailableLength));
                    }

                    // On the first frame makeFlvFrame queues the sequence header instead of
                    // this payload, so that frame's audio is not queued.
                    makeFlvFrame(mFrameBuffer, 0, mFrameAvailableLength, isFirstFrame, diff_timestamp);
                    isFirstFrame = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Recorder and pipe are freed here on the worker thread, once reads have stopped.
            mediaRecorder.reset();
            mediaRecorder.release();
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(mPiple[0]);
            IoUtils.closeQuietly(mPiple[1]);

            //通知release()读音频线程已结束
            synchronized (mHelperLock) {
                // Wakes release() so it can stop waiting before its 500 ms limit.
                mHelperLock.notify();
            }
        }
    }

    private KsyRecordSender ksyRecordSender;

    /**
     * Builds one FLV audio tag: an 11-byte tag header, the 2-byte AAC audio header, the payload
     * and a 4-byte previous tag size. With isHeader the payload is the AudioSpecificConfig
     * instead.
     */
    private void makeFlvFrame(byte[] buf, int offset, int length, boolean isHeader, int pts) {
        int FLV_TAG_LENGTH = 11;
        int off = 0;
        if (isHeader) {
            // Two-byte AudioSpecificConfig taken from the parsed ADTS header.
            buf = new byte[]{(byte) (mAudioSpecificConfig >> 8), (byte) mAudioSpecificConfig};
            offset = 0;
            length = 2;
        }

        // Data size counts the two audio header bytes; a 200-byte payload gives 202, a 217-byte
        // tag and previous tag size 213.
        length += 2;

        int finalBufferLength = FLV_TAG_LENGTH + length + 4;
        byte[] finalBuff = new byte[finalBufferLength];

        // Tag Type: Audio(0x08)
        finalBuff[off++] = 0x8;

        // Data Size
        int24ToByteArray(length, finalBuff, off);
        off += 3;

        // Time Stamp
        int24ToByteArray(pts, finalBuff, off);
        off += 3;

        // Time Stamp Extended
        finalBuff[off++] = (byte) (pts >> 24);

        // Stream ID always 0
        int24ToByteArray(0, finalBuff, off);
        off += 3;

        // Mix Header
        finalBuff[off++] = (byte) 0xaf;
        // Second audio byte is the AAC packet type: 0 for the sequence header, 1 for raw frame
        // data.
        finalBuff[off++] = (byte) (isHeader ? 0 : 1);

        // length - 2 is the payload size again, since length now includes the audio header.
        System.arraycopy(buf, offset, finalBuff, off, length - 2);
        off += length - 2;

        // pre tag size
        int32ToByteArray(finalBufferLength - 4, finalBuff, off);

        //queue
        KSYFlvData flvData = new KSYFlvData();
        flvData.byteBuffer = finalBuff;
        flvData.size = finalBuff.length;
        flvData.dts = pts;
        flvData.type = 12;
        int flags = 8;

        ksyRecordSender.addToQueue(flvData, flags, isHeader);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        new StringBuilder().append("onError Message what = ")
                .append(what)
                .append(",extra =")
                .append(extra);

        if (null != mOnClientErrorListener) {
            KewlLiveLogger.log("MediaRecorder: error (what=" + what + ", extra=" + extra + ")");
            // Server-died maps to code 14 and any other recorder error to 15, both under category
            // 1; nothing is sent without a listener.
            mOnClientErrorListener.onClientError(1, (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED ? 14 : 15));
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        new StringBuilder().append("onInfo Message what = ")
                .append(what)
                .append(",extra =")
                .append(extra);
    }

    public void setAudioEncodedDataListener(OnAudioEncodedDataOutputListener listener) {
        mAudioDataListener = listener;
    }

    private OnAudioEncodedDataOutputListener mAudioDataListener = null;

    public interface OnAudioEncodedDataOutputListener {
        void onAudioEncodedDataOutput(final MediaFormat format, final ByteBuffer buf);
    }
}
