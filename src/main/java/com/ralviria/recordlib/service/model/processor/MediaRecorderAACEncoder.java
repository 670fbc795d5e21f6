/*
 * Captures audio from the default source with MediaRecorder, which writes ADTS-framed AAC into a
 * pipe. A worker thread reads that pipe and turns the stream into frames for the processor chain.
 * For each frame it syncs on an ADTS header, parses it, and reads the raw AAC payload into one
 * reused EncodedFrame. On the first header it builds the MediaFormat and its two-byte csd-0, then
 * emits a codec-config frame. Data frames get synthetic timestamps spaced by one 1024-sample frame
 * from the start time. Failures are reported as ERROR_* codes through
 * mInfoListener.onProcessorError.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import com.lib.utils.IoUtils;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.TimeStamp;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;
import com.ralviria.recordlib.service.util.KewlLiveLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaRecorderAACEncoder extends BaseProcessor implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    public static final int ERROR_OK = 0;
    public static final int ERROR_MEDIA_RECORDER_START = 1;
    public static final int ERROR_MEDIA_RECORDER_DIED = 2;
    public static final int ERROR_MEDIA_RECORDER_UNKNOWN = 3;

    private static final int SAMPLES_PER_FRAME = 1024; // AAC, samples/frame/channel
    private int mChannels;
    private int mSampleRate;
    private int mBitRate;
    private EncodedFrame mAACFrame;
    private MediaFormat mAACFormat;
    /**
     * Scratch space for the ADTS header, which is 7 bytes, or 9 when a CRC is present.
     */
    private byte[] mTemp = new byte[16];
    private MediaRecorder mMediaRecorder;
    /**
     * Index 0 is the read end, used by the worker, and index 1 is the write end, given to
     * MediaRecorder.
     */
    private ParcelFileDescriptor[] mPiple;
    private boolean mForceUsingLC = false;
    private Thread mWorkThread;
    private long begin_ts_nanos = 0;


    public MediaRecorderAACEncoder(int channels, int sampleRate, int bitRate, boolean forceUsingLC) {
        super(5);
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitRate = bitRate;
        mAACFrame = new EncodedFrame();
        mForceUsingLC = forceUsingLC;
    }

    public MediaRecorderAACEncoder(int channels, int sampleRate, int bitRate) {
        this(channels, sampleRate, bitRate, false);
    }

    private void prepare() {
        int errType = 0;
        String errMsg = "";
        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setOnErrorListener(this);
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mMediaRecorder.setAudioChannels(mChannels);
            mMediaRecorder.setAudioSamplingRate(mSampleRate);
            mMediaRecorder.setAudioEncodingBitRate(mBitRate);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Sizes the buffer from the bytes one 1024-sample frame should take. At 64000 bit/s
            // and 44100 Hz, 1024*64000/44100/8 rounds to 186, so 372 bytes are allocated.
            // fillAudioBuffer reallocates per frame anyway.
            int estimatedLen = Math.round(1024F * mBitRate / mSampleRate / 8F);
            mAACFrame.realloc(estimatedLen * 2);
            mPiple = ParcelFileDescriptor.createPipe();
            mMediaRecorder.setOutputFile(mPiple[1].getFileDescriptor());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // The recorder holds its own copy of the write end, so the local one is closed here.
            mPiple[1].close();
        } catch (Exception e) {
            errType = ERROR_MEDIA_RECORDER_START;
            errMsg = e.getMessage();
        }
        // On failure the recorder is released and both pipe ends are closed. mMediaRecorder is
        // left null, which the worker checks to abort.
        if (errType != ERROR_OK) {
            if (mInfoListener != null) {
                mInfoListener.onProcessorError(errType, errMsg);
            }
            // Clear object
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.setOnErrorListener(null);
                    mMediaRecorder.setOnInfoListener(null);
                    mMediaRecorder.release();
                } catch (Exception e) {
                }
                mMediaRecorder = null;
            }
            if (mPiple != null) {
                IoUtils.closeQuietly(mPiple[0]);
                IoUtils.closeQuietly(mPiple[1]);
            }
        }
    }

    @Override
    public void onStart() {
        // Recorder setup and the blocking pipe reads both run on this thread, never on the
        // caller's.
        mWorkThread = new Thread(mWorkerRunnable, "AudioSource_WorkThread");
        mWorkThread.start();
        super.onStart();
    }

    private Runnable mWorkerRunnable = new Runnable() {
        @Override
        public void run() {
            prepare();
            if (mMediaRecorder == null) return;

            FileInputStream inputStream = new FileInputStream(mPiple[0].getFileDescriptor());
            long now, cnt = 0L;
            begin_ts_nanos = TimeStamp.timeStamp();
            long begin_ts_millis = begin_ts_nanos / 1000000;
            long pts;
            // Duration of one AAC frame in nanoseconds
            double t = (double) (SAMPLES_PER_FRAME * 1000000000L) / mSampleRate;
            while (isWorking()) {
                try {
                    // OK, we fill ADTS header first, and then the frame data.
                    // if there is no data to fill, we will block the thread
                    if (!fillAudioBuffer(inputStream)) continue;

                    // The timestamp comes from the frame count, not the clock, so spacing stays
                    // even whenever frames arrive. Frame 2 gets begin + 46439909 ns.
                    pts = begin_ts_nanos + (long)(t*cnt);
                    now = pts / 1000000;
                    if (cnt == 0) {
                        KewlLiveLogger.log("Audio begin pts=" + (now - begin_ts_millis));
                    }
                    if (cnt % 1000 == 0) {
                        // err is the synthetic pts minus the current clock in milliseconds, logged
                        // every 1000 frames to show drift.
                        KewlLiveLogger.log("Audio pts check. pts=" + (now - begin_ts_millis) + ", err=" + (now - TimeStamp.timeStamp() / 1000000));
                    }
                    cnt++;

                    mAACFrame.streamType(Frame.StreamType.AUDIO);
                    mAACFrame.dataFlag(0);
                    mAACFrame.timeStamp(pts);
                    mAACFrame.format(mAACFormat);
                    // OK, we got an encoded audio frame here, fire it.
                    onNewFrame(mAACFrame);
                } catch (IOException e) {
                    e.printStackTrace();
                    // the pipe is closed: MediaRecorder writes no more
                    break;
                }
            }
            // Clear object
            mMediaRecorder.reset();
            mMediaRecorder.release();
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(mPiple[0]);
            IoUtils.closeQuietly(mPiple[1]);
        }
    };

    /*
        BLOCK SYSCALL!
        returns the number of bytes filled, may less that len if <code>isWorking()</code> returns <code>false</code> during fill.
     */
    protected int fill(FileInputStream stream, byte[] buf, int offset, int len) throws IOException {
        // read may return fewer bytes than asked, so the loop keeps reading until len bytes arrive
        // or work stops. A negative result means the writer closed the pipe, and the resulting
        // IOException ends the worker loop. With len 0 it returns 0 without reading.
        int sum = 0, n;
        while (sum < len && isWorking()) {
            n = stream.read(buf, offset + sum, len - sum);
            if (n < 0) {
                throw new IOException("End of stream");
            } else {
                sum += n;
            }
        }
        return sum;
    }


    private boolean fillAudioBuffer(FileInputStream stream) throws IOException {
        int len;
        // A valid ADTS header
        do {
            if (!isWorking()) return false;
            // Reads two bytes at a time until they hold the 12-bit ADTS sync word, 0xFFF.
            fill(stream, mTemp, 0, 2);
        } while ((mTemp[0] & 0xff) != 0xff || ((mTemp[1] & 0xf0) != 0xf0));
        // Read the remain header part.
        if (!isWorking()) return false;
        // The lowest bit of byte 1 is protection_absent. For example, 0xF1 gives a 7-byte header
        // and 0xF0 gives 9 bytes, where the CRC follows.
        len = (mTemp[1] & 0x01) == 0x01 ? 7 : 9;
        fill(stream, mTemp, 2, len - 2);
        if (!isWorking()) return false;
        // Parse  the header
        int b0 = mTemp[0] & 0xff;
        int b1 = mTemp[1] & 0xff;
        int b2 = mTemp[2] & 0xff;
        int b3 = mTemp[3] & 0xff;
        int b4 = mTemp[4] & 0xff;
        int b5 = mTemp[5] & 0xff;

        // The 13-bit frame length is built from 2 bits of b3, all of b4 and the top 3 bits of b5.
        // With b3=0x80, b4=0x2E and b5=0x7F this gives 46<<3|3 = 371. After the 7-byte header is
        // subtracted below, 364 payload bytes remain.
        int dataLen = b3 & 3;
        dataLen <<= 8;
        dataLen |= b4 & 0xff;
        dataLen <<= 3;
        dataLen |= b5 >> 5 & 7;

        int profile = b2 >> 6 & 3;
        if (mForceUsingLC && profile != 1) {
            profile = 1;
        }

        // The ADTS profile field stores the audio object type minus one. With mForceUsingLC it
        // becomes 1, so the object type is 2.
        int aot = profile + 1;
        int sfi = b2 >> 2 & 0xf;

        // The channel configuration is 3 bits: bit 0 of b2 followed by the top two bits of b3.
        int ch = (b2 & 1) << 2;
        ch |= b3 >> 6 & 3;

        // Packs an AudioSpecificConfig: 5 bits of object type, 4 of frequency index and 4 of
        // channels, with 3 zero bits. With aot 2, sfi 4 and ch 2 this gives 4096+512+16 = 4624,
        // which is 0x1210.
        int esds = (aot & 0x1f) << 11
                | (sfi & 0x0f) << 7
                | (ch & 0x0f) << 3;
        // Built only once, from the first header. Later headers are parsed but do not change the
        // format.
        if (mAACFormat == null) {
            KewlLiveLogger.log("ADTS header: " + b0 + " " + b1 + " " + b2 + " " + b3 + " " + b4 + " " + b5);
            KewlLiveLogger.log("ADTS parsed: dataLen=" + dataLen + ", profile=" + profile + ", aot=" + aot + ", sfi=" + sfi + ", ch=" + ch + ". esds=" + esds);
            try {
                mAACFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, mChannels);
                mAACFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
                if (!mForceUsingLC) {
                    mAACFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aot);
                }
                ByteBuffer csd0 = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) esds);
                ((Buffer) csd0).rewind();
                mAACFormat.setByteBuffer("csd-0", csd0);
                ((Buffer) csd0).rewind();
                mAACFrame.update(csd0);
                ((Buffer) csd0).rewind();
                mAACFrame.streamType(Frame.StreamType.AUDIO);
                mAACFrame.dataFlag(MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                // Stamped 2 ms before the first data frame, whose pts is begin_ts_nanos, so the
                // config frame sorts first.
                mAACFrame.timeStamp(begin_ts_nanos - 2000000);
                mAACFrame.format(mAACFormat);
                onNewFrame(mAACFrame);
            } catch (Exception e) {
            }
        }
        // Now, fill the aac buffer
        dataLen -= len; // The ADTS frame length includes the header
        // The buffer gets 25% headroom so later frames that are a little larger do not all force a
        // reallocation.
        mAACFrame.realloc((int) (dataLen * 1.25));
        mAACFrame.dataSize(dataLen);
        fill(stream, mAACFrame.data(), 0, dataLen);

        // Returning isWorking keeps a frame cut short by a stop from being emitted.
        return isWorking();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        int err = ERROR_MEDIA_RECORDER_UNKNOWN;
        // Only a server-died error gets its own code. Every other error is reported as unknown,
        // with an empty message.
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            err = ERROR_MEDIA_RECORDER_DIED;
        }
        if (mInfoListener != null) {
            mInfoListener.onProcessorError(err, "");
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Nothing handle, just ignore
    }
}
