/*
 * Probes a media file once and caches what it finds. initDataSource must run first: it reads
 * bitrate, duration and rotation through MediaMetadataRetriever, then walks the MediaExtractor
 * tracks to keep one video and one audio format with their indices. Until then hasVideo and
 * hasAudio return false and the numbers stay 0. The two static helpers, for an audio file's
 * duration and a small video thumbnail, share no state with the instance.
 */
package com.ralviria.recordlib.service.util;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralviria.recordlib.service.glrecoder.filter.Rotation;

import java.io.File;
import java.io.IOException;

public class MediaInfoParser {

    private int mAudioTrackIndex;
    private int mVideoTrackIndex;
    private int mBitrate;
    private int mTracks;
    private MediaFormat mAudioFormat;
    private MediaFormat mVideoFormat;
    private volatile long mDurations;
    private int mFrameRate;
    private int mVideoRotation = 0;


    public boolean hasVideo() {
        return mVideoFormat != null;

    }

    public boolean hasAudio() {

        return mAudioFormat != null;
    }

    public int getAudioTrackIndex() {
        return mAudioTrackIndex;
    }

    public int getVideoTrackIndex() {
        return mVideoTrackIndex;
    }

    public int getBitrate() {
        return mBitrate;
    }


    public int getnTracks() {
        return mTracks;
    }


    public MediaFormat getAudioFormat() {
        return mAudioFormat;
    }

    public MediaFormat getVideoFormat() {
        return mVideoFormat;
    }

    public long getDurations() {
        return mDurations;
    }


    /**
     * Swaps width and height when the cached rotation matches ROTATION_90 or ROTATION_270, giving
     * the displayed size; a 1920x1080 track at 90 gives {1080, 1920}. The rotation always comes
     * from initDataSource, whatever format is passed, and the format must contain both size keys.
     */
    public int[] getVideoSize(MediaFormat format) {
        int w = format.getInteger(MediaFormat.KEY_WIDTH);
        int h = format.getInteger(MediaFormat.KEY_HEIGHT);
        int rotate = getVideoRotation();
        if (rotate == Rotation.ROTATION_90.asInt() || rotate == Rotation.ROTATION_270.asInt()) {
            int m = w;
            w = h;
            h = m;
        }
        return new int[]{w, h};
    }


    public int getVideoRotation() {
        return mVideoRotation;
    }


    /**
     * Both native objects are released in finally blocks, even if setDataSource throws. Duration
     * is in milliseconds as MediaMetadataRetriever reports it. metaInt throws
     * NumberFormatException when a value is not a plain integer.
     */
    public void initDataSource(String source) throws IOException {

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            mBitrate = metaInt(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE, 0);
            mDurations = metaInt(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);

            mVideoRotation = metaInt(retriever,MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,0);
        } finally {
            retriever.release();
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(source, null);

            mTracks = extractor.getTrackCount();
            // Every track is unselected and inspected. When a file has several video or audio
            // tracks, the last one of each kind wins. Tracks with no MIME string are skipped.
            for (int i = 0; i < mTracks; i++) {
                extractor.unselectTrack(i);
                MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/")) {
                    mVideoFormat = format;
                    mVideoTrackIndex = i;
                } else if (mime.startsWith("audio/")) {
                    mAudioFormat = format;
                    mAudioTrackIndex = i;
                }
            }
        } finally {
            extractor.release();
        }
    }

    public int getFrameRate() {

        return mFrameRate;
    }

    private static String metaString(final MediaMetadataRetriever retriever, final int key, final String defaultValue) {
        final String result = retriever.extractMetadata(key);
        return result != null ? result : defaultValue;
    }

    /**
     * A missing key falls back to the default, which is turned into a string and parsed back.
     */
    private static int metaInt(final MediaMetadataRetriever retriever, final int key, final int defaultValue) {
        return Integer.parseInt(metaString(retriever, key, String.valueOf(defaultValue)));
    }


    /**
     * Returns -1 for an empty path, a file that does not exist, or any failure while reading; a
     * missing duration makes parseLong throw, which is caught and also gives -1.
     */
    public static long getAudioDuration(String path) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        File file = new File(path);
        if (!file.exists()) {
            return -1;
        }
        long duration = -1;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * Returns null for an empty path or when thumbnail creation throws; MICRO_KIND requests the
     * smallest thumbnail size.
     */
    public static Bitmap getVideoThumbnail(String path){
        if(TextUtils.isEmpty(path)){
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        }catch (Exception e){
            bitmap = null;
            e.printStackTrace();
        }

        return bitmap;
    }

}
