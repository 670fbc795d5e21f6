/*
 * Runs one pitch change as a Runnable: SoundTouch turns the input audio file into the output file,
 * then the new audio is handed to the edit screen's MP4 processor and the listener is told. In
 * debug builds, toasts posted to the main thread show when processing starts and how long it took.
 */
package com.cmcm.shortvideo.presenter;

import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.soundtouch.SoundTouch;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;

public final class VoiceChangeTask implements Runnable {
    final SoundTouch touch;
    final VoicePresenter presenter;
    final String inputPath;
    final String outputPath;
    final VoicePresenter.OnChangeVoiceListener listener;

    public VoiceChangeTask(VoicePresenter presenter, SoundTouch touch, String inputPath, String outputPath, VoicePresenter.OnChangeVoiceListener listener) {
        this.presenter = presenter;
        this.touch = touch;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.listener = listener;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        String startTag = VoicePresenter.TAG;
        if (CommonConflict.isDebug) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BloodEyeApplication.getInstance(), "start process", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Blocks the thread that runs this task until the whole file is processed, which is why
        // the debug toasts are posted to the main thread.
        touch.processFile(inputPath, outputPath);
        long endTime = System.currentTimeMillis();
        String endTag = VoicePresenter.TAG;
        if (CommonConflict.isDebug) {
            // Measured in milliseconds around processFile only.
            final long duration = endTime - startTime;
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BloodEyeApplication.getInstance(), "process finish, duration : " + duration + " MS", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The new audio is applied only while a VideoEditActivity is still open and has a
        // processor. The listener is called either way.
        if (presenter.activity != null && presenter.activity instanceof VideoEditActivity && !presenter.activity.isFinishing()) {
            Mp4InputProcessor mp4Processor = ((VideoEditActivity) presenter.activity).mp4Processor;
            if (mp4Processor != null) {
                mp4Processor.openNewAudio(outputPath);
            }
        }
        // The listener is optional and is called on the task's thread, not the main thread.
        if (listener != null) {
            listener.onVoiceChangeFinished();
        }
    }
}
