/*
 * Reads the first audio track of a file at a given path with MediaExtractor and decodes it with a
 * platform decoder on a separate worker thread. onStart launches DecodeWorker, whose run calls
 * prepare to open the file and to set up and start the decoder. The worker then alternates between
 * feeding compressed samples into the decoder's input buffers and draining decoded output. Each
 * decoded buffer is copied into a new byte array, placed in one shared EncodedFrame and sent to
 * the frame listeners. The decoder and extractor are released when the worker ends, whether
 * through end of stream, stopping or an exception.
 */
package com.ralviria.recordlib.service.model.processor;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecMp3Encoder extends BaseProcessor
        implements
        MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener {

    private static final String TAG = MediaCodecMp3Encoder.class.getSimpleName();

    /**
     * Source file path, set only by the single-argument constructor.
     */
    private String msrcPath;


    private MediaExtractor mediaExtractor;
    /**
     * Format of the selected track as reported by the extractor; it is attached to every outgoing
     * frame.
     */
    private MediaFormat format;
    private MediaCodec mediaDecode;
    private ByteBuffer[] decodeInputBuffers;
    private ByteBuffer[] decodeOutputBuffers;
    private MediaCodec.BufferInfo decodeBufferInfo;
    /**
     * One frame object reused for every decoded buffer.
     */
    private EncodedFrame mPCMFrame;
    final class DecodeWorker implements Runnable {
        @Override
        public final void run() {
            prepare();
            try {
            // No audio decoder could be set up for the source
            if (mediaDecode == null) {
                return;
            }
            boolean inputDone = false;
            // Runs until the processor stops working or decoded output reports end of stream.
            while (isWorking()) {
                for (int j = 0; !inputDone && j < decodeInputBuffers.length - 1; j++) {
                    // A timeout of -1 blocks until an input buffer frees up.
                    int inputIndex = mediaDecode.dequeueInputBuffer(-1);
                    if (inputIndex < 0) {
                        return;
                    }
                    ByteBuffer inputBuffer = decodeInputBuffers[inputIndex];
                    inputBuffer.clear();
                    int chunkSize = mediaExtractor.readSampleData(inputBuffer, 0);
                    if (chunkSize >= 0) {
                        // Every sample is queued with presentation time 0 and no flags.
                        mediaDecode.queueInputBuffer(inputIndex, 0, chunkSize, 0, 0);
                        mediaExtractor.advance();
                    } else {
                        // Once the extractor has no more samples, an empty end-of-stream buffer is
                        // queued, and no further input is read on later passes.
                        mediaDecode.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }

                while (true) {
                    // The drain uses a 10 ms timeout. A buffer-change notice refreshes the output
                    // buffers; any other negative index, including format notices, ends this drain pass.
                    int outIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
                    if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        decodeOutputBuffers = mediaDecode.getOutputBuffers();
                        continue;
                    }
                    if (outIndex < 0) {
                        break;
                    }
                    ByteBuffer outputBuffer = decodeOutputBuffers[outIndex];
                    // The copy is sized by the size the codec reports, and the buffer goes back to
                    // the codec only after the listeners have been notified.
                    byte[] decodeData = new byte[decodeBufferInfo.size];
                    outputBuffer.get(decodeData);
                    outputBuffer.clear();
                    mPCMFrame.data(decodeData);
                    mPCMFrame.format(format);
                    mPCMFrame.streamType(Frame.StreamType.AUDIO);
                    notifyFrameListeners(mPCMFrame);
                    mediaDecode.releaseOutputBuffer(outIndex, false);
                    if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
            } finally {
                if (mediaDecode != null) {
                    mediaDecode.stop();
                    mediaDecode.release();
                }
                if (mediaExtractor != null) {
                    mediaExtractor.release();
                }
            }
        }
    }

    private void prepare() {
        try {
            mediaExtractor = new MediaExtractor();
            try {
                // A failure here is ignored, and the track scan below still runs.
                mediaExtractor.setDataSource(msrcPath);
            } catch (Exception e) {
            }
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with audio is selected and
                // configured; later tracks are never examined.
                if (mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);
                    mediaDecode = MediaCodec.createDecoderByType(mime);
                    mediaDecode.configure(format, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mediaDecode == null) {
            return;
        }
        // The buffer arrays and BufferInfo are set only once the decoder has started, which
        // DecodeWorker relies on after its null check.
        mediaDecode.start();
        decodeInputBuffers = mediaDecode.getInputBuffers();
        decodeOutputBuffers = mediaDecode.getOutputBuffers();
        decodeBufferInfo = new MediaCodec.BufferInfo();
    }

    public MediaCodecMp3Encoder(int sampleRate, int channelCount, int bitRate, String path, Context context) {
        super(5);
    }

    public MediaCodecMp3Encoder(String musicPath) {
        super(5);
        msrcPath = musicPath;
        mPCMFrame = new EncodedFrame();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    }


    @Override
    public void onStart() {

        // Decoding runs on its own thread so onStart returns at once; the thread is started before
        // the base start.
        new Thread(new DecodeWorker()).start();

        super.onStart();
    }
}
