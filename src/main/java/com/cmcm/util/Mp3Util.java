/*
 * Writes audio from either a raw resource or a file path into a file at destPath by passing each
 * frame decoded by an AudioFileReader into a ShortVideoRecorder. Both are started together and run
 * asynchronously; when the reader reports its end, the last frame is recorded, the recorder is
 * stopped and asked to generate the file, and the reader stop and descriptor close are posted to
 * BackgroundThread. Results reach the OnConvertListener through onFinished or onError, and the
 * returned handler gives the caller the recorder and reader.
 */
package com.cmcm.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.processor.AudioFileReader;

import java.io.File;
import java.io.IOException;

public class Mp3Util {


    /**
     * Needs a non-null context and a non-zero resourceId; with 0, startConvert would take the file
     * branch with a null fromPath instead.
     */
    public static Mp3UtilHandler convertAudio(Context context, String path, int resourceId, String destPath, OnConvertListener l) {
        return startConvert(context, path, resourceId, null, destPath, l);
    }


    /**
     * Passes a null context and resource id 0, which selects the file-path branch where the
     * context is never used.
     */
    public static Mp3UtilHandler convertAudioFile(String path, String fromPath, String destPath, OnConvertListener l) {
        return startConvert(null, path, 0, fromPath, destPath, l);
    }

    private static Mp3UtilHandler startConvert(Context context, String path, int resourceId, String fromPath, final String destPath, final OnConvertListener l) {


        KsyRecordClientConfig config;
        KsyRecordClientConfig.Builder configBuilder = new KsyRecordClientConfig.Builder();
        configBuilder.setMode(2);
        configBuilder.setAudioBitRate(RemoteConfig.getShortRecAbr());
        configBuilder.setMediaCodecEnabled(true);
        configBuilder.setRotateByCodec(false);
        // If building fails the trace is printed and a null config is still handed to setConfig
        // below.
        try {
            config = configBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            config = null;
        }
        String filterName = path;
        // path only names the recorder's filter: null or empty gives "", otherwise separators
        // become underscores, so "music/a.mp3" turns into "music_a.mp3".
        if (TextUtils.isEmpty(filterName)) {
            filterName = "";
        } else {
            filterName = filterName.replace(File.separatorChar, '_');
        }

        final ShortVideoRecorder recorder = new ShortVideoRecorder(BloodEyeApplication.getInstance(),
                0, 2, false, true,
                "", destPath, true, filterName);

        recorder.setConfig(config);

        recorder.setOnVideoListener(new ShortVideoRecorder.OnVideoListener() {
            @Override
            public void onEncoderStarted(int code) {

            }

            @Override
            public void onEncoderFinished() {

            }

            // Each terminal recorder callback calls l without a null check, so callers must pass a
            // listener, and then detaches this listener from the recorder.
            @Override
            public void onEncoderError(ShortVideoRecorder.RecorderError error, String msg) {
                l.onError(msg);
                recorder.setOnVideoListener(null);
            }

            @Override
            public void onEncoderSuspended(int code) {

            }

            @Override
            public void onFileGenStarted() {

            }

            @Override
            public void onFileGenFinished() {
                l.onFinished(destPath);
                recorder.setOnVideoListener(null);
            }

            @Override
            public void onFileGenError(ShortVideoRecorder.RecorderError error, String msg) {
                l.onError(msg);
                recorder.setOnVideoListener(null);
            }
        });
        AudioFileReader reader;
        AssetFileDescriptor resourceFd = null;
        // Only the resource branch records a descriptor; in the file branch resourceFd stays null,
        // which closeFd skips.
        if (resourceId != 0) {
            final AssetFileDescriptor fd = context.getResources().openRawResourceFd(resourceId);
            resourceFd = fd;
            reader = new AudioFileReader(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } else {
            reader = new AudioFileReader(fromPath);
        }
        reader.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorReady() {

            }

            @Override
            public void onProcessorDestroyed() {

            }

            @Override
            public void onProgress(long message, long pts) {
                StringBuilder builder = new StringBuilder("current ");
                builder.append(message).append(" max ").append(pts);
            }

            @Override
            public void onProcessorQosStats(Processor.QosStats stats) {

            }

            @Override
            public void onProcessorError(int errorCode, String msg) {
                l.onError(msg);
            }
        });
        // resourceFd is reassigned after its initializer, so the inner classes can capture it only
        // through this final copy.
        final AudioFileReader activeReader = reader;
        final AssetFileDescriptor activeFd = resourceFd;
        final OnConvertListener convertListener = l;

        reader.addFrameListener(new Frame.Listener() {


            // Running total of frame.dataSize() over every frame this listener has passed on.
            long byteCounter = 0;

            @Override
            public void onNewFrame(Frame frame) {
                // Each frame goes to the caller's listener first and then to the recorder; this is
                // the one callback that tolerates a null listener.
                if (convertListener != null) {
                    convertListener.onFrame(frame);
                }
                recorder.onNewFrame(frame);
                byteCounter += frame.dataSize();

                if (-1 > 0 && byteCounter > -1) {
                    recorder.stop();
                    recorder.genFile();
                    activeReader.setReaderCall(null);
                    BackgroundThread.post(new Runnable() {
                        @Override
                        public void run() {
                            activeReader.stop();
                        }
                    });
                }

            }
        });
        // Runs at the reader's end: the final frame is recorded before stop and genFile, and
        // clearing the reader call detaches this handler. The reader stop and descriptor close are
        // posted to BackgroundThread rather than done inside this callback, with the close after
        // the stop.
        reader.setReaderCall(new AudioFileReader.endCall() {
            @Override
            public void endReader(Frame audioFrame) {
                StringBuilder builder = new StringBuilder(" :: ");
                builder.append("endReader").append("() ");
                builder.append("params: ").append("frame = [").append(audioFrame).append("]");
                recorder.onNewFrame(audioFrame);
                recorder.stop();
                recorder.genFile();
                activeReader.setReaderCall(null);
                BackgroundThread.post(new Runnable() {
                    @Override
                    public void run() {
                        activeReader.stop();
                        closeFd(activeFd);
                    }
                });
            }
        });
        // The recorder's start call comes before the reader's, so frames are produced only after
        // the recorder has been started.
        recorder.start();
        reader.start();


        Mp3UtilHandler handler = new Mp3UtilHandler(recorder, reader);


        return handler;


    }

    private static void closeFd(AssetFileDescriptor fd) {
        if (fd == null) {
            return;
        }
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * onFrame sees every frame the reader delivers, onFinished receives destPath, and onError can
     * come from either the reader or the recorder.
     */
    public interface OnConvertListener {
        public void onFrame(Frame frame);

        public void onFinished(String path);

        public void onError(String message);
    }

    /**
     * StopReaderRunnable reads the package-visible reader field of this handler to stop reading
     * early.
     */
    public static class Mp3UtilHandler {
        public ShortVideoRecorder recorder;
        AudioFileReader reader;

        private Mp3UtilHandler(ShortVideoRecorder recorder, AudioFileReader reader) {
            this.recorder = recorder;
            this.reader = reader;
        }
    }


}
