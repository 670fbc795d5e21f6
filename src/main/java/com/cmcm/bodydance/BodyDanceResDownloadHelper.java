/*
 * Downloads a dance's zip archive and unpacks it into that dance's resource folder, recording
 * progress in downloadBean.state. The states used are downloading, unzip_success, unzip_error and
 * download_error. An existing unpack folder counts as done and succeeds immediately. Otherwise the
 * archive is fetched on a background thread, and an observer starts unzipping when the download
 * reports success. The listener is told once about the final outcome.
 */
package com.cmcm.bodydance;

import android.text.TextUtils;

import com.cm.common.io.FileUtils;
import com.cm.common.run.BackgroundThreadPool;
import com.cm.show.pages.photo.camera.face.UnzipFileUtil;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.io.File;

public class BodyDanceResDownloadHelper {

    public static void download(final BodyDanceDownLoadBean downloadBean, final OnDownloadListener listener) {
        String zipPath = BaseMediaHelper.getDanceMusicZipDir(BloodEyeApplication.getInstance());
        String unzipPath = MediaEditHelper.getDanceMusicResourceDir(BloodEyeApplication.getInstance());

        // If either base folder is unavailable, the call fails at once, synchronously.
        if(zipPath == null || unzipPath == null) {
            listener.onFailure();
            return;
        }

        // Example: for dance index 12, both the archive path and the unpack path gain 12/ under
        // their base folders.
        zipPath += downloadBean.index + File.separator;
        unzipPath += downloadBean.index + File.separator;

        downloadBean.zipPath = zipPath;
        downloadBean.unZipPath = unzipPath;

        boolean exist = false;
        if (!TextUtils.isEmpty(unzipPath)) {
            File file = new File(unzipPath);
            // Only the folder's existence is checked, not its contents. That is why every failure
            // path deletes it.
            if (file.exists() && file.isDirectory()) {
                exist = true;
            }
        }

        if(exist) {
            downloadBean.state = "unzip_success";
            listener.onSuccess();
        } else {
            File zipFile = new File(zipPath);
            // Both folders are created before the download starts. From then on the unpack folder
            // exists, so a later call would skip downloading unless a failure handler removes it.
            zipFile.mkdirs();
            File unzipFile = new File(unzipPath);
            unzipFile.mkdirs();
            downloadBean.state = "downloading";

            final HttpDownload download = new HttpDownload();
            final Download.DownloadObserver observer =  new Download.DownloadObserver() {
                @Override
                public final void onStateChanged(int extra0, int extra1, int extra2, Object extra3) {
                    // When extra0 is 3, an extra1 of 1000 starts the unzip and any other extra1
                    // sets download_error. An extra0 of 2 only marks the state as downloading, and
                    // other values are ignored.
                    if (extra0 == 3){
                        if (extra1 == 1000) {
                            UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack callBack = new UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack() {
                                @Override
                                public void onSuccess() {
                                    downloadBean.state = "unzip_success";
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    downloadBean.state = "unzip_error";
                                    // Removing the unpack folder lets the next download() call
                                    // fetch again instead of treating the folder as done.
                                    FileUtils.delete(new File(downloadBean.unZipPath));
                                    if (listener != null) {
                                        listener.onFailure();
                                    }
                                }

                                @Override
                                public boolean shouldDeleteZip() {
                                    // Tells the unzip helper to remove the archive after
                                    // unpacking.
                                    return true;
                                }
                            };
                            UnzipFileUtil
                                    .unzip(downloadBean.zipPath, downloadBean.unZipPath, callBack, 0);
                        } else {
                            downloadBean.state = "download_error";
                            FileUtils.delete(new File(downloadBean.unZipPath));
                            if (listener != null) {
                                listener.onFailure();
                                return;
                            }
                        }
                    } else if (extra0 == 2){
                        downloadBean.state = "downloading";
                    }
                }
            };
            BackgroundThreadPool.execute(new Runnable() {
                public void run() {
                    File zipFile = new File(downloadBean.zipPath);
                    // Any archive left at the target path from an earlier attempt is deleted
                    // before fetching.
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    download.download(downloadBean.url, downloadBean.zipPath,observer);
                }
            });

        }
    }

    public interface OnDownloadListener {
        void onSuccess();

        void onFailure();
    }
}
