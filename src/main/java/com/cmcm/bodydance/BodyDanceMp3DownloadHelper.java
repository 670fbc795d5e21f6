/*
 * Makes sure a dance's music file exists locally and reports its path or a failure code to the
 * listener. An existing non-empty file short-circuits to success on the caller's thread. Otherwise
 * the download runs on the background pool through VideoCacheMgr, and the listener is called from
 * its complete or error callback.
 */
package com.cmcm.bodydance;

import com.cm.common.run.BackgroundThreadPool;
import com.cmcm.BloodEyeApplication;
import com.cmcm.kewlplayer.LocalCacheServer;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import java.io.File;

public class BodyDanceMp3DownloadHelper {

    public static void downloadMusic(String id, final String url, final BodyDanceMp3DownloadHelper.OnDownloadListener listener) {
        final File file = BaseMediaHelper.getDanceMusicFile(BloodEyeApplication.getInstance(), id);

        // Failure code 1 means no target file could be determined. It is reported synchronously,
        // and the listener must be non-null on this path.
        if (file == null) {
            listener.onFailure(1);
            return;
        }

        // A zero-length file counts as absent, so an empty file left by an earlier attempt is
        // downloaded again.
        if (file.exists() && file.length() != 0) {
            listener.onSuccess(file.getPath());
            return;
        }

        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                VideoCacheMgr.getInstance(BloodEyeApplication.getInstance())
                        .downloadToFile(BloodEyeApplication.getInstance(), url, file, new LocalCacheServer.DownloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        StringBuilder progressLog = new StringBuilder();
                        progressLog.append("onProgress progress ").append(progress).append(" total ").append(total);
                    }

                    @Override
                    public void onComplete() {
                        if (listener != null) {
                            listener.onSuccess(file.getPath());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        StringBuilder errorLog = new StringBuilder();
                        errorLog.append("onError e ").append(e);
                        // The partial file is deleted so the next call does not mistake it for a
                        // finished download. Failure code 2 is then reported.
                        file.delete();
                        if (listener != null) {
                            listener.onFailure(2);
                        }
                    }
                });
            }
        });

    }


    public interface OnDownloadListener {
        void onSuccess(String localMusicPath);

        void onFailure(int failCode);
    }
}
