/*
 * Captures 16-bit PCM from the microphone on a worker thread started by onStart and pushes each
 * read as a frame to listeners. The worker prepares an AudioRecord sized to the minimum buffer,
 * then loops while working: each read is copied into a fresh array, placed in the single reused
 * mPCMFrame, stamped with the current time and sent out. Errors are mapped to this class's codes
 * and passed to mInfoListener.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.cm.common.runtime.ApplicationDelegate;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.TimeStamp;
import com.ralviria.recordlib.service.model.frame.AudioPCMFrame;
import com.ralviria.recordlib.service.util.LogHelper;

public class AudioRecordPCMEncoder extends BaseProcessor implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private static final String TAG = "AudioRecordPCMEncoder";
    public static final int ERROR_AUDIO_RECORDER_UNINITIALIZED = 1;
    public static final int ERROR_MEDIA_RECORDER_DIED = 2;
    public static final int ERROR_MEDIA_RECORDER_UNKNOWN = 3;
    private static final int SAMPLES_PER_FRAME = 1024;
    private int msampleRate;
    private int channelConfiguration;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private Thread mWorkThread;
    private AudioRecord audioRecord;

    private long begin_ts_nanos = 0;

    private AudioPCMFrame mPCMFrame;
    int recBufSize;

    private Runnable mWorkerRunnable = new Runnable() {
        @Override
        public void run() {
            // If preparation failed the worker ends without sending anything; an uninitialized
            // recorder is released first.
            prepare();
            if (audioRecord == null) {
                return;
            }
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return;
            }
            begin_ts_nanos = TimeStamp.timeStamp();
            int sampleRate = msampleRate;
            byte[] buf = new byte[recBufSize];
            int readCount = 0;
            boolean isSilenceSent = false;

            while (isWorking()) {
                // The read happens even while suspended, so the recorder keeps being drained and
                // resumes with current audio.
                readCount = audioRecord.read(buf, 0, recBufSize);
                if (isSuspending()) {
                    // One empty frame with null data, size 0 and timestamp -1 marks the start of
                    // each suspension; later passes only sleep 80 ms.
                    if (!isSilenceSent) {
                        mPCMFrame.data(null);
                        mPCMFrame.dataSize(0);
                        mPCMFrame.timeStamp(-1);
                        notifyFrameListeners(mPCMFrame);
                        isSilenceSent = true;
                    }
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                long ts = begin_ts_nanos;
                // A negative count is a read error and sends nothing; each frame carries its own
                // copy of the bytes, but the frame object is shared, so a listener that keeps it
                // sees it overwritten by the next read.
                if (readCount >= 0) {
                    byte[] data = new byte[readCount];
                    System.arraycopy(buf, 0, data, 0, readCount);
                    mPCMFrame.data(data);
                    mPCMFrame.timeStamp(TimeStamp.timeStamp());
                    mPCMFrame.streamType(Frame.StreamType.AUDIO);
                    notifyFrameListeners(mPCMFrame);
                }
                // a later suspension sends its own empty frame again
                isSilenceSent = false;
            }
            // Stop and release run only after the loop ends, on the worker thread; audioRecord is
            // cleared even if they throw.
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                onError(null, ERROR_MEDIA_RECORDER_UNKNOWN, 0);
            } finally {
                audioRecord = null;
            }
        }
    };

    public AudioRecordPCMEncoder(int channelConfiguration, int sampleRate) {
        super(5);
        this.msampleRate = sampleRate;
        this.channelConfiguration = channelConfiguration;
        mPCMFrame = new AudioPCMFrame();
    }

    /**
     * With an uninitialized recorder recording is not started and the worker releases it; an
     * IllegalArgumentException leaves audioRecord null and reports ERROR_MEDIA_RECORDER_UNKNOWN.
     */
    private void prepare() {
        try {
            recBufSize = AudioRecord.getMinBufferSize(msampleRate,
                    channelConfiguration, audioEncoding);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    msampleRate, channelConfiguration, audioEncoding,
                    recBufSize);
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                LogHelper.d(TAG, "AudioRecord 初始化失败");
                ApplicationDelegate.dispatchTrace(400, 1, "AudioRecord 初始化失败");
                return;
            }
            audioRecord.startRecording();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onError(null, ERROR_MEDIA_RECORDER_UNKNOWN, 0);
        }
    }

    @Override
    public void onStart() {
        mWorkThread = new Thread(mWorkerRunnable, "AudioSource_WorkThread");
        mWorkThread.start();
        super.onStart();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        int errcode = 0;
        // Only MEDIA_ERROR_SERVER_DIED maps to ERROR_MEDIA_RECORDER_DIED; the internal calls pass
        // what=3, which falls to ERROR_MEDIA_RECORDER_UNKNOWN.
        switch (what) {
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                errcode = ERROR_MEDIA_RECORDER_DIED;
                break;
            default:
                errcode = ERROR_MEDIA_RECORDER_UNKNOWN;
                break;
        }
        if (mInfoListener != null) {
            mInfoListener.onProcessorError(errcode, "");
        }
    }

}
