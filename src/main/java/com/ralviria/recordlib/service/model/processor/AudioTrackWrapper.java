/*
 * Plays PCMStandardFrame data through a streaming AudioTrack at 44100 Hz, 16-bit. onStart creates
 * and starts the track and reports failures through onStartFailed with code 0 for creation and 1
 * for playback; frames are written only while working and the track exists, and onStop stops and
 * releases it.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;

public class AudioTrackWrapper extends PCMStandardFrameConsumer {
    private static final int[] sChannelConfig = new int[]{0, 4, 12, 28, 204, 220, 252, 1276, 6396};
    private AudioTrack mAudioTrack;

    public AudioTrackWrapper() {
    }

    protected void onStart() {
        String message;
        int code;
        if (this.initAudioTrack()) {
            try {
                this.mAudioTrack.play();
                super.onStart();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                this.mAudioTrack.release();
                this.mAudioTrack = null;
                message = "audio track playing failed.";
                code = 1;
            }
        } else {
            message = "audio track creation failed.";
            code = 0;
        }

        this.onStartFailed(code, message);
    }

    protected void onStop() {
        if (this.mAudioTrack != null) {
            // stop() is skipped when the play state reads 1; release always follows, and clearing
            // the field stops further writes.
            if (this.mAudioTrack.getPlayState() != 1) {
                this.mAudioTrack.stop();
            }

            this.mAudioTrack.release();
            this.mAudioTrack = null;
        }

        super.onStop();
    }

    private boolean initAudioTrack() {
        boolean created = false;
        int channelConfig;
        // The table has nine entries, so entry 1 is always the one used.
        if (1 < sChannelConfig.length) {
            channelConfig = sChannelConfig[1];
        } else {
            channelConfig = sChannelConfig[0];
        }

        int bufferSize = AudioTrack.getMinBufferSize(44100, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // At least 2048 bytes; a negative error code from getMinBufferSize also ends up as 2048.
        bufferSize = Math.max(bufferSize, 2048);

        try {
            this.mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            e.printStackTrace();
            this.mAudioTrack = null;
        }

        if (this.mAudioTrack != null) {
            created = true;
        }

        return created;
    }

    protected void processFrame(PCMStandardFrame frame) {
        if (this.isWorking() && this.mAudioTrack != null) {
            this.mAudioTrack.write(frame.data(), 0, frame.dataSize());
        }

    }
}
