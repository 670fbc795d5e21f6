/*
 * When run, stops the recorder's audio side, but only while recording is in state 1, so a run
 * after teardown does nothing.
 */
package com.torrovex.cmvideo.chat.util;

public final class StopAudioRunnable implements Runnable {

    final ScreenRecorder recorder;

    public StopAudioRunnable(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        new StringBuilder("StopState Audio:").append(recorder.recordState);
        if (recorder.recordState == 1) {
            recorder.stopAudio();
        }
    }
}
