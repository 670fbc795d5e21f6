/*
 * Keeps one process-wide record of the current dance material and whether its resource package and
 * music have finished downloading. fetchMaterial sends the material request over HTTP and handles
 * the reply on the main thread. It reports the metadata to the caller at once, then starts two
 * downloads in parallel; the bean is loaded only after both succeed. isReady lets callers poll the
 * combined download state afterwards.
 */
package com.cmcm.milliondance.util;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.io.FileUtils;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.bodydance.BodyDanceDownloadHelper;
import com.cmcm.bodydance.BodyDanceMp3DownloadHelper;
import com.cmcm.bodydance.BodyDanceResDownloadHelper;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.milliondance.msg.MillionDanceMaterialMsg;
import com.cmcm.user.account.AsyncActionCallback;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class MillionDanceMaterialInfo {

    /**
     * volatile keeps the double-checked locking in getInstance from publishing a half-built
     * instance to another thread.
     */
    private static volatile MillionDanceMaterialInfo instance;

    MillionDanceMaterialMsg.MaterialData materialData;

    BodyDanceDownLoadBean downloadBean;

    /**
     * Holds 0 (not yet known), DOWNLOAD_SUCCESS or DOWNLOAD_FAILURE for the resource package;
     * musicStatus does the same with the music flags.
     */
    int resStatus = 0;

    int musicStatus = 0;

    private MillionDanceMaterialInfo() {
    }

    public static MillionDanceMaterialInfo getInstance() {
        if (instance == null) {
            synchronized (MillionDanceMaterialInfo.class) {
                if (instance == null) {
                    instance = new MillionDanceMaterialInfo();
                }
            }
        }
        return instance;
    }

    public final void fetchMaterial(final MillionInfoCallBack back) {
        // Reset so that a success from an earlier fetch cannot make isReady true for the new
        // material.
        resStatus = 0;
        musicStatus = 0;
        final MillionDanceMaterialMsg msg = new MillionDanceMaterialMsg(new AsyncActionCallback() {
            @Override
            public void onResult(final int errorCode, final Object data) {
                // Shared by both download listeners to count successes; only the listener that
                // sees the count reach 2 loads the bean, whichever finishes last.
                final AtomicInteger integer = new AtomicInteger();
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any error code other than 1 goes straight to onFailure.
                        if (errorCode == 1) {
                            final MillionDanceMaterialMsg.MaterialResult result
                                    = (MillionDanceMaterialMsg.MaterialResult)data;
                            // A null result returns without calling back, so the caller hears
                            // neither success nor failure in that case.
                            if (result == null) {
                                return;
                            } else {
                                materialData = result.data;
                                if (result.status == 200) {
                                    if (back != null) {
                                        // Success is reported before any download starts, so
                                        // callers must use isReady to learn when the files are
                                        // present.
                                        back.onSuccess(materialData);
                                    }
                                } else {
                                    if (back != null) {
                                        back.onFailure();
                                    }
                                    return;
                                }
                            }
                            // A cached bean whose index differs from the new material's md5
                            // belongs to older material, so it is dropped; a matching one is kept.
                            if (downloadBean != null && materialData != null
                                    && !downloadBean.index.equals(materialData.material_md5)) {
                                downloadBean = null;
                            }

                            // download res and mp3
                            if (materialData != null) {
                                final BodyDanceDownLoadBean bean = new BodyDanceDownLoadBean();
                                bean.url = materialData.material_url;
                                bean.index = materialData.material_md5;
                                // The resource package and the music are fetched at the same time;
                                // the bean's index is the material md5 used to match caches.
                                BodyDanceResDownloadHelper.download(bean,
                                        new BodyDanceResDownloadHelper.OnDownloadListener() {
                                            @Override
                                            public void onSuccess() {
                                                // the bean is loaded once both res and mp3 are done
                                                int ranTimes = integer.incrementAndGet();
                                                if (ranTimes == 2) {
                                                    downloadBean = bean;
                                                    BodyDanceDownloadHelper.loadLocalResource(downloadBean);
                                                }
                                                resStatus = DOWNLOAD_SUCCESS;
                                            }

                                            @Override
                                            public void onFailure() {
                                                // Removes whatever was unpacked so a partial package
                                                // is not reused later.
                                                if (!TextUtils.isEmpty(bean.unZipPath)) {
                                                    FileUtils.deleteFile(new File(bean.unZipPath));
                                                }

                                                resStatus = DOWNLOAD_FAILURE;
                                            }
                                        });

                                BodyDanceMp3DownloadHelper.downloadMusic(materialData.material_md5,
                                        materialData.game_mp3_url,
                                        new BodyDanceMp3DownloadHelper.OnDownloadListener() {
                                            @Override
                                            public void onFailure(int type) {
                                                // A music failure leaves the success count below 2,
                                                // so the bean is never loaded for this fetch.
                                                musicStatus = DOWNLOAD_MUSIC_FAILURE;
                                            }

                                            @Override
                                            public void onSuccess(String mp3Path) {
                                                // The path is set before counting, so if this is the
                                                // second success the loaded bean already carries the
                                                // music.
                                                bean.musicPath = mp3Path;
                                                int ranTimes = integer.incrementAndGet();
                                                if (ranTimes == 2) {
                                                    downloadBean = bean;
                                                    BodyDanceDownloadHelper.loadLocalResource(downloadBean);
                                                }
                                                musicStatus = DOWNLOAD_MUSIC_SUCCESS;
                                            }
                                        });
                            }
                        } else {
                            if (back != null) {
                                back.onFailure();
                            }
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(msg);
    }

    public final boolean isReady() {
        // Each flag is its own bit, so the OR equals 1 | 4 = 5 only when both succeeded; for
        // example a resource failure with music success gives 2 | 4 = 6, and a pending resource
        // gives 0 | 4 = 4.
        return (resStatus | musicStatus) == (DOWNLOAD_SUCCESS | DOWNLOAD_MUSIC_SUCCESS);
    }

    public interface MillionInfoCallBack {
        void onSuccess(MillionDanceMaterialMsg.MaterialData materialData);

        void onFailure();
    }


    private static final int DOWNLOAD_SUCCESS = 1;
    private static final int DOWNLOAD_FAILURE = 2;
    private static final int DOWNLOAD_MUSIC_SUCCESS = 1 << 2;
    private static final int DOWNLOAD_MUSIC_FAILURE = 1 << 3;
}
