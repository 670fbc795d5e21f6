/*
 * Records the screen into an MP4 file. Video comes from an encoder fed through its input surface.
 * Audio comes from one of three sources: player PCM, PCM from the record client, or frames the
 * record client has already encoded. Video and audio each loop on their own handler thread every
 * 10 ms while recordState is 1, draining their encoder output into a shared MediaMuxer. The muxer
 * starts only when both tracks are added, and early video samples are copied and held until then.
 * Each stop call releases its own side. The muxer is torn down by whichever stop call comes last,
 * and the output paths then go either to the callback or to savedPaths. A screen frame can also be
 * saved as the cover image.
 */
package com.torrovex.cmvideo.chat.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.cmcm.BloodEyeApplication;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.shortvideo.presenter.ShortVidInfo;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.util.KewlLiveLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Screen capture using MediaProjection and MediaMuxer
 */
public class ScreenRecorder implements KsyRecordClient.OnAudioEncodedDataOutputListener, IjkMediaPlayer.OnAudioDataOutputListener {
    /**
     * Paths of finished outputs that were not handed to a callback; addSavedPath guards it by
     * synchronizing on the set itself.
     */
    public static HashSet<String> savedPaths = new HashSet<>();
    static final String TAG = ScreenRecorder.class.getCanonicalName();
    /**
     * 1 while recording; both loops stop reposting as soon as it is anything else, and reset and
     * releaseMuxer set it back to 0.
     */
    public int recordState;
    public MediaCodec videoCodec;
    public MediaCodec audioCodec;
    public Surface inputSurface;
    /**
     * Set once this side's track is added to the muxer; releaseMuxer only tears down after both
     * this and audioAdded are false again.
     */
    private boolean videoAdded;
    private boolean audioAdded;
    public MediaMuxer muxer;
    private MediaFormat audioFormat;
    private boolean muxerStarted;
    /**
     * -1 means no track; reset and the stop methods restore that.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;
    // video samples produced before the muxer started, written once it starts
    private final ArrayList<ByteBuffer> pendingVideoData = new ArrayList<ByteBuffer>();
    /**
     * Parallel to pendingVideoData: entry i holds the timing and flags of buffer i, so the two
     * lists are always filled and cleared together under lock.
     */
    private final ArrayList<MediaCodec.BufferInfo> pendingVideoInfo = new ArrayList<MediaCodec.BufferInfo>();

    public RecordCallback callback;
    public RecordCallback pendingCallback;
    /**
     * Decides at release whether the files go to the callback (set) or into savedPaths (clear).
     */
    public boolean pendingShare;
    public String videoPath;
    public String coverPath;

    public int resultCode;
    public Intent projectionIntent;
    public Handler videoHandler;
    public Handler audioHandler;
    public HandlerThread videoThread;
    public HandlerThread audioThread;
    public Runnable stopVideoRunnable;
    public Runnable stopAudioRunnable;
    private boolean videoEosWritten;
    private boolean audioEosWritten;
    public MediaCodec.BufferInfo audioBufferInfo;
    public MediaCodec.BufferInfo videoBufferInfo;
    public MediaProjection mediaProjection;
    public int videoWidth;
    public int videoHeight;
    // Audio source
    public int audioMode;  // player: 1, KSY encoded: 2, KSY PCM: 3
    public KewlPlayerVideoHolder playerHolder;
    public KsyRecordClient ksyClient;
    public ArrayList<ByteBuffer> pcmBuffers;
    public ArrayList<AudioFrame> encodedFrames;
    public KsyRecordClient.OnAudioPCMDataOutputListener pcmListener;
    /**
     * Guards adding tracks, starting the muxer, the held video samples and releaseMuxer, so a
     * track is never added after start and held samples are not lost to a race.
     */
    private Object lock = new Object();
    public int frameCount;
    public int bufferCount;
    /**
     * Reference for the timestamps of PCM queued into the audio encoder; feedPcm measures elapsed
     * realtime from it.
     */
    public long baseTime;
    /**
     * Reference for the timestamps given to frames that arrive already encoded.
     */
    public long audioStartNanos;
    public Context context;
    public MediaProjectionManager projectionManager;
    // the format of the recorded audio when the recorder encodes it itself (modes 1 and 3)
    public int audioChannelCount = 1;
    public int audioSampleRate = 44100;
    // the user stopped the recording (rather than the live ending)
    public boolean stopByUser;

    /**
     * Releases the encoders, the input surface, the projection and the muxer after a start that
     * failed.
     */
    public final void release() {
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (supportsMediaProjection() && mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Forced, so the muxer goes even while the track flags are still set.
        releaseMuxer(true);
    }

    /**
     * Back to idle: no tracks, no share pending.
     */
    public final void reset() {
        videoAdded = false;
        audioAdded = false;
        videoEosWritten = false;
        audioEosWritten = false;
        // -1 marks that no track is assigned.
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        pendingShare = false;
        recordState = 0;
    }

    /**
     * Deletes the recorded video, and the cover too when withCover is set.
     */
    public final void deleteOutput(boolean withCover) {
        // An empty or null path is skipped, so calling this before any output exists does nothing.
        if (!TextUtils.isEmpty(videoPath)) {
            new File(videoPath).delete();
        }
        if (withCover && !TextUtils.isEmpty(coverPath)) {
            new File(coverPath).delete();
        }
    }

    /**
     * Runs on the video thread while recording: moves what the video encoder has produced into the
     * muxer, then posts itself again.
     */
    public Runnable videoRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop after stopVideo has released the encoder or the state has left 1; the
            // loop then has to be posted again to restart.
            if (recordState != 1 || videoCodec == null) {
                return;
            }
            drainEncoder(videoCodec, videoBufferInfo, true);
            // The drain never blocks, since it dequeues with a zero timeout, so this delay sets
            // the polling rate.
            videoHandler.postDelayed(this, 10L);
        }
    };

    /**
     * Runs on the audio thread while recording: modes 1 and 3 feed the queued PCM to the audio
     * encoder and mux its output, mode 2 muxes the frames the record client encoded.
     */
    public Runnable audioRunnable = new Runnable() {
        @Override
        public void run() {
            if (recordState != 1) {
                return;
            }
            // Mode 2 skips the recorder's own audio encoder entirely; modes 1 and 3 need
            // audioCodec to be non-null, or the pass only reposts.
            if (audioMode == 2) {
                writeEncodedFrames();
            } else if (audioCodec != null) {
                feedPcm();
                drainEncoder(audioCodec, audioBufferInfo, false);
            }
            audioHandler.postDelayed(this, 10L);
        }
    };

    /**
     * Splits each queued PCM buffer across as many encoder inputs as needed, stamping each input
     * with the time elapsed since baseTime. Example: 10000 bytes left and 4096-byte inputs give
     * inputs of 4096, 4096 and 1808 bytes.
     */
    private void feedPcm() {
        ByteBuffer[] buffers = takePcmBuffers();
        if (buffers == null) {
            return;
        }
        for (int i = 0; i < buffers.length; i++) {
            ByteBuffer buf = buffers[i];
            while (buf.hasRemaining()) {
                // Waits up to 10 ms for a free input buffer.
                int index = audioCodec.dequeueInputBuffer(10000L);
                if (index < 0) {
                    // keep what is left for the next pass
                    synchronized (pcmBuffers) {
                        // Puts the unsent buffers back at the head, in order, starting with the
                        // current one. That buffer keeps its advanced position, so bytes already
                        // queued are not sent twice.
                        pcmBuffers.addAll(0, Arrays.asList(buffers).subList(i, buffers.length));
                    }
                    return;
                }
                ByteBuffer input = audioCodec.getInputBuffer(index);
                input.clear();
                int size = Math.min(buf.remaining(), input.remaining());
                // A duplicate with a tighter limit copies exactly size bytes without touching
                // buf's limit, so buf's position is advanced by hand after the copy.
                ByteBuffer chunk = buf.duplicate();
                chunk.limit(buf.position() + size);
                input.put(chunk);
                buf.position(buf.position() + size);
                // Nanoseconds to microseconds, the unit queueInputBuffer expects.
                long ptsUs = (SystemClock.elapsedRealtimeNanos() - baseTime) / 1000L;
                audioCodec.queueInputBuffer(index, 0, size, ptsUs, 0);
            }
        }
    }

    private void writeEncodedFrames() {
        synchronized (lock) {
            // The track uses the format last reported by onAudioEncodedDataOutput, so no track is
            // added until at least one encoded frame has arrived.
            if (!audioAdded && audioFormat != null && muxer != null) {
                audioTrackIndex = muxer.addTrack(audioFormat);
                audioAdded = true;
                startMuxerIfReady();
            }
        }
        // Until the video track is also added, frames stay queued rather than being taken and
        // dropped.
        if (!muxerStarted) {
            return;
        }
        AudioFrame[] frames = takeEncodedFrames();
        if (frames == null) {
            return;
        }
        for (AudioFrame frame : frames) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Each frame keeps the timestamp it got when it was queued, not the time it is
            // written.
            info.set(0, frame.data.remaining(), frame.presentationTimeUs, 0);
            muxer.writeSampleData(audioTrackIndex, frame.data, info);
        }
    }

    // Moves every finished buffer of the encoder into the muxer; its track is added when the
    // encoder reports its output format.
    private void drainEncoder(MediaCodec codec, MediaCodec.BufferInfo info, boolean video) {
        while (true) {
            // audio output waits in the encoder until the muxer starts
            if (!video && audioAdded && !muxerStarted) {
                return;
            }
            // A zero timeout returns at once. Any other negative code, such as no output ready
            // yet, ends this pass and the loop tries again in 10 ms.
            int index = codec.dequeueOutputBuffer(info, 0L);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (lock) {
                    // The encoder reports its format once, before its first data buffer, so each
                    // encoder adds exactly one track here.
                    int track = muxer.addTrack(codec.getOutputFormat());
                    if (video) {
                        videoTrackIndex = track;
                        videoAdded = true;
                    } else {
                        audioTrackIndex = track;
                        audioAdded = true;
                    }
                    startMuxerIfReady();
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Config buffers are released without being written as samples.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && info.size > 0 && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    boolean held = false;
                    if (video) {
                        synchronized (lock) {
                            if (!muxerStarted) {
                                // The encoder buffer is handed back right after this, so the
                                // sample is copied. The copy starts at 0, hence offset 0 in
                                // copyInfo.
                                ByteBuffer copy = ByteBuffer.allocate(info.size);
                                copy.put(data);
                                copy.flip();
                                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                                pendingVideoData.add(copy);
                                pendingVideoInfo.add(copyInfo);
                                held = true;
                            }
                        }
                    }
                    // Audio data seen before the muxer starts is released unwritten. The early
                    // return at the loop head stops that once the audio track exists.
                    if (!held && muxerStarted) {
                        muxer.writeSampleData(video ? videoTrackIndex : audioTrackIndex, data, info);
                    }
                }
                // Every dequeued buffer is returned to the encoder, whether written, held, skipped
                // or empty, so the encoder does not run out of output buffers.
                codec.releaseOutputBuffer(index, false);
            } else {
                return;
            }
        }
    }

    // The muxer starts once both the video and the audio track are added.
    private void startMuxerIfReady() {
        // Callers hold lock. A second call after start does nothing because muxerStarted is
        // checked first.
        if (!muxerStarted && videoAdded && audioAdded && muxer != null) {
            muxer.start();
            // Held samples are written before muxerStarted becomes true. The video drain checks
            // the flag under the same lock, so it keeps holding rather than writing ahead of
            // these.
            for (int i = 0; i < pendingVideoData.size(); i++) {
                muxer.writeSampleData(videoTrackIndex, pendingVideoData.get(i), pendingVideoInfo.get(i));
            }
            pendingVideoData.clear();
            pendingVideoInfo.clear();
            muxerStarted = true;
        }
    }

    // the PCM the player or the record client hands over is queued here until it is encoded
    public final void prepareAudioRecorder() {
        pcmBuffers = new ArrayList<ByteBuffer>();
    }

    // the audio the record client has already encoded is queued here until it is muxed
    public final void prepareEncodedAudio() {
        encodedFrames = new ArrayList<AudioFrame>();
    }

    /**
     * Removes any pending post of the stop runnable, so the stop does not run a second time later.
     */
    public final void stopVideo() {
        videoHandler.removeCallbacks(stopVideoRunnable);
        writeVideoEndSample();
        if (videoCodec != null) {
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (supportsMediaProjection() && mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        videoAdded = false;
        videoEosWritten = false;
        videoBufferInfo = null;
        videoTrackIndex = -1;
        // Not forced, so the muxer is only finished if the audio side has already stopped;
        // otherwise stopAudio finishes it.
        releaseMuxer(false);
    }

    // Writes a 256-byte placeholder sample to the video track while the muxer is running
    private void writeVideoEndSample() {
        if (muxerStarted && videoAdded && !videoEosWritten) {
            ByteBuffer buffer = ByteBuffer.wrap(new byte[256], 0, 256);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 256, 0L, 2);
            try {
                muxer.writeSampleData(videoTrackIndex, buffer, info);
            } catch (Exception e) {}
        }
    }

    public final void stopAudio() {
        audioHandler.removeCallbacks(stopAudioRunnable);
        // The listener for the current mode is detached first, so no more audio is queued while
        // the encoder and muxer are being released.
        if (audioMode == 1) {
            playerHolder.setAudioDataListener(null);
        } else if (audioMode == 2) {
            if (ksyClient != null) {
                ksyClient.setAudioEncodedDataListener(null);
            }
        } else if (audioMode == 3 && ksyClient != null) {
            ksyClient.setAudioPCMDataListener(null);
        }
        writeAudioEndSample();
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }
        audioAdded = false;
        new StringBuilder(" releaseAudio  ").append(Log.getStackTraceString(new Throwable()));
        audioTrackIndex = -1;
        audioEosWritten = false;
        // Finishes the muxer only if the video side has already stopped.
        releaseMuxer(false);
    }

    // Writes a 256-byte placeholder sample to the audio track while the muxer is running
    private void writeAudioEndSample() {
        if (muxerStarted && audioAdded && !audioEosWritten) {
            ByteBuffer buffer = ByteBuffer.wrap(new byte[256], 0, 256);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 256, 0L, 2);
            try {
                // Errors here are ignored so that stopAudio still releases the codec and muxer.
                muxer.writeSampleData(audioTrackIndex, buffer, info);
            } catch (Exception e) {}
        }
    }

    // Releases the muxer once both tracks are gone (or when forced) and hands over or discards the output files
    public final void releaseMuxer(boolean force) {
        synchronized (lock) {
            new StringBuilder("Thread-name:").append(Thread.currentThread().getName()).append(", mVideoAdded:")
                    .append(videoAdded).append(", mAudioTrackAdded:").append(audioAdded);
            // Unless forced, the work runs only once both tracks are gone. Example: stopVideo then
            // stopAudio leaves the second call to stop the muxer and deliver the files.
            if (force || !videoAdded && !audioAdded) {
                if (muxer != null) {
                    try {
                        // MediaMuxer.stop is only valid after start; a muxer that never started is
                        // just released.
                        if (muxerStarted) {
                            muxer.stop();
                        }
                    } catch (Exception e) {
                        new StringBuilder("muxer stop failed. ").append(e.toString());
                        KewlLiveLogger.log(TAG, e);
                    }
                    try {
                        muxer.release();
                    } catch (Exception e) {
                        new StringBuilder("muxer release failed. ").append(e.toString());
                        KewlLiveLogger.log(TAG, e);
                    }
                    // Cleared even when stop or release threw, so the next recording starts with a
                    // fresh muxer.
                    muxerStarted = false;
                    muxer = null;
                }
                pendingVideoData.clear();
                pendingVideoInfo.clear();
                // With a share pending and a callback set, the paths are handed over; otherwise
                // both paths, including one that was never set, go into savedPaths.
                if (pendingShare && callback != null) {
                    VidInfo info = new ShortVidInfo();
                    info.vidLocPath = videoPath;
                    info.coverLocPath = coverPath;
                    callback.onRecordFinished(info);
                } else {
                    addSavedPath(videoPath);
                    addSavedPath(coverPath);
                }
                pendingShare = false;
                projectionIntent = null;
                recordState = 0;
            }
        }
    }

    /**
     * Built from the current local time to the second, so recordings started within the same
     * second get the same name.
     */
    public static String createRecordName() {
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(System.currentTimeMillis())).toString();
        return "Liveme_Record_" + date;
    }

    /**
     * Picks a Movies subfolder on shared storage when it is mounted or not removable. It falls
     * back to the app's external cache subfolder, then to the internal cache; if all of these are
     * unavailable it leaves the default. The folder is created if missing.
     */
    public static String getVideoFilePath(String name) {
        String dir = "/";// Default path

        String sdcardStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardStatus)
                || !Environment.isExternalStorageRemovable()) {
            if (null != Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)) {
                dir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        .getPath()
                        + File.separator + "Liveme"; // path for sd card
            } else {
                if (null != BloodEyeApplication.getInstance().getExternalCacheDir()) {
                    dir = BloodEyeApplication.getInstance().getExternalCacheDir().getPath() + File.separator + "Liveme";// path for sd card
                }
            }
        } else {
            if (null != BloodEyeApplication.getInstance().getCacheDir()) {
                dir = BloodEyeApplication.getInstance().getCacheDir().getPath();// path for internal memory
            }
        }

        File dirs = new File(dir);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        return dir + File.separator + name + ".mp4";
    }

    public static boolean supportsMediaProjection() {
        // MediaProjection needs API 21 or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isValidVideoFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // Valid means strictly between 1024 bytes and 12 MiB (12582912 bytes); a missing file
            // or an empty path is invalid.
            if (file.exists() && file.length() > 1024 * 1 && file.length() < 1024 * 1024 * 12) {
                return true;
            }
        }
        return false;
    }

    public static void addSavedPath(String path) {
        synchronized (savedPaths) {
            savedPaths.add(path);
        }
    }

    @Override
    public void onAudioDataOutput(int channels, int sampleRate, ByteBuffer buf) {
        int size = buf.limit() - buf.position();
        byte[] data = new byte[size];
        buf.get(data);
        enqueueAudio(data);

        new StringBuilder("channels:").append(channels).append("   sampleRate:").append(sampleRate).append("   buffer length:").append(data.length);
    }

    /**
     * pcmBuffers or encodedFrames must first be created by prepareAudioRecorder or
     * prepareEncodedAudio, since each list is also its own lock. In any other mode the data is
     * dropped.
     */
    private void enqueueAudio(byte[] data) {
        if (audioMode == 1 || audioMode == 3) {
            synchronized (pcmBuffers) {
                ByteBuffer buf = ByteBuffer.wrap(data);
                pcmBuffers.add(buf);
            }
        } else if (audioMode == 2) {
            synchronized (encodedFrames) {
                AudioFrame frame = new AudioFrame();
                frame.data = ByteBuffer.wrap(data);
                // Encoded frames get their presentation time here, as microseconds since
                // audioStartNanos.
                frame.presentationTimeUs = (SystemClock.elapsedRealtimeNanos() - audioStartNanos) / 1000L;
                encodedFrames.add(frame);
            }
        }
    }

    /**
     * Takes the whole queue in one step under its lock and returns null when it is empty, so
     * callers can skip a pass.
     */
    public final ByteBuffer[] takePcmBuffers() {
        synchronized (pcmBuffers) {
            if (pcmBuffers.isEmpty()) {
                return null;
            }

            new StringBuilder("getAudioDataBuffer----bufferCount:").append(pcmBuffers.size());
            ByteBuffer[] buffers = new ByteBuffer[pcmBuffers.size()];
            buffers = pcmBuffers.toArray(buffers);
            pcmBuffers.clear();

            return buffers;
        }
    }

    /**
     * One already-encoded audio sample with the presentation time given when it was queued.
     */
    public final class AudioFrame {
        long presentationTimeUs;
        ByteBuffer data;

        AudioFrame() {}
    }

    /**
     * Same handoff as takePcmBuffers, for mode 2 frames.
     */
    public final AudioFrame[] takeEncodedFrames() {
        synchronized (encodedFrames) {
            if (encodedFrames.isEmpty()) {
                return null;
            }

            new StringBuilder("getAudioData----bufferCount:").append(encodedFrames.size());
            AudioFrame[] buffers = new AudioFrame[encodedFrames.size()];
            buffers = encodedFrames.toArray(buffers);
            encodedFrames.clear();

            return buffers;
        }
    }

    @Override
    public void onAudioEncodedDataOutput(MediaFormat format, ByteBuffer buf) {
        audioFormat = format;
        int size = buf.limit() - buf.position();
        byte[] data = new byte[size];
        buf.get(data);
        enqueueAudio(data);

        new StringBuilder("Audio Frame-limit:").append(buf.limit());
    }

    /**
     * Prefers the app's external Pictures folder, then its external cache, and otherwise the
     * internal cache; the folder is created if missing.
     */
    public static String getImageFilePath(String name) {
        String dir = "/";// Default path
        String sdcardStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardStatus)
                || !Environment.isExternalStorageRemovable()) {
            File externalFilesDir = BloodEyeApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File externalCacheDir = BloodEyeApplication.getInstance().getExternalCacheDir();
            if (externalFilesDir != null) {
                dir = externalFilesDir.getPath() + File.separator; // path for sd card
            } else {
                if (externalCacheDir != null)
                    dir = externalCacheDir + File.separator;// path for sd card
            }
        } else {
            if (null != BloodEyeApplication.getInstance().getCacheDir()) {
                dir = BloodEyeApplication.getInstance().getCacheDir().getPath();// path for internal memory
            }
        }

        File dirs = new File(dir);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        return dir + File.separator + name + ".jpg";
    }

    /**
     * Turns a captured RGBA frame into a bitmap and writes it to coverPath as PNG on a background
     * thread; a null or missing image yields null.
     */
    public class SaveTask extends AsyncTask<Image, Void, Bitmap> {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Bitmap doInBackground(Image... params) {
            Bitmap bitmap = null;

            if (params == null || params.length < 1 || params[0] == null) {
                return null;
            }

            Image image = params[0];

            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be padded past the visible width. Example: width 720, pixelStride 4,
            // rowStride 2944 gives padding 64 bytes, so ow is 720 + 16 = 736.
            int rowPadding = rowStride - pixelStride * width;
            // row width in pixels including padding
            int ow = width + rowPadding / pixelStride;
            // A bitmap with the padded row width matches the buffer layout, so the copy reads rows
            // in place; the next line crops it back to the visible width.
            bitmap = Bitmap.createBitmap(ow, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            // Closing the image lets the reader supply more frames.
            image.close();
            File fileImage = null;
            if (bitmap != null) {
                try {
                    fileImage = new File(coverPath);
                    if (!fileImage.exists()) {
                        fileImage.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(fileImage);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    fileImage = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    fileImage = null;
                }
            }
            // The bitmap is returned only if the file was written; otherwise null.
            if(fileImage != null){
                return bitmap;
            }

            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The bitmap is only needed for writing the file, so it is recycled here to free its
            // memory.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

    }

    public interface RecordCallback {
        void onRecordStopped();

        /**
         * Receives the video and cover paths when the recording ends with a share pending.
         */
        void onRecordFinished(VidInfo output);

    }
}
