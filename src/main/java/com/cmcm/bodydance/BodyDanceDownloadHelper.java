/*
 * Fetches body-dance content and loads it into BodyDanceDataManager. download() starts the archive
 * download and the music download side by side and counts their successes in a shared
 * AtomicInteger, reporting success only when the second one finishes. loadResource and
 * loadLocalResource then read the unpacked sprites and dance.json into the singleton. On failure
 * they release the singleton and delete the unpacked folder. requestGuideResource asks the server
 * for the guide dance, downloads its first entry and tracks the work in a static flag.
 */
package com.cmcm.bodydance;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alterel.base.crash.MyCrashHandler;
import com.cm.common.http.HttpManager;
import com.cm.common.io.FileUtils;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bean.WrapListBean;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.message.ServiceResourceMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BodyDanceDownloadHelper {

    /**
     * Written from request and download callbacks and read through isDownloading, possibly on
     * different threads; volatile makes each write visible to those readers.
     */
    private static volatile boolean downloading = false;

    public static void download(final DanceMusicBean danceBean, final BodyDanceDownloadHelper.Callback callback) {
        // Counts finished downloads. Reaching exactly 2 means both the archive and the music are
        // ready, in whichever order they finished.
        final AtomicInteger complete = new AtomicInteger();
        final BodyDanceDownLoadBean downloadBean = new BodyDanceDownLoadBean();
        downloadBean.url = danceBean.getLink();
        downloadBean.index=danceBean.getIndex();
        downloadBean.name=danceBean.getName();
        BodyDanceResDownloadHelper.download(downloadBean, new BodyDanceResDownloadHelper.OnDownloadListener() {

            @Override
            public final void onSuccess() {
                // Only the listener whose increment returns 2 fires onSuccess, so success is
                // reported once even when the two downloads finish on different threads.
                int value = complete.incrementAndGet();
                if(callback != null) {
                    if (value == 2) {
                        callback.onSuccess(callback, downloadBean);
                    }
                }
            }

            @Override
            public final void onFailure() {
                if (callback != null) {
                    // On archive failure, cleanupAndNotify releases the data manager, calls
                    // onError and deletes the unpacked folder.
                    cleanupAndNotify(callback, downloadBean.unZipPath);
                }
            }
        });

        BodyDanceMp3DownloadHelper.downloadMusic(danceBean.getName(), danceBean.getUrl(), new BodyDanceMp3DownloadHelper.OnDownloadListener() {
            @Override
            public final void onSuccess(String localMusicPath) {
                // The music path is set before the increment, so if this listener is the second to
                // finish, the bean handed to onSuccess already carries it.
                downloadBean.musicPath = localMusicPath;
                int value = complete.incrementAndGet();
                if(callback != null){
                    if(value == 2) {
                        callback.onSuccess(callback, downloadBean);
                    }
                }
            }

            @Override
            public final void onFailure(int failCode) {
                if (callback != null) {
                    // A music failure only reports onError. No cleanup runs on this path.
                    callback.onError();
                }
            }
        });
    }

    /**
     * 请求引导/体态动画资源
     */
    public static void requestGuideResource() {
        // Set before the request is queued, so isDownloading reports true while the server lookup
        // is still running.
        downloading = true;
        // The config flag chooses the resource key: bodydance when it is true, and bodydanceguide
        // when it is false or absent.
        boolean showNormal = ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false);
        String danceIndex = showNormal ? "bodydance" : "bodydanceguide";
        ServiceResourceMessage msg = new ServiceResourceMessage(danceIndex, 1, new AsyncActionCallback() {

            public final void onResult(int result, Object data) {
                if (result != 1) {
                    downloading = false;
                    return;
                }

                // A failed result, missing or wrongly typed data, or an empty list each reset the
                // flag and stop.
                if (data == null || !(data instanceof WrapListBean)) {
                    downloading = false;
                    return;
                }

                final WrapListBean bean = (WrapListBean) data;
                if (bean.getList() == null || bean.getList().isEmpty()) {
                    downloading = false;
                    return;
                }

                // Only the first list entry is downloaded. The cast means the list must hold
                // DanceMusicBean items.
                BodyDanceDownloadHelper.download((DanceMusicBean) bean.getList().get(0), new Callback() {
                    public final void onError() {
                        downloading = false;
                    }

                    public final void onSuccess(BodyDanceDownloadHelper.Callback callback, BodyDanceDownLoadBean downloadBean) {
                        // Success leaves the flag true, so isDownloading keeps returning true
                        // after the guide is on disk.
                        downloading = true;
                    }
                });

            }
        });

        // Nothing is sent until the message joins the HttpManager queue, and its outcome then
        // arrives in the callback above.
        HttpManager.getInstance().add(msg);
    }

    public static boolean isDownloading() {
        return downloading;
    }

    /**
     * Loads the dance named by downloadBean.index into the singleton and returns true on success.
     * An empty sprite map, or any exception, runs cleanupAndNotify. A missing dance.json is not
     * passed to the crash handler, but other exceptions are. Bitmaps are installed before
     * dance.json is parsed, so if parsing fails, the release() inside cleanup recycles them.
     */
    public static boolean loadResource(Callback callback, BodyDanceDownLoadBean downloadBean, Context context) {
        boolean success = false;
        try {
            Map<String, Bitmap> bitmaps =
                    BodyDanceDataManager.getInstance().loadBitmaps(downloadBean.index, context);

            if (!bitmaps.isEmpty()) {
                downloadBean.guideMp3Path = BodyDanceDataManager.getGuideMusicPath();
                BodyDanceDataManager.getInstance().bitmaps = bitmaps;
                BodyDanceDataManager.getInstance().danceBean = BodyDanceDataManager.loadDanceBean(downloadBean.index);
                BodyDanceDataManager.getInstance().downloadBean = downloadBean;
                success = true;
            } else {
                cleanupAndNotify(callback, downloadBean.unZipPath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            cleanupAndNotify(callback, downloadBean.unZipPath);

            if(!(e instanceof FileNotFoundException)) {
                MyCrashHandler.getInstance().handleCaught(e);
            }
        }
        return success;
    }

    /**
     * Works like loadResource but uses the application context and has no callback to notify on
     * failure.
     */
    public static boolean loadLocalResource(BodyDanceDownLoadBean downloadBean) {
        boolean success = false;
        try {
            Map<String, Bitmap> bitmaps =
                    BodyDanceDataManager.getInstance().loadBitmaps(downloadBean.index, BloodEyeApplication.getInstance());

            if (!bitmaps.isEmpty()) {
                downloadBean.guideMp3Path = BodyDanceDataManager.getGuideMusicPath();
                BodyDanceDataManager.getInstance().bitmaps = bitmaps;
                BodyDanceDataManager.getInstance().danceBean = BodyDanceDataManager.loadDanceBean(downloadBean.index);
                BodyDanceDataManager.getInstance().downloadBean = downloadBean;
                success = true;
            } else {
                cleanupAndNotify(null, downloadBean.unZipPath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            cleanupAndNotify(null, downloadBean.unZipPath);

            if(!(e instanceof FileNotFoundException)) {
                MyCrashHandler.getInstance().handleCaught(e);
            }
        }
        return success;
    }

    /**
     * Runs in a fixed order: release() recycles the bitmaps and clears the singleton, then the
     * callback hears onError, then the unpacked folder is deleted. A null or empty path skips the
     * deletion.
     */
    private static void cleanupAndNotify(Callback callback, String unZipPath) {
        BodyDanceDataManager.getInstance().release();
        if (callback != null) {
            callback.onError();
        }

        if (!TextUtils.isEmpty(unZipPath)) {
            FileUtils.delete(new File(unZipPath));
        }
    }

    /**
     * onSuccess receives the callback itself together with the finished bean, which carries the
     * zip, unpack and music paths.
     */
    public interface Callback {
        void onSuccess(Callback callback, BodyDanceDownLoadBean bean);

        void onError();
    }


}
