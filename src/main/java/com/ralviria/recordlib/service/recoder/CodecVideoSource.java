/*
 * Turns the H.264 output of an already configured MediaCodec encoder into FLV video tags and
 * queues them on a KsyRecordSender. start() posts prepare() to the work handler, which starts the
 * codec and sets the running flag. Each encodeFrame() then posts encodeFrame2() to the same
 * handler, which drains output buffers into a reused byte array until the codec has none ready.
 * SPS and PPS are parsed from each output until both are found, and unless a first-frame time was
 * passed in, the first IDR frame is preceded by a sequence header tag built from them. Later
 * frames are timestamped against a first-frame offset, and stop() clears the running flag and
 * stops the codec on the work handler thread.
 */
package com.ralviria.recordlib.service.recoder;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.cm.common.util.NetTimeHelper;
import com.cmcm.yuvutils.Yuv420Image;
import com.ralviria.recordlib.service.core.KSYFlvData;
import com.ralviria.recordlib.service.core.KsyMediaSource;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.KsyRecordSender;
import com.ralviria.recordlib.service.core.RecordSyncHelper;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.NaluInjector;

import java.nio.ByteBuffer;

public class CodecVideoSource extends KsyMediaSource {
    private final String TAG = "CodecVideoSource";

    /**
     * Filled by dequeueOutputBuffer in encodeFrame2() and reused for every output it drains.
     */
    private MediaCodec.BufferInfo mFrameBufferInfo;
    /**
     * Holds the current encoded output, including its start code; it grows but never shrinks, so
     * bytes past mFrameBufferInfo.size are left over from earlier frames.
     */
    private byte[] mFrameBuffer;

    private KsyRecordSender mKsyVideoSender;

    private int mWidth;
    private int mHeight;

    /**
     * Counts outputs longer than four bytes, capped at 10; only counts 1 to 4 add to mFrameInfo.
     */
    private int mFrameCount = 0;
    private StringBuilder mFrameInfo;

    /**
     * Each dequeueOutputBuffer call waits up to 10 ms (10000 microseconds) for output.
     */
    private static final int TIMEOUT_USEC = 10000;

    private MediaCodec mMediaCodec;
    private final KsyRecordClient.RecordHandler mHandler;
    private Handler mWorkHandler;

    private KsyRecordClientConfig mConfig;

    /**
     * Millisecond offset subtracted from codec timestamps; -1 means not yet computed, and it is
     * then set from the first IDR frame in encodeFrame2().
     */
    private long mFirstFramePts = -1;

    /**
     * A non-negative firstFramePts means the offset is already known, so no sequence header tag is
     * built and frames are stamped against the given offset right away.
     */
    public CodecVideoSource(KsyRecordSender sender,
                            MediaCodec mediaCodec,
                            Handler handler,
                            KsyRecordClientConfig config,
                            KsyRecordClient.RecordHandler mHandler,
                            long firstFramePts) {
        mMediaCodec = mediaCodec;
        mWorkHandler = handler;
        this.mHandler = mHandler;
        this.mConfig = config;

        this.mFirstFramePts = firstFramePts;
        this.mKsyVideoSender = sender;

        if (mFirstFramePts >= 0) {
            mIsSpsFrameSended = true;
        }
    }

    /**
     * Sync-clock time in ms that timestamps are based on; -1 means unset, and the first IDR then
     * uses the sync clock's time at that moment instead.
     */
    private long mVideoBegin = -1;

    /**
     * Only the first call after construction or clearVideoBegin() takes effect, so repeated calls
     * keep the earliest time.
     */
    public void initSetVideoBegin() {
        if (mVideoBegin == -1) {
            mVideoBegin = RecordSyncHelper.getInstance().getPresentationTimeMS();
            KewlLiveLogger.log("videoBegin pts=" + mVideoBegin);
        }
    }

    public void clearVideoBegin() {
        mVideoBegin = -1;
    }

    /**
     * Does nothing once stopped; the drain runs on the work handler, so it is serialised with
     * prepare() and with the codec stop posted by stop().
     */
    public void encodeFrame() {
        if (mRunning.get()) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    encodeFrame2();
                }
            });
        }
    }

    /**
     * Loops until dequeueOutputBuffer returns a negative value; the MediaCodec INFO_ codes are
     * negative, so a timeout or format change also ends this pass, and the next encodeFrame()
     * drains again.
     */
    public void encodeFrame2() {
        int encoderStatus;
        int outputbufferIndex;
        ByteBuffer encodedData;
        while (mRunning.get()) {
            outputbufferIndex = mMediaCodec.dequeueOutputBuffer(mFrameBufferInfo, TIMEOUT_USEC);
            if (outputbufferIndex < 0) {
                break;
            } else {
                encoderStatus = outputbufferIndex;
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    KewlLiveLogger.log("INFO_TRY_AGAIN_LATER "+encoderStatus);
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    KewlLiveLogger.log("INFO_OUTPUT_BUFFERS_CHANGED " + encoderStatus);
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    KewlLiveLogger.log("INFO_OUTPUT_FORMAT_CHANGED "+encoderStatus+" "+mMediaCodec.getOutputFormat());
                } else if (encoderStatus >= 0) {
                    // API 20 and below only offer the buffer array; newer releases hand out one
                    // buffer by index.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        encodedData = mMediaCodec.getOutputBuffers()[encoderStatus];
                    } else {
                        encodedData = mMediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (encodedData != null) {
                        // Grows to 25% above the needed size so slightly larger frames do not
                        // reallocate each time; an 80000-byte frame against a 62500-byte buffer
                        // allocates 100000 bytes.
                        if (mFrameBuffer == null || mFrameBufferInfo.size > mFrameBuffer.length) {
                            mFrameBuffer = null;
                            mFrameBuffer = new byte[(int) (mFrameBufferInfo.size * 1.25f)];
                        }
                        encodedData.get(mFrameBuffer, 0, mFrameBufferInfo.size);
                    }
                    // The codec buffer is returned right after the copy, before any FLV packing,
                    // so the encoder can reuse it.
                    mMediaCodec.releaseOutputBuffer(encoderStatus, false);
                    // Outputs of four bytes or fewer cannot hold a start code plus a NAL header,
                    // so they only feed the null counter below.
                    if (mFrameBuffer != null && mFrameBufferInfo.size > 4) {
                        long timeSpace = 0;
                        // Parsing repeats on each output until both parameter sets are known; the
                        // hex dump of that output becomes the start of the frame info string.
                        if (SPS == null || SPS.length == 0 || PPS == null || PPS.length == 0) {
                            getSPS_PPS(mFrameBuffer, mFrameBufferInfo.size, 0);
                            mFrameInfo = bytesToHexString(mFrameBuffer, mFrameBufferInfo.size);
                            KewlLiveLogger.log("CodecVideoSource first frame " + mFrameInfo.toString());
                        }

                        try {
                            // Counts 1 to 4 append the NAL header byte that follows the four-byte
                            // start code, so the listener sees the first dump plus four header
                            // types; exceptions here are swallowed so the logging never stops the
                            // frame from being sent.
                            if (mFrameCount > 0 && mFrameCount < 5) {
                                mFrameInfo = mFrameInfo.append(getHexString(mFrameBuffer[2 + 2]) + " ");
                            }
                            if (mFrameCount == 4 && mStartLiveListener != null) {
                                mStartLiveListener.onStartLive(mFrameInfo.toString());
                            }
                            if (mFrameCount < 10) {
                                mFrameCount++;
                            }
                        } catch (Exception e) {

                        }

                        // Assumes a four-byte start code, so the NAL header sits at index 4 and
                        // its low five bits give the H.264 NAL unit type.
                        int nalLen = mFrameBufferInfo.size - 4;  //去掉分隔头后的帧数据长度
                        int naluType = mFrameBuffer[4] & 0x1f;

                        // The sequence header goes out just once, right before the first IDR
                        // frame; frames that arrive earlier are dropped because mIsSpsFrameSended
                        // is still false.
                        if (!mIsSpsFrameSended && naluType == NALU_TYPE_IDR) {
                            final int sps_len = SPS.length;
                            final int pps_len = PPS.length;

                            //要加上 part1
                            byte[] p1 = {0x01, 0x42, (byte) 0xc0, 0x28, (byte) 0xff, (byte) 0xe1};
                            // Layout is six fixed bytes, a two-byte SPS length, the SPS, one byte
                            // holding 1, a two-byte PPS length, then the PPS; a 10-byte SPS and
                            // 4-byte PPS give 25 bytes, with the SPS at 8 to 17, the 1 at 18, the
                            // PPS length at 19 and the PPS at 21 to 24.
                            int len = 6 + 2 + sps_len + 1 + 2 + pps_len;
                            byte[] flv_body = new byte[len];
                            System.arraycopy(p1, 0, flv_body, 0, p1.length);
                            int16ToByteArray(sps_len, flv_body, 0 + p1.length);
                            System.arraycopy(SPS, 0, flv_body, p1.length + 2, sps_len);
                            flv_body[8 + sps_len] = 1;
                            int16ToByteArray(pps_len, flv_body, 9 + sps_len);
                            System.arraycopy(PPS, 0, flv_body, 11 + sps_len, pps_len);
                            // The header tag gets timestamp 0 and the first IDR a fixed timestamp
                            // of 5, with its start code skipped.
                            makeFlvFrame(flv_body, 0, len, true, 0);
                            makeFlvFrame(mFrameBuffer, 4, nalLen, false, 5);
                            // The offset makes later timestamps equal the base time plus elapsed
                            // codec time: a first IDR at 5000000 us with mVideoBegin 4200 gives an
                            // offset of 800, and a frame at 5033000 us then gets 5033 - 800 =
                            // 4233.
                            if (mFirstFramePts == -1) {
                                mFirstFramePts = mFrameBufferInfo.presentationTimeUs / 1000;
                                mFirstFramePts = mVideoBegin != -1 ? mFirstFramePts - mVideoBegin : mFirstFramePts - RecordSyncHelper.getInstance().getPresentationTimeMS();
                            }
                            mIsSpsFrameSended = true;
                        } else {
                            // Standalone SPS or PPS outputs are never sent as video frames.
                            if (mIsSpsFrameSended && naluType != NALU_TYPE_SPS && naluType != NALU_TYPE_PPS) {
                                timeSpace = mFrameBufferInfo.presentationTimeUs / 1000 - mFirstFramePts;
                                makeFlvFrame(mFrameBuffer, 4, nalLen, false, timeSpace);
                            }
                        }
                    } else {
                        // Logs at most once per 151 short outputs, with the time since the last
                        // such log followed by the count, then resets both.
                        if (mNullCount > 150) {
                            KewlLiveLogger.log("null count timeSpace " + (System.currentTimeMillis() - mLastNullLog) + mNullCount);
                            mNullCount = 0;
                            mLastNullLog = System.currentTimeMillis();
                        }
                        mNullCount++;
                    }
                }
            }
        }
    }

    /**
     * Produces two lowercase hex digits and a space per byte, e.g. {0x00, 0x1f} gives "00 1f ";
     * null input or a size of zero or less gives an empty builder.
     */
    public StringBuilder bytesToHexString(byte[] bytes, int size) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || size <= 0) {
            return stringBuilder;
        }
        try {
            for (int i = 0; i < size; i++) {
                stringBuilder.append(getHexString(bytes[i]) + " ");
            }
        } catch (Exception e) {

        }
        return stringBuilder;
    }

    private String getHexString(byte b) {
        String result;
        try {
            // Masking with 0xFF stops sign extension, so (byte) 0xE1 prints as "e1" rather than
            // "ffffffe1"; single digits get a leading zero.
            result = Integer.toHexString(b & 0xFF);
            if (result.length() < 2) {
                result = '0' + result;
            }
        } catch (Exception ex) {
            result = "  ";
        }
        return result;
    }
    private static final byte[] SEI_ROTATION_0 = {(byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x08, (byte) 0x00, (byte) 0x0A, (byte) 0x80};
    private static final byte[] SEI_ROTATION_90 = {(byte) 0x66, (byte) 0x2f, (byte) 0x03, (byte) 0x08, (byte) 0x00, (byte) 0x0A, (byte) 0x80};
    private static final byte[] SEI_ROTATION_180 = {(byte) 0x66, (byte) 0x2f, (byte) 0x03, (byte) 0x10, (byte) 0x00, (byte) 0x0A, (byte) 0x80};
    private static final byte[] SEI_ROTATION_270 = {(byte) 0x66, (byte) 0x2f, (byte) 0x03, (byte) 0x18, (byte) 0x00, (byte) 0x0A, (byte) 0x80};

    /**
     * Builds one complete FLV video tag: an 11-byte tag header, the body, then a four-byte
     * previous-tag-size trailer. Sizes of 4 or less, sizes of five times the bit rate or more, and
     * data running past the array are dropped silently.
     */
    private void makeFlvFrame(byte[] data, int offset, int size, boolean isConfigFrame, long PTS) {
        if (size < mBitRate * 5 && size > 4) {
            byte[] frame;
            if (offset + size > data.length) {
                return;
            }

            // For config frames this reads the first body byte rather than a NAL header; the
            // key-frame marker and frameType are chosen by isConfigFrame for them anyway.
            int naluType = data[offset] & 0x1f;

            long timestamp = 0;
            byte[] seiData = null;
            int buffOffset;
            if (isConfigFrame) {
                buffOffset = 0;
            } else {
                String keyframeInfo;
                // IDR frames carry an SEI with the keyframe time info
                if (naluType == NALU_TYPE_IDR && !TextUtils.isEmpty(keyframeInfo = getKeyframeInfo())
                        && (seiData = NaluInjector.seiKeyframeInfo(keyframeInfo)) != null) {
                    buffOffset = seiData.length;
                } else {
                    buffOffset = 0;
                }
                timestamp = PTS;
            }
            int streamAdditionCount = 0; // 4字节附加信息的计数
            // The five bytes cover frame type, packet type and the three-byte composition time,
            // and each non-config payload adds a four-byte length before it; a 1000-byte IDR with
            // 20 bytes of SEI gives flvLen 20 + 1000 + 5 + 4 + 4 = 1033 and a tag of 11 + 1033 + 4
            // = 1048 bytes.
            int flvLen = buffOffset + size + 5;
            if (buffOffset != 0) {
                flvLen += 4;
                streamAdditionCount++;
            }
            if (!isConfigFrame) {
                flvLen += 4;
                streamAdditionCount++;
            }

            frame = new byte[11 + flvLen + 4];
            // Tag type 9 marks FLV video.
            frame[0] = 9;

            int24ToByteArray(flvLen, frame, 1);

            int timeint = (int) timestamp;
            // FLV keeps the low 24 bits of the timestamp here and the high 8 bits in byte 7; the
            // stream id at 8 to 10 is zero.
            int24ToByteArray(timeint, frame, 4);

            frame[7] = (byte) (timestamp >> 24);
            int24ToByteArray(0, frame, 8);

            int flv_tag_offset = 11;
            //frame type
            if (isConfigFrame || naluType == NALU_TYPE_IDR) {
                frame[flv_tag_offset] = 23; //key frame
            } else {
                frame[flv_tag_offset] = 39; //inter frame
            }

            if (isConfigFrame) {
                frame[flv_tag_offset + 1] = 0; //sequence frame
            } else {
                frame[flv_tag_offset + 1] = 1; //not sequence frame
            }

            // The body starts at 16, after the five-byte video header, and the composition time at
            // 13 to 15 stays zero; in the 1048-byte example the SEI length goes at 16, the SEI at
            // 20 to 39, the frame length at 40 and the frame at 44 to 1043.
            if (!isConfigFrame) {
                int tmpOffset = flv_tag_offset + 5;
                if (buffOffset != 0) {
                    int32ToByteArray(buffOffset, frame, tmpOffset); // 前4个字节为附加信息的大小
                    if (seiData != null) {
                        System.arraycopy(seiData, 0, frame, tmpOffset + 4, seiData.length);
                    }
                    tmpOffset += buffOffset; // 加上附加信息的大小
                    tmpOffset += (streamAdditionCount - 1) * 4; // 每个附加信息都有4个字节的长度域
                }
                int32ToByteArray(size, frame, tmpOffset);
                System.arraycopy(data, offset, frame, tmpOffset + 4, size);
            } else {
                // Records how long after the client's start time the sequence header tag was
                // built.
                KsyRecordClient.mStartWaitTime = System.currentTimeMillis() - KsyRecordClient.mStartTime;
                System.arraycopy(data, offset, frame, flv_tag_offset + 5, size);
            }

            // The trailer holds the whole tag size without itself, 1044 in the example above.
            int32ToByteArray(frame.length - 4, frame, frame.length - 4);

            KSYFlvData ksyFlvData = new KSYFlvData();
            ksyFlvData.byteBuffer = frame;
            ksyFlvData.size = frame.length;
            ksyFlvData.dts = timeint;
            ksyFlvData.type = 11;
            // Config tags carry frameType NALU_TYPE_IDR; other tags carry their own NAL type.
            ksyFlvData.frameType = isConfigFrame ? NALU_TYPE_IDR : naluType;
            mKsyVideoSender.addToQueue(ksyFlvData, 6, isConfigFrame);
        }
    }

    /**
     * Runs on the work handler via start(). The codec is started before configMediaCodec is
     * applied, and the running flag is set only if both succeed; on failure the error listener
     * gets codes 2 and 11 and encodeFrame() stays a no-op.
     */
    @Override
    public void prepare() {
        mHandler.sendEmptyMessage(3);
        this.mWidth = mConfig.getVideoWidth();
        this.mHeight = mConfig.getVideoHeight();
        mBitRate = mConfig.getVideoBitRate();
        mFrameRate = mConfig.getVideoFrameRate();

        mFrameBufferInfo = new MediaCodec.BufferInfo();
        // The initial size comes from the bit rate; encodeFrame2() grows the buffer when a frame
        // does not fit.
        mFrameBuffer = new byte[(int) (mBitRate * 1.25f)];
        try {
            mMediaCodec.start();
            mConfig.configMediaCodec(mMediaCodec);
            mRunning.compareAndSet(false, true);
        } catch (Exception e) {
            if (mOnClientErrorListener != null) {
                mOnClientErrorListener.onClientError(2, 11);
            }
        }

        new StringBuilder("w = ").append(mWidth).append(" h = ").append(mHeight).append(" mBitRate = ").append(mBitRate)
                .append(" mFrameRate = ").append(mFrameRate);
        KewlLiveLogger.log("codec prepare end");
    }

    @Override
    public void start() {
        // Starting while already running is ignored; prepare() is posted so the codec starts on
        // the same thread that drains it.
        if (!mRunning.get()) {
            Yuv420Image.releaseBuffers();
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    prepare();
                }
            });
        }
    }

    @Override
    public void stop() {
        // compareAndSet lets only the first stop post the codec shutdown, which runs after drain
        // tasks already queued; those exit at once because mRunning is now false. The codec
        // reference is then dropped, so a later start() reaches prepare() without a codec and
        // reports the error.
        if (mRunning.compareAndSet(true, false)) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaCodec != null) {
                        try {
                            mMediaCodec.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mMediaCodec = null;
                }
            });
        }
    }

    @Override
    public void release() {
        KewlLiveLogger.log("codec release");
        close();
    }

    /**
     * stop() clears the running flag at once, so encodeFrame() posts no further drains before
     * mClockSync is cleared; the codec itself stops later on the work handler.
     */
    public void close() {
        KewlLiveLogger.log("codec close");
        stop();
        mClockSync.clear();
    }

    static private final int NALU_TYPE_IDR = 5;
    static private final int NALU_TYPE_SPS = 7;
    static private final int NALU_TYPE_PPS = 8;

    /**
     * Parameter sets as found in the stream, starting at the NAL header byte with no start code;
     * both stay null until getSPS_PPS() finds them.
     */
    private byte[] SPS = null;
    private byte[] PPS = null;
    private static final byte[] START_CODE = {0x00, 0x00, 0x00, 0x01};
    private static final byte[] NALU_SPS = {0x00, 0x00, 0x00, 0x01, 0x67};   //sps
    private static final byte[] NALU_PPS = {0x00, 0x00, 0x00, 0x01, 0x68};   //pps

    private int mBitRate = -1;
    private int mFrameRate = -1;

    /**
     * Once true, frames other than parameter sets are sent; it is set by the first IDR or by a
     * non-negative first-frame time in the constructor.
     */
    private boolean mIsSpsFrameSended = false;
    private volatile boolean mIsPaused = false;
    private int mNullCount = 0;
    private KsyRecordClient.StartLiveListener mStartLiveListener;
    private long mLastNullLog = 0;

    /**
     * Each set runs from just after its start code to the next start code, or to length if none
     * follows; a start code at 0, the SPS header at 4 and the next start code at 14 give a 10-byte
     * SPS at indexes 4 to 13. A set that is not found keeps its earlier value.
     */
    private void getSPS_PPS(byte[] input, int length, int start) {
        int spsIndex;
        int ppsIndex;

        // SPS 头索引
        spsIndex = findWithType(input, length, NALU_SPS, start, NALU_TYPE_SPS);
        if (spsIndex >= 0) {
            // keep the NAL header byte, skip only the start code
            spsIndex += START_CODE.length;
            int spsend = find(input, length, START_CODE, spsIndex + 1);
            int spslen = 0;
            if (spsend >= 0) {
                spslen = spsend - spsIndex;
            } else {
                spslen = length - spsIndex;
            }
            if (spslen > 0) {
                SPS = new byte[spslen];
                System.arraycopy(input, spsIndex, SPS, 0, spslen);
            }
        }

        // PPS 头索引
        ppsIndex = findWithType(input, length, NALU_PPS, start, NALU_TYPE_PPS);

        if (ppsIndex >= 0) {
            ppsIndex += START_CODE.length;
            int ppsend = find(input, length, START_CODE, ppsIndex + 1);
            int ppslen = 0;
            if (ppsend >= 0) {
                ppslen = ppsend - ppsIndex;
            } else {
                ppslen = length - ppsIndex;
            }
            if (ppslen > 0) {
                PPS = new byte[ppslen];
                System.arraycopy(input, ppsIndex, PPS, 0, ppslen);
            }
        }
    }

    /**
     * Scans source from start up to sourceLen for target, byte by byte, and returns the index
     * where the match began; null or empty input returns -1.
     */
    private static int find(byte[] source, int sourceLen, byte[] target,
                            int start) {
        if (source == null || target == null) {
            return -1;
        }
        if (source == null || sourceLen == 0) {
            return -1;
        }
        if (target.length == 0) {
            return -1;
        }
        int index = -1;
        int j = 0;
        byte first = target[j];
        for (int i = start; i < sourceLen; i++) {
            if (first == source[i]) {
                if (j == 0) {
                    index = i;
                } else if (j == target.length - 1) {
                    return index;
                }
                j++;
                first = target[j];
            } else {
                j = 0;
                index = -1;
                first = target[j];
            }
        }
        return index;
    }

    // 对比数组
    private static int findWithType(byte[] source, int sourceLen,
                                    byte[] target, int start, int type) {
        if (source == null || target == null) {
            return -1;
        }
        if (source == null || sourceLen == 0) {
            return -1;
        }
        if (target.length == 0) {
            return -1;
        }
        int index = -1;
        int j = 0;
        byte first = target[j];
        for (int i = start; i < sourceLen; i++) {
            if (first == source[i]) {
                if (j == 0) {
                    index = i;
                } else if (j == target.length - 1) {
                    return index;
                }
                j++;
                first = target[j];
            } else {
                // Unlike find(), when all but the last target byte have matched, it also accepts a
                // byte whose low five bits equal type, so 0x27 still matches the SPS pattern
                // because 0x27 & 0x1f is 7.
                if (j == target.length - 1 && (source[i]&0x1f) == type) {
                    return index;
                }
                j = 0;
                index = -1;
                first = target[j];
            }
        }
        return index;
    }

    /**
     * Only sets a volatile flag, and only while running; resume() clears it only if it is set.
     */
    public void pause() {
        if (!mRunning.get()) {
            return;
        }
        mIsPaused = true;
    }

    public void resume() {
        if (!mIsPaused) {
            return;
        }
        mIsPaused = false;
    }


    /**
     * Returns the timestamp offset in ms, or -1 until the first IDR has been handled when no
     * offset was passed to the constructor.
     */
    public long getFirstFrameTime() {
        return mFirstFramePts;
    }

    public void setStartLiveListener(KsyRecordClient.StartLiveListener startLiveListener) {
        this.mStartLiveListener = startLiveListener;
    }

    /**
     * Builds text such as "{et:123456}" from the network-corrected clock, or null when that clock
     * reports zero or less, in which case no SEI is added.
     */
    private String getKeyframeInfo() {
        long cts = NetTimeHelper.currentTimeMillis();
        return cts > 0 ? "{et:" + cts + "}" : null;
    }
}
