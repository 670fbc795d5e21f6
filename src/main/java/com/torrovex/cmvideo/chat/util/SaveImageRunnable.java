/*
 * Takes the next frame from the image reader and hands it to the recorder's background save task,
 * which writes it to the recorder's cover path.
 */
package com.torrovex.cmvideo.chat.util;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

public final class SaveImageRunnable implements Runnable {

    final ScreenRecorder recorder;
    final ImageReader reader;

    public SaveImageRunnable(ScreenRecorder recorder, ImageReader reader) {
        this.recorder = recorder;
        this.reader = reader;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void run() {
        Image image = reader.acquireNextImage();
        // SaveTask is an inner class, so it is created through this recorder instance and reads
        // that recorder's coverPath when it runs.
        recorder.new SaveTask().execute(image);
    }

}
