/*
 * Reverses the video track of the input file into an MP4 at the output path, using four
 * HandlerThreads chained as a pipeline. The decoder thread walks the input backward one keyframe
 * segment at a time and feeds those samples to the decoder. The cache thread drains decoded frames
 * into a DataCacheManager, which stores their bytes in a file and hands back timestamps newest
 * first. The encode thread re-encodes those frames as H.264 with mirrored timestamps, and the
 * write thread muxes the encoder output. Each stage is started by a message from the stage before
 * it, shares the codecs, cache manager and volatile run flags, and is halted by stop().
 */
package com.ralviria.recordlib.service.model.processor;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.cm.common.runtime.ApplicationDelegate;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 视频倒序
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaReverseProcessor {

	public static final String TAG = "MediaReverseProcessor";


	/**
	 * Message codes, each handled by exactly one worker thread's Handler; only MSG_DECODER_START
	 * is sent by start(), the rest are sent by the preceding stage.
	 */
	public static final int MSG_DECODER_START = 3;
	public static final int MSG_CACHE_START = 4;
	public static final int MSG_ENCODE_START = 5;
	public static final int MSG_WRITE_START = 6;

    /**
     * Error codes passed to OnReverseListener.error; codes 1-5 mark setup failures and 6-11
     * failures while a stage is running.
     */
    public static final int ERROR_MEDIAEXTRACTOR_INIT = 1;
    public static final int ERROR_DECODER_INIT = 2;
    public static final int ERROR_ENCODER_INIT = 3;
    public static final int ERROR_MUXER_INIT = 4;
    public static final int ERROR_DATACACHEMANAGER_INIT = 5;

    public static final int ERROR_WRITE_DATA = 6;
    public static final int ERROR_READ_DATA = 7;
    public static final int ERROR_DECODE_PROCESS = 8;
    public static final int ERROR_CACHE_PROCESS = 9;
    public static final int ERROR_ENCODE_PROCESS = 10;
    public static final int ERROR_WRITE_PROCESS = 11;

    /**
     * MediaFormat key read by getRotation and passed to the muxer as the orientation hint.
     */
    public static final String KEY_ROTATION="rotation-degrees";

	/**
	 * Wait of 10 ms used for every dequeue call on both codecs, so each loop wakes regularly to
	 * re-check its run flag.
	 */
	private static final int CODEC_TIMEOUT_US = 10000;

	/**
	 * Output codec type; it is also the type used when choosing the encoder.
	 */
	private static final String MIME = "video/avc";
	private static final String FILE_SUFFIX = ".yuv"; // 文件后缀


	/**
	 * Invoked from the worker threads, never from the thread that called start().
	 */
	private OnReverseListener onReverseListener;

	private String mInPath;
	private String mOutPath;

	private HandlerThread mDecoderThread;
	private Handler mDecoderHandler;
	/**
	 * Run flags for the four loops; each is set true when its thread is created and cleared by
	 * stop(), and volatile so the worker threads see the change.
	 */
	private volatile boolean isDecode;

	private HandlerThread mCacheThread;
	private Handler mCacheHandler;
	private volatile boolean isCache;

	private HandlerThread mEncodeThread;
	private Handler mEncodeHandler;
	private volatile boolean isEncode;

	private HandlerThread mWriteThread;
	private Handler mWriteHandler;
	private volatile boolean isWrite;


	/**
	 * Supplies the video track index and format that initMediaExtractor uses to set up mExtractor.
	 */
	private MediaInfoParser mInfoParser;

	private MediaExtractor mExtractor;
	private MediaFormat mExtractorFormat; // 获取视频文件的信息和视频格式

	private MediaCodec mDecoder;


	private MediaCodec mEncoder;
	/**
	 * The encoder's actual output format, captured in onWrite on INFO_OUTPUT_FORMAT_CHANGED and
	 * needed by initMuxer to add the track.
	 */
	private MediaFormat mEncodeFormat;

	/**
	 * The decoder's actual output format; onEncode takes width, height and color format from it,
	 * so the encode stage starts only after it is set.
	 */
	private MediaFormat mDecoderFormat;

	// Muxer 将编码的 H.264视频数据 转化为 MP4合成
	private MediaMuxer mMuxer;
	private int mVideoTrackIndex;



	/**
	 * Video duration in microseconds, from the track's durationUs; also used to estimate the bit
	 * rate.
	 */
	private long mVideoDuration;


	/**
	 * Timestamp of the first video sample; onDecode stops walking backward once the segment
	 * starting here has been decoded.
	 */
	private long mBeginSimpleTime;
	/**
	 * Timestamp of the last video sample with a positive time; decoding starts from its keyframe
	 * and output timestamps are mirrored around it.
	 */
	private long mEndSimpleTime;

	/**
	 * Keyframe times of the previously decoded segment and the current one during the backward
	 * walk in onDecode; -1 until the first keyframe is read.
	 */
	private long mLastSimpleTime = -1;
	private long mCurSimpleTime = -1;

    /**
     * Created on the decoder thread, filled by the cache thread and read by the encode thread; its
     * own methods synchronize that access.
     */
    private DataCacheManager mDataCacheManager;

	/**
	 * Only stores the paths; no file or codec is touched until start().
	 */
	public MediaReverseProcessor(String inPath, String outPath) {
		mInPath = inPath;
		mOutPath = outPath;
	}


	public void setOnReverseListener(OnReverseListener onReverseListener) {
		this.onReverseListener = onReverseListener;
	}

	public OnReverseListener getOnReverseListener() {
		return onReverseListener;
	}

	/**
	 * Thrown from start() on the caller's thread when checkFile rejects the input path.
	 */
	public class FileNotExistsException extends RuntimeException {

		public FileNotExistsException(String inPath) {
			super("路径: "+inPath+" 文件不存在！");
		}

	}

    /**
     * Wall-clock milliseconds when start() ran; endTime below is set when the muxer finishes.
     */
    long startTime;

    /**
     * Threads are created decoder first, but the decoder thread only sends MSG_CACHE_START after
     * its slow setup, and later stages are likewise triggered from upstream. The call returns at
     * once; completion is signalled through the listener.
     */
    public void start(){
		startTime = System.currentTimeMillis();
		if (!checkFile(mInPath)) {
			throw new FileNotExistsException(mInPath);
		}
        toDecoder();
        toCache();
        toEncode();
        toWrite();

	}

    /**
     * The finally block stops and releases the encoder on the write thread once onWrite returns,
     * whether it finished, failed or was stopped, because this is the last stage that reads
     * encoder output.
     */
    private void toWrite() {
        isWrite = true;
        mWriteThread = new HandlerThread("WriteThread");
        mWriteThread.start();
        mWriteHandler = new Handler(mWriteThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WRITE_START:
                        try {
                            onWrite();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (onReverseListener != null) {
                                onReverseListener.error(ERROR_WRITE_PROCESS,"编码写文件出错了 " + e);
                            }
                        } finally {
                            if (mEncoder != null) {
                                mEncoder.stop();
                                mEncoder.release();
                            }
                        }
                        break;
                }
            }
        };
    }

	/**
	 * Returns 0 when the format is null or has no rotation entry, since getInteger throws for a
	 * missing key and that exception is caught here.
	 */
	public int getRotation(MediaFormat format) {
		if (format != null) {
			try {
				return format.getInteger(KEY_ROTATION);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Must run after the encoder has reported its output format, because addTrack uses
	 * mEncodeFormat. If a muxer already exists it is left untouched and true is returned. On
	 * IOException false is returned and onWrite reports ERROR_MUXER_INIT.
	 */
	private boolean initMuxer() {
		if (mMuxer == null) {
			try {
				mMuxer = new MediaMuxer(mOutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				mVideoTrackIndex = mMuxer.addTrack(mEncodeFormat);
                int rotation = getRotation(mExtractorFormat);
				mMuxer.setOrientationHint(rotation);

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}


		return true;
	}

    /**
     * Exceptions from onEncode are only reported here; the encoder itself is released by the write
     * thread's handler.
     */
    private void toEncode() {
        isEncode = true;
        mEncodeThread = new HandlerThread("EncodeThread");
        mEncodeThread.start();
        mEncodeHandler = new Handler(mEncodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ENCODE_START:
                        try {
                            onEncode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (onReverseListener != null) {
                                onReverseListener.error(ERROR_ENCODE_PROCESS,"编码出错了 " + e);
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * The decoder is stopped and released in the finally block after onCache returns, because this
     * thread drains the last decoder output; the decoder thread has already queued end of stream
     * by then.
     */
    private void toCache() {
        isCache = true;
        mCacheThread = new HandlerThread("CacheThread");
        mCacheThread.start();
        mCacheHandler = new Handler(mCacheThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CACHE_START:
                        try {
                            onCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (onReverseListener != null) {
                                onReverseListener.error(ERROR_CACHE_PROCESS,"解码存储出错了 " + e);
                            }
                        } finally {
                            if (mDecoder != null) {
                                mDecoder.stop();
                                mDecoder.release();
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * On MSG_DECODER_START the handler prepares the extractor, decoder and a cache of at least 100
     * frames, then configures and starts the decoder before waking the cache thread. onDecode then
     * blocks this thread until end of stream or stop(). Every path that falls through releases the
     * extractor at the end; the cache-failure path releases it itself before returning.
     */
    private void toDecoder() {
        isDecode = true;
        mDecoderThread = new HandlerThread("DecoderThread");
        mDecoderThread.start();
        mDecoderHandler = new Handler(mDecoderThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DECODER_START:
                        if (initMediaExtractor()) {
                            if (initDecoder()) {
                                try {
                                    mDataCacheManager = new DataCacheManager(100);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    if (onReverseListener != null) {
                                        onReverseListener.error(ERROR_DATACACHEMANAGER_INIT,"DataCacheManager初始化失败！");
                                    }
                                    releaseExtractor();
                                    return;
                                }
                                mDecoder.configure(mExtractorFormat, null, null, 0);
                                mDecoder.start();
                                if (mCacheHandler != null) {
                                    mCacheHandler.sendEmptyMessage(MSG_CACHE_START);
                                }
                                try {
                                    onDecode();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (onReverseListener != null) {
                                        onReverseListener.error(ERROR_DECODE_PROCESS,"解码失败！" + e);
                                    }
                                }
                            } else {
                                if (onReverseListener != null) {
                                    onReverseListener.error(ERROR_DECODER_INIT,"解码器初始化失败！");
                                }
                            }
                        } else {
                            if (onReverseListener != null) {
                                onReverseListener.error(ERROR_MEDIAEXTRACTOR_INIT,"MediaExtractor初始化失败！");
                            }
                        }
                        releaseExtractor();
                        break;
                }
            }
        };
        mDecoderHandler.sendEmptyMessage(MSG_DECODER_START);
    }

    private void releaseExtractor() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }

    /**
     * Opens the input twice: MediaInfoParser supplies the video track and format, while mExtractor
     * is used for reading. Returns false if parsing fails or there is no video track. The first
     * sample time is read right after selecting the track. The extractor then seeks to the last
     * keyframe at or before the duration and advances to the end, keeping the last positive sample
     * time. getSampleTime returns -1 past the end, so that value never overwrites mEndSimpleTime.
     */
    private boolean initMediaExtractor(){
		if (mInfoParser == null) {
			mInfoParser = new MediaInfoParser();
		}
		try {
			mInfoParser.initDataSource(mInPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (!mInfoParser.hasVideo()) {
			return false;
		}
		if (mExtractor == null) {
			mExtractor = new MediaExtractor();
		}
		try {
			mExtractor.setDataSource(mInPath);
			mExtractorFormat = mInfoParser.getVideoFormat();
			mExtractor.selectTrack(mInfoParser.getVideoTrackIndex());
			mBeginSimpleTime = mExtractor.getSampleTime();
			mVideoDuration = mInfoParser.getVideoFormat().getLong("durationUs");
			mExtractor.seekTo(mVideoDuration, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			long tempEndSimpleTime = 0;
			do {
				tempEndSimpleTime = mExtractor.getSampleTime();
				if (tempEndSimpleTime > 0) {
					mEndSimpleTime = tempEndSimpleTime;
				}
			} while (mExtractor.advance());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}


	}

    /**
     * Returns false when the extractor format is missing or a decoder already exists. Without a
     * color format in the input format, the platform default decoder for the MIME type is opened
     * briefly only to learn its name; otherwise findCodec picks a decoder that lists that color
     * format.
     */
    private boolean initDecoder(){
		if (mExtractorFormat != null && mDecoder == null) {
			String mimeType = mExtractorFormat.getString(MediaFormat.KEY_MIME);
			int colorFormat = 0;
			try {
				colorFormat = mExtractorFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
			} catch (Exception ignored) {}
			String codecName = null;

			if (colorFormat == 0) {
				try {
					MediaCodec mediaCodec = MediaCodec.createDecoderByType(mimeType);
					codecName = mediaCodec.getCodecInfo().getName();
					mediaCodec.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				codecName = findCodec(colorFormat, mimeType, false);
			}
			try {
				mDecoder = MediaCodec.createByCodecName(codecName);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

    /**
     * Decodes the video backward one keyframe segment at a time. Each segment is fed forward from
     * its keyframe until the extractor reaches the next segment's keyframe or the end, then it
     * seeks 1 ms before the current keyframe to reach the previous one. Example with keyframes at
     * 0 s, 1 s and 2 s: it feeds 2 s to the end, then 1 s up to 2 s, then 0 s up to 1 s. It then
     * lands on 0 s again, which equals mBeginSimpleTime, and queues end of stream.
     */
    private void onDecode() {
        mExtractor.seekTo(mEndSimpleTime,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        boolean isExtractorEOS = false;
        boolean isNeedSeek = true;
        int dataSize = 0;
        // Sized from KEY_MAX_INPUT_SIZE; if the format lacks that key, getInteger throws and the
        // handler reports ERROR_DECODE_PROCESS.
        ByteBuffer inputBuffer = ByteBuffer.allocate(mExtractorFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        do {
            // 本轮需要向前 seek，不送入解码器
            boolean isSeekBack = false;
            // isNeedSeek means a new sample must be read. It stays false when no decoder input
            // buffer was free, so the next round retries the sample already held in inputBuffer
            // instead of skipping it.
            if (!isExtractorEOS&& isNeedSeek){
                inputBuffer.clear();
                dataSize = mExtractor.readSampleData(inputBuffer, 0);
                if (dataSize >= 0) {
                    // The flags are compared for equality with SAMPLE_FLAG_SYNC, so only plain
                    // keyframe samples start or end a segment here.
                    if (mExtractor.getSampleFlags() ==  MediaExtractor.SAMPLE_FLAG_SYNC) {
                        if (mExtractor.getSampleTime() == mLastSimpleTime) {
                            // 读到上一段的关键帧，seek 到更前面的关键帧
                            isSeekBack = true;
                        } else {
                            // The previous segment started at the first sample, so the whole file
                            // has been fed; end of stream is queued instead of this sample.
                            if (mCurSimpleTime == mBeginSimpleTime) {
                                isExtractorEOS = true;
                            }
                            mLastSimpleTime = mCurSimpleTime;
                            mCurSimpleTime = mExtractor.getSampleTime();
                        }
                    }
                } else {
                    // A negative size means the extractor ran past the last sample while feeding
                    // the final segment, which also ends that segment.
                    isSeekBack = true;
                }
                if(isSeekBack){
                    // Example: with mCurSimpleTime 1,000,000 µs this seeks to 999,000 and so to
                    // the keyframe before; at 0 the target is clamped to 0, which lands on the
                    // first keyframe again and triggers the end check above.
                    mExtractor.seekTo(mCurSimpleTime-1000 >0? mCurSimpleTime-1000:0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    isNeedSeek = true;
                } else {
                    isNeedSeek = false;
                }

            }

            if (!isSeekBack) {
                int inputBufferIndex = mDecoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
                if (inputBufferIndex >= 0) {
                    if (isExtractorEOS){
                        mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        return;
                    }
                    ByteBuffer inputBuffer2 = mDecoder.getInputBuffers()[inputBufferIndex];
                    inputBuffer2.put(inputBuffer);
                    // The timestamp is read before advance(), so it belongs to the sample just
                    // copied; advance() then moves on and the next round reads a new sample.
                    mDecoder.queueInputBuffer(inputBufferIndex, 0, dataSize, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                    isNeedSeek = true;
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (isDecode);
    }

    /**
     * Drains decoder output until the end-of-stream flag appears, then flushes the cache with an
     * end marker so the encode thread knows to finish. Each frame is copied out and stored with
     * isFirstFrame true, which reverses the frame order within every decoded segment. putData is
     * retried every 50 ms while it returns false, holding the decoder back until the encode thread
     * has read enough.
     */
    private void onCache() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (isCache) {
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US);
            // The flag is checked before the index so that an end-of-stream buffer ends the loop
            // even when it carries no data.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mDataCacheManager.flush(true);
                return;
            }
            if (outputBufferIndex >= 0) {
                ByteBuffer buffer = mDecoder.getOutputBuffers()[outputBufferIndex];
                if (bufferInfo.size > 0) {
                    buffer.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
                    byte[] data = new byte[bufferInfo.size];
                    buffer.get(data, 0, bufferInfo.size);
                    if (mDataCacheManager != null) {
                        try {
                            while (!mDataCacheManager.putData(data, bufferInfo.presentationTimeUs, true) && isCache) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (onReverseListener != null) {
                                onReverseListener.error(ERROR_WRITE_DATA,"putData error");
                            }
                            return;
                        }

                    }

                }
                // The buffer is returned only after its bytes were copied, so the decoder cannot
                // reuse it while putData is still waiting.
                mDecoder.releaseOutputBuffer(outputBufferIndex, false);
            } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                // The encoder is configured from this format, so the encode stage is started here
                // rather than earlier.
                mDecoderFormat = mDecoder.getOutputFormat();
                if (mEncodeHandler != null) {
                    mEncodeHandler.sendEmptyMessage(MSG_ENCODE_START);
                }
            }else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds an H.264 encoder whose input color format equals the decoder's output color format,
     * so decoded bytes are passed through unchanged. The write stage starts only after the encoder
     * is running. Frames are then pulled from the cache, newest first, each time an input buffer
     * is free.
     */
    private void onEncode() {
        if (!initEncoder()) {
            if (onReverseListener != null) {
                onReverseListener.error(ERROR_ENCODER_INIT,"编码器初始化失败！");
            }
            return;
        }
        int width = mDecoderFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = mDecoderFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // Falls back to 20 frames per second when the input format lacks a frame rate.
        int frameRate = 20;
        try {
            frameRate = mExtractorFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int bitRate = 0;
        try {
            bitRate = mExtractorFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Estimates the bit rate from file size and whole seconds. Example: a 30,000,000-byte file
        // lasting 12.5 s gives 30,000,000 × 8 / 12 = 20,000,000 bps. Clips shorter than one second
        // skip this and get the 2,000,000 bps default below.
        if (bitRate == 0 && mVideoDuration / 1000000l > 0) {
            File file = new File(mInPath);
            bitRate = (int) (file.length() * 8 / (mVideoDuration / 1000000l));
        }
        // 防止码率获取失败
        if (bitRate == 0) {
            bitRate = 2 * 1000000;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mDecoderFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 关键帧间隔时间
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();

        if (mWriteHandler != null) {
            mWriteHandler.sendEmptyMessage(MSG_WRITE_START);
        }
        while (isEncode) {
            ByteBuffer[] buffers = mEncoder.getInputBuffers();
            int inputBufferIndex = mEncoder.dequeueInputBuffer(CODEC_TIMEOUT_US); // 等待编码
            if (inputBufferIndex >= 0) {
                ByteBuffer buffer = buffers[inputBufferIndex];
                buffer.clear();
                ByteInfo byteInfo = null;
                try {
                    // Polls every 50 ms; getData returns null until enough frames are ready or the
                    // cache is flushed, and the loop also ends when stop() clears isEncode.
                    while ((byteInfo = mDataCacheManager.getData()) == null && isEncode) {
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onReverseListener != null) {
                        onReverseListener.error(ERROR_READ_DATA,"getData error");
                    }
                    return;
                }
                if (byteInfo != null && byteInfo.len > 0) {
                    // 将需要编码的数据拷入编码器输入队列
                    buffer.put(byteInfo.data, 0, byteInfo.len);
                    // 用结束时间减去帧时间得到倒序后的时间戳
                    mEncoder.queueInputBuffer(inputBufferIndex, 0, byteInfo.len, mEndSimpleTime - byteInfo.simpleTime > 0 ? mEndSimpleTime - byteInfo.simpleTime : 0, 0);
                } else if (byteInfo != null && byteInfo.len == -1) {
                    // 过程结束
                    mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only creates an encoder when none exists, so it returns true only for the call that made
     * one. The platform default AVC encoder is taken if it lists semi-planar YUV420, or else
     * planar. Otherwise findCodec scans all encoders for semi-planar, then planar. If no name is
     * found, mEncoder stays null and onEncode reports ERROR_ENCODER_INIT.
     */
    private boolean initEncoder() {
        if (mEncoder == null) {
            String encoderName = null;

            // do hw encoder preinit
            MediaCodecInfo encoderCodecInfo = null;
            try {
                MediaCodec mediaCodec = MediaCodec.createEncoderByType(MIME);
                encoderCodecInfo = mediaCodec.getCodecInfo();
                mediaCodec.release();
            } catch (Exception ignored) {

            }

            if (encoderCodecInfo != null) {
                MediaCodecInfo.CodecCapabilities capabilities = encoderCodecInfo.getCapabilitiesForType(MIME);
                for (int i = 0; i < 2 && encoderName == null; i++) {
                    int mColorFormat = yuv420ColorFormat(i == 0);
                    for (int result : capabilities.colorFormats) {
                        if (result == mColorFormat) {
                            encoderName = encoderCodecInfo.getName();
                            break;
                        }
                    }
                }
            }

            if (encoderName == null) {
                for (int i = 0; i < 2 && encoderName == null; i++) {
                    encoderName = findCodec( yuv420ColorFormat(i == 0), MIME, true);
                }
            }

            if (encoderName != null) {
                try {
                    mEncoder = MediaCodec.createByCodecName(encoderName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return mEncoder != null;
        }
        return false;
    }

    /**
     * The muxer is created when the encoder reports its output format, because the track needs
     * that format. Encoded buffers with data go to that track. On the end-of-stream flag the muxer
     * is stopped, released and nulled, so stop() will not stop it a second time, and then onFinish
     * is called on this thread.
     */
    private void onWrite() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (isWrite) {
            int outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US); // 等待写入
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mMuxer.stop();
                mMuxer.release();
                mMuxer = null;
                if (onReverseListener != null) {
                    onReverseListener.onFinish();
                }
                endTime = System.currentTimeMillis();
                return;
            }
            if (outputBufferIndex >= 0) {
                ByteBuffer buffer = mEncoder.getOutputBuffers()[outputBufferIndex];
                if (bufferInfo.size > 0) {
                    mMuxer.writeSampleData(mVideoTrackIndex, buffer, bufferInfo);
                    buffer.clear();
                }

                mEncoder.releaseOutputBuffer(outputBufferIndex, false);

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mEncodeFormat = mEncoder.getOutputFormat();
                if (initMuxer()) {
                    mMuxer.start();
                } else {
                    if (onReverseListener != null) {
                        onReverseListener.error(ERROR_MUXER_INIT,"MediaMuxer初始化失败！");
                    }
                    // Returning here ends the write stage; the encoder is still released by the
                    // handler's finally block.
                    return;
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    long endTime;

    /**
     * Location of one frame inside the cache file: its decoded timestamp, byte offset and length.
     */
    public static class DataCache {
        public long simpleTime;
        public long offset;
        public int size;
        public boolean isReaded;

        public DataCache(long simpleTime, long offset, int size) {
            this.simpleTime = simpleTime;
            this.offset = offset;
            this.size = size;
        }
    }

    /**
     * Buffers decoded frames in one file and releases their timestamps in playback-reversed order.
     * Timestamps of the segment being filled wait in mSimpleTimesTemp. They move to mSimpleTimes,
     * the list getData reads, when a lower timestamp shows a new segment began, or on flush.
     * putData, flush and getData are synchronized because the cache thread writes while the encode
     * thread reads.
     */
    public static class DataCacheManager {

        public static final int FLAG_DATA_EOS = -1;

        private int mMinCacheFrameCount;

        /**
         * Default location in the application cache directory, replaced when the constructor
         * receives a non-null path.
         */
        private String mCachePath = new File(ApplicationDelegate.getApplication().getCacheDir().getPath(), "frame_cache.dat").getPath();

		/**
		 * Separate read and write handles on the same file keep independent positions, so reading
		 * a frame does not move the write position.
		 */
		private RandomAccessFile mWriteFile;

		private RandomAccessFile mReadFile;

        /**
         * Maps each timestamp to its place in the file; the reversed comparator orders keys
         * descending, though only get and put are used.
         */
        private Map<Long, DataCache> cacheMap;


        private boolean isFlush;

        private long offset;

        private LinkedList<Long> mSimpleTimes = new LinkedList<>();
        private LinkedList<Long> mSimpleTimesTemp = new LinkedList<>();

        /**
         * Index of the next entry of mSimpleTimes for getData; the list is never trimmed, so the
         * unread count is size minus this index.
         */
        private int mReadIndex;

        private long curSimpleTime = -1;

        private long firstSimpleTime = -1;

        private long lastSimpleTime = -1;


        /**
         * Any file already at the cache path is deleted first so no earlier frames are read back.
         * Opening either handle can throw FileNotFoundException, which the decoder thread reports
         * as ERROR_DATACACHEMANAGER_INIT.
         */
        public DataCacheManager(int minCacheFrameCount, String cachePath) throws FileNotFoundException {
            this.mMinCacheFrameCount = minCacheFrameCount;

            cacheMap = new TreeMap<Long, DataCache>(new Comparator<Long>() {
                @Override
                public int compare(Long o1, Long o2) {
                    return o2.compareTo(o1);
                }
            });

            if (cachePath != null) {
                mCachePath = cachePath;
            }
            File file = new File(mCachePath);
            if (file.exists()) {
                file.delete();
            }

            mWriteFile = new RandomAccessFile(mCachePath, "rw");
            mReadFile = new RandomAccessFile(mCachePath, "r");
        }

        public DataCacheManager(int minCacheFrameCount) throws FileNotFoundException {
            this(minCacheFrameCount, null);
        }

        /**
         * Stores frames in arrival order with the same back-pressure check and segment
         * bookkeeping.
         */
        public boolean putData(byte[] data, long simpleTime) throws IOException {
            return putData(data, simpleTime, false);
        }

        /**
         * Returns false, storing nothing, when at least twice the minimum frame count is unread;
         * callers retry. A frame whose timestamp equals the first timestamp of the segment before
         * the current one is ignored but still reports true. With isFirstFrame true, a timestamp
         * lower than the previous one publishes the finished segment, and each frame is prepended,
         * so the segment is released newest first. Example: segment 1.0, 1.1, 1.2 s is released as
         * 1.2, 1.1, 1.0. Without the flag, frames keep arrival order.
         */
        public synchronized boolean putData(byte[] data, long simpleTime, boolean isFirstFrame) throws IOException {
            boolean ret = true;
            if (simpleTime != lastSimpleTime){
                if (isFirstFrame) {
                    if (simpleTime < curSimpleTime) {
                        mSimpleTimes.addAll(mSimpleTimesTemp);
                        mSimpleTimesTemp.clear();
                        if (mSimpleTimes.size()- mReadIndex >= mMinCacheFrameCount*2) {
//                            未读数据已达到最小缓存帧数的2倍，暂不写入
                            return false;
                        }

                    }

                    if (mSimpleTimesTemp.size() == 0) {
//                        第一次加入数据,需要分离最后时间戳
                        lastSimpleTime = firstSimpleTime;
                        firstSimpleTime = simpleTime;
                    }
                    mSimpleTimesTemp.add(0,simpleTime);
                    curSimpleTime = simpleTime;
                } else {
                    if (mSimpleTimes.size()- mReadIndex >= mMinCacheFrameCount*2) {
//                            未读数据已达到最小缓存帧数的2倍，暂不写入
                        return false;
                    }

                    if (mSimpleTimesTemp.size() == 0) {
//                        第一次加入数据,需要分离最后时间戳
                        lastSimpleTime = firstSimpleTime;
                        firstSimpleTime = simpleTime;
                    }
                    mSimpleTimesTemp.add(simpleTime);
                    curSimpleTime = simpleTime;
                }
                // Writing restarts at file offset 0 whenever the entry count is a multiple of
                // three times the minimum: with 100 this happens at 0, 300, 600 entries. The file
                // therefore holds roughly that many frames, and later writes reuse the space of
                // older ones.
                if (cacheMap.size() % (mMinCacheFrameCount * 3) == 0) {
                    // 内存中有(mMinCacheFrameCount*3)帧，就重置offset
                    offset = 0;
                }
                long size = data.length;
                DataCache dataCache = new DataCache(simpleTime, offset, (int) size);
                mWriteFile.seek(offset);
                mWriteFile.write(data, 0, (int) size);
                offset += size;
                cacheMap.put(simpleTime, dataCache);
            }
            return ret;
        }



        public void flush() {
            flush(false);
        }

        /**
         * Publishes the frames still waiting in the current segment; with isAddTail an end marker
         * is appended after them. Setting isFlush lets getData release frames even when fewer than
         * the minimum are ready.
         */
        public synchronized void flush(boolean isAddTail) {
            mSimpleTimes.addAll(mSimpleTimesTemp);
            mSimpleTimesTemp.clear();
            if (isAddTail) {
                mSimpleTimes.add(Long.valueOf(FLAG_DATA_EOS));
            }
            isFlush = true;
        }

        /**
         * Returns null until at least the minimum number of timestamps is published or the cache
         * is flushed, and also once every published entry has been read. The end marker yields a
         * ByteInfo with len -1 and no data. If a timestamp has no entry, the index still advances
         * and null is returned, so that frame is skipped.
         */
        public synchronized ByteInfo getData() throws IOException {
            ByteInfo byteInfo = null;

            if ((mSimpleTimes.size() >= mMinCacheFrameCount || isFlush)&& mSimpleTimes.size() > mReadIndex) {

                Long simpleTime = mSimpleTimes.get(mReadIndex++);

                if (simpleTime == FLAG_DATA_EOS){
                    return new ByteInfo(null, -1, 0L);
                }

                DataCache dataCache = cacheMap.get(simpleTime);
                if (dataCache != null) {
                    byte[] data = new byte[dataCache.size];
                    mReadFile.seek(dataCache.offset);
                    mReadFile.read(data, 0, dataCache.size);
                    byteInfo = new ByteInfo(data, dataCache.size, dataCache.simpleTime);

                }
            }

            return byteInfo;
        }

        /**
         * Clears the indexes and rewinds both file handles; bytes already in the file are left in
         * place.
         */
        public void reset() throws IOException {
            cacheMap.clear();
            mSimpleTimes.clear();
            mSimpleTimesTemp.clear();
            mReadFile.seek(0);
            mWriteFile.seek(0);
            isFlush = false;
        }

        /**
         * Closes both file handles and deletes the cache file.
         */
        public void release() {
            cacheMap.clear();
            mSimpleTimesTemp.clear();
            mSimpleTimes.clear();
            if (mReadFile != null) {
                try {
                    mReadFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mWriteFile != null) {
                try {
                    mWriteFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File file = new File(mCachePath);
            if (file.exists()) {
                file.delete();
            }
        }

    }

	/**
	 * One frame handed from the cache to the encoder; simpleTime is the original decoded
	 * timestamp, not the reversed one.
	 */
	public static class ByteInfo {
		public byte[] data;
		public int len; // 为-1标志读取结束
		public long simpleTime;

		public ByteInfo(byte[] data, int len, long simpleTime) {
			this.data = data;
			this.len = len;
			this.simpleTime = simpleTime;
		}
	}

	/**
	 * Scans every codec of the requested role for one that supports the MIME type
	 * case-insensitively and lists the given color format. The first such codec whose name passes
	 * isBadCodecChoice is returned. Otherwise the last matching codec rejected by that check is
	 * used, and null comes back when nothing matches.
	 */
	public String findCodec(int mColorFormat, String mime, boolean isEncoder) {
        MediaCodecInfo foundInfo = null;
        MediaCodecInfo foundBadInfo = null;
        for (int n = 0; n < MediaCodecList.getCodecCount() && foundInfo == null; n++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(n);
            if (isEncoder && !info.isEncoder()) {
                continue;
            } else if (!isEncoder && info.isEncoder()) {
                continue;
            }
            boolean supportedTypeFound = false;

            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    supportedTypeFound = true;
                    break;
                }
            }
            if (!supportedTypeFound) {
                continue;
            }

            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime);
            for (int c : capabilities.colorFormats) {
                if (c == mColorFormat) {
                    if (isBadCodecChoice(info.getName())) {
                        foundBadInfo = info;
                        continue;
                    }
                    foundInfo = info;
                    break;
                }
            }
        }

        if (foundInfo == null && foundBadInfo != null) {
            foundInfo = foundBadInfo;
        }

        return foundInfo != null ? foundInfo.getName() : null;
    }

	/**
	 * Codecs whose names start with this prefix are used only when no other codec matches in
	 * findCodec.
	 */
	private boolean isBadCodecChoice(String codecName) {
		return codecName.startsWith("OMX.google");
	}

	/**
	 * Clears all run flags so each loop exits at its next check, then quits the loopers, which
	 * drops any start message still pending. A muxer that has not finished is stopped and
	 * released, with exceptions only printed, and the cache file is deleted.
	 */
	public void stop(){
	    isDecode = false;
	    isCache = false;
	    isEncode = false;
	    isWrite = false;
	    if(mDecoderThread!= null) mDecoderThread.quit();
        if(mCacheThread!= null) mCacheThread.quit();
        if(mEncodeThread!= null) mEncodeThread.quit();
        if(mWriteThread!= null) mWriteThread.quit();
        if(mMuxer != null){
            try {
                mMuxer.stop();
                mMuxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (mDataCacheManager != null) {
            mDataCacheManager.release();
        }
    }

	/**
	 * True gives semi-planar and false planar YUV420; callers pass i == 0 so semi-planar is tried
	 * first.
	 */
	private int yuv420ColorFormat(boolean semiPlanar) {
		return semiPlanar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	}

	/**
	 * Rejects a null or empty path, a missing path and a directory.
	 */
	private boolean checkFile(String path) {
    	if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				return true;
			}
		}
    	return false;
	}

	/**
	 * onFinish is called on the write thread after the output file is complete; error can come
	 * from any of the four worker threads, with one of the ERROR_ codes above.
	 */
	public interface OnReverseListener {

		void onFinish();

		void error(int errorCode, String msg);

	}
}
