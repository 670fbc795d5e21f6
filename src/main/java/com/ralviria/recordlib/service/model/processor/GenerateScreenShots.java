/*
 * Extracts JPEG thumbnails from a video by playing it through an Mp4InputProcessor into a
 * GLRenderer, with an offscreen snapshotter registered on the renderer as a frame listener. Each
 * captured frame is flipped and written into a directory chosen per screen.
 * generateScreenShotsPicture parses the source, clears old images, wires the processor, renderer
 * and snapshotter together, then starts playback; for command 132 it seeks to a cut time and keeps
 * six downscaled frames. Saved paths are appended to the caller's list and reported through the
 * callback, and generateScreenshotsFinish stops all three components before reporting the outcome.
 * The fields hold the state of one run and are overwritten by each call.
 */
package com.ralviria.recordlib.service.model.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The generation and delete methods dereference mMediaEditHelper, so instances made with the
 * no-argument constructor cannot use them.
 */
public class GenerateScreenShots {

    public static final int FROM_CUT = 0;
    public static final int FROM_EDIT = 1;
    public static final int FROM_COVER = 2;
    /**
     * Set each time a run starts playback; it is static, so concurrent instances overwrite one
     * shared value.
     */
    public static long startTime;
    private Mp4InputProcessor mShortCutprocessor;
    /**
     * -1 means no cut time; it is reset to -1 once a 132 run has saved its six frames.
     */
    private long mCutTime = -1;
    /**
     * Counts frames saved in mode 132; it rises 0 to 6, then is set to 7 so later frames are
     * ignored.
     */
    private int mSnapShotCount = 0;
    private int mShortCutPicWidth = 0;
    private int mShortCutPicHeight = 0;
    private OffscreenSurface mSnapshotter = null;
    private GLRenderer mShortCutRender = null;
    private MediaEditHelper mMediaEditHelper;
    public static final int FROM_COVER_ANIMATION = 3;

    public GenerateScreenShots() {

    }

    public GenerateScreenShots(MediaEditHelper tMediaEditHelper) {
        mMediaEditHelper = tMediaEditHelper;
    }


    /**
     * FROM_COVER_ANIMATION and unknown values fall through to the cut frame duration, although
     * getSubDir gives FROM_COVER_ANIMATION its own directory.
     */
    private long getFrameDuration(int from) {
        switch (from) {
            case FROM_CUT:
                return MediaPlayerController.FrameDuration_Cut;
            case FROM_EDIT:
                return MediaPlayerController.FrameDuration_BGM;
            case FROM_COVER:
                return MediaPlayerController.FrameDuration_COVER;
        }
        return MediaPlayerController.FrameDuration_Cut;
    }

    /**
     * Unknown values map to "cut", so such callers share that directory with FROM_CUT.
     */
    private String getSubDir(int from) {
        switch (from) {
            case FROM_CUT:
                return "cut";
            case FROM_EDIT:
                return "edit";
            case FROM_COVER:
                return "covers";
            case FROM_COVER_ANIMATION:
                return "cover_animation";
        }
        return "cut";
    }

    public void generateScreenShotsPicture(Context tContext, float position, int from, String videoSourcePath, int shortCutPicWidth, int shortCutPicHeight, final ArrayList<String> shortCutPics, final GenerateScreenShotsProgressCallback callback, int processor_command, long CurrentPosition) {

        MediaInfoParser info = new MediaInfoParser();
        try {
            info.initDataSource(videoSourcePath);
        } catch (Exception e) {
            // Parse failure reports directly without release(), since no renderer or snapshotter
            // exists yet.
            callback.generateShortCutOver(false);
            return;
        }
        if (!info.hasVideo()) {
            generateScreenshotsFinish(false, callback);
            return;
        }
        int[] videoSize = info.getVideoSize(info.getVideoFormat());
        final int videoWidth = videoSize[0];
        final int videoHeight = videoSize[1];
        final int videoRotation = info.getVideoRotation();
        mShortCutPicWidth = shortCutPicWidth;
        mShortCutPicHeight = shortCutPicHeight;
        mSnapShotCount = 0;
        // setCutCoverTime on the next line only computes a time when this processor is non-null,
        // so this assignment must come first.
        mShortCutprocessor = new Mp4InputProcessor(info);
        // 设置时间
        setCutCoverTime(position);
        // 每个界面设置不同的时间间隔
        if (CurrentPosition != 0) {
            // A non-zero CurrentPosition overrides the per-screen frame duration.
            mShortCutprocessor.mPlayerController.setFrameDuration(CurrentPosition);
        } else {
            mShortCutprocessor.mPlayerController.setFrameDuration(getFrameDuration(from));
        }
        // 不同的界面用不同的目录
        mShortCutprocessor.mPlayerController.setScreenSnapPathDir(mMediaEditHelper.genScreenShotsDir(getSubDir(from)));
        // 先把缓存中保存的删除
        String screenSnapPathDir = mShortCutprocessor.mPlayerController.getScreenSnapPathDir();
        // Mode 12 regenerates the whole set, so the directory is emptied; other modes only delete
        // the last file against the caller's list.
        if (processor_command == 12) {
            mMediaEditHelper.deleteFilesInDir(screenSnapPathDir);
        } else {
            mMediaEditHelper.deleteLastFile(screenSnapPathDir, shortCutPics);
        }
        mShortCutprocessor.setDataSource(videoSourcePath, "");
        mShortCutprocessor.setPlayMode(processor_command);
        mShortCutprocessor.setLoop(false);
        mShortCutRender = new GLRenderer(videoWidth, videoHeight, videoRotation);
        mShortCutRender.start();
        startTime = System.currentTimeMillis();
        // The passed height is discarded and recomputed from the video aspect ratio, for example a
        // 1920x1080 video at width 360 gives 360 * 1080 / 1920 = 202.
        this.mShortCutPicHeight = (int) ((videoHeight * 1f / videoWidth) * mShortCutPicWidth);
        // 12: 每帧都保存截图; 132: 从 mCutTime 开始截取 6 张缩小的截图
        if (processor_command == 12) {
            // In mode 12 every rendered frame is snapshotted at full requested size and saved at
            // JPEG quality 100.
            mSnapshotter = new OffscreenSnapShotter(mShortCutRender, mShortCutPicWidth, mShortCutPicHeight, new OffscreenSnapShotter.SnapshotDelegate() {
                Matrix matrix = new Matrix();

                @Override
                public boolean shouldTakeSnapshot(long timeUs) {
                    return true;
                }

                @Override
                public void snapShotTaken(Bitmap bitmap, long timeUs) {
                    matrix.reset();
                    // Flips the image vertically before it is saved.
                    matrix.preScale(1.0f, -1.0f);
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    String snapFilePath = mShortCutprocessor.mPlayerController.getScreenSnapPathDir() + mMediaEditHelper.genFileName() + ".jpg";
                    FileOutputStream tFos = null;
                    try {
                        tFos = new FileOutputStream(snapFilePath);
                        bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, tFos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        bitmap2.recycle();
                        try {
                            if (tFos != null) {
                                tFos.flush();
                                tFos.close();
                                // The path is only recorded and reported after the stream closed
                                // without an IOException; a FileNotFoundException leaves tFos
                                // null, so the frame is silently skipped.
                                shortCutPics.add(snapFilePath);
                                if (callback != null) {
                                    callback.onOneShortCutGen(snapFilePath);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
        } else if (processor_command == 132) {
            int size = 1;
            // Downscales by width, for example 1080x607 becomes 360x202 with integer division, 720
            // wide halves and narrower widths stay unchanged.
            if (mShortCutPicWidth >= 1080) {
                size = 3;
            } else if (mShortCutPicWidth >= 720) {
                size = 2;
            }
            // Mode 132 passes mCutTime to the snapshotter and saves smaller JPEGs at quality 80.
            mSnapshotter = new OffscreenSnapShotterPlayMode(mShortCutRender, mShortCutPicWidth / size, mShortCutPicHeight / size, mCutTime, new OffscreenSnapShotter.SnapshotDelegate() {
                Matrix matrix = new Matrix();

                @Override
                public boolean shouldTakeSnapshot(long timeUs) {
                    return true;
                }

                @Override
                public void snapShotTaken(Bitmap bitmap, long timeUs) {
                    // Six frames are saved; the seventh callback ends the run and resets mCutTime,
                    // later callbacks are ignored.
                    if (mSnapShotCount >= 6) {
                        if (mSnapShotCount > 6) {
                            return;
                        }
                        mSnapShotCount = 7;
                        mCutTime = -1;
                        // Finishing runs on a new thread, so this callback returns without waiting
                        // for release(); the listener is removed only after release() and the
                        // callback have run.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                generateScreenshotsFinish(true, callback);
                                mShortCutRender.removeFrameListener(mSnapshotter);
                            }
                        }).start();

                        return;
                    }
                    // Incremented before the file is written, so a failed write still uses up one
                    // of the six slots.
                    mSnapShotCount++;


                    matrix.reset();
                    matrix.preScale(1.0f, -1.0f);
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    String snapFilePath = mShortCutprocessor.mPlayerController.getScreenSnapPathDir() + mMediaEditHelper.genFileName() + ".jpg";
                    FileOutputStream tFos = null;
                    try {
                        tFos = new FileOutputStream(snapFilePath);
                        bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, tFos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        bitmap2.recycle();
                        try {
                            if (tFos != null) {
                                tFos.flush();
                                tFos.close();
                                shortCutPics.add(snapFilePath);
                                if (callback != null) {
                                    callback.onOneShortCutGen(snapFilePath);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });

        }
        // The snapshotter is registered on the renderer before it starts and before the processor
        // is given the renderer, so the first decoded frames can reach it.
        mShortCutRender.addFrameListener(mSnapshotter);
        mSnapshotter.start();
        mShortCutprocessor.setSurfaceProcessor(mShortCutRender);
        mShortCutprocessor.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorReady() {
            }

            @Override
            public void onProgress(long currentMs, long totalMs) {
                // Completion is detected only when the reported position equals the total exactly.
                if (currentMs == totalMs) {
                    generateScreenshotsFinish(true, callback);
                }
            }

            @Override
            public void onProcessorError(int errno, String desc) {
                generateScreenshotsFinish(false, callback);
            }

            @Override
            public void onProcessorDestroyed() {
            }

            @Override
            public void onProcessorQosStats(Processor.QosStats qos) {
            }

        });
        mShortCutprocessor.start();
        // A cut time of 0 or below, including the negative value produced for videos shorter than
        // 1500, skips the seek, so capture begins at the start.
        if (mCutTime > 0 && processor_command == 132) {
            String.format("onProgress: seekto");
            // Seeks to the cut time and continues playback, so the six frames come from that
            // point.
            mShortCutprocessor.dragSeek(mCutTime, Integer.MAX_VALUE, true);
            mShortCutprocessor.goOnPlay(false);
        }

    }

    /**
     * 截图完成
     *
     * @param isSuccess
     */
    private void generateScreenshotsFinish(boolean isSuccess, GenerateScreenShotsProgressCallback callback) {
        // Components are stopped before the caller is told, so the caller may start a new run from
        // the callback.
        release();
        callback.generateShortCutOver(isSuccess);
    }

    /**
     * Each component is null-checked, so this is callable before any run and more than once.
     */
    public void release() {
        if (mSnapshotter != null) {
            mSnapshotter.stop();
        }
        if (mShortCutprocessor != null) {
            mShortCutprocessor.stop();
        }
        if (mShortCutRender != null) {
            mShortCutRender.stop();
        }
    }

    public void deleteDir(int from) {
        // Empties the directory that the given screen writes into, using the same mapping as
        // generation.
        mMediaEditHelper.deleteFilesInDir(mMediaEditHelper.genScreenShotsDir(getSubDir(from)));
    }

    public void deleteLastPic(int from, ArrayList<String> ShortCutPics) {
        mMediaEditHelper.deleteLastFile(mMediaEditHelper.genScreenShotsDir(getSubDir(from)), ShortCutPics);
    }

    public void deleteStartPic(int from, ArrayList<String> ShortCutPics) {
        // Same directory mapping as deleteLastPic, delegating to deleteStartFile.
        mMediaEditHelper.deleteStartFile(mMediaEditHelper.genScreenShotsDir(getSubDir(from)), ShortCutPics);
    }


    /**
     * @param cutCoverStartSeek 距离开始的百分比, 小于0时使用默认时间
     */
    public void setCutCoverTime(float cutCoverStartSeek) {
        // Does nothing before a processor exists, which leaves mCutTime unchanged.
        if (mShortCutprocessor != null) {
            // 如果设置了距离开始的百分比
            if (cutCoverStartSeek < 0) {
                // 设置 300 毫秒
                mCutTime = 300;
            } else {
                // The fraction scales the parsed duration, for example 0.5 of 10000 gives 5000.
                mCutTime = (long) (cutCoverStartSeek * (mShortCutprocessor.getMediaInfoParser().getDurations()));
                // Keeps the start at least 1500 before the end, for example 0.95 of 10000 gives
                // 9500, clamped to 8500.
                if (mCutTime > mShortCutprocessor.getMediaInfoParser().getDurations() - 1500) {
                    mCutTime = mShortCutprocessor.getMediaInfoParser().getDurations() - 1500;
                }
            }
        }
    }

    /**
     * 截图完成回调
     */
    public interface GenerateScreenShotsProgressCallback {
        /**
         * 完成一次截图的回调,返回图片地址
         *
         * @param PicPath
         */
        public void onOneShortCutGen(String PicPath);

        /**
         * 生成结束
         *
         * @param isSuccess
         */
        public void generateShortCutOver(boolean isSuccess);

    }
}
