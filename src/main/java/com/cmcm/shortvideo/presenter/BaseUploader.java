/*
 * Picks a concrete uploader for a storage service and holds the cover-upload step that uploaders
 * share. A subclass gets its VidInfo through setVidInfo and then calls uploadCover. uploadCover
 * sends the preview bitmap to vidInfo.uploadTitleUrl, stores the resulting address in resultUrl
 * and reports the outcome through onUploadResult.
 */
package com.cmcm.shortvideo.presenter;

import android.graphics.Bitmap;

import com.cm.common.util.bitmap.BitmapUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.utils.FilePutter;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.StickerDownloadManager;

import java.io.InputStream;

public abstract class BaseUploader {

    protected VidInfo vidInfo;

    /**
     * Holds the cover address after a successful upload, or "fail" after a failed one; it keeps
     * its old value when there is no preview bitmap to send.
     */
    protected String resultUrl = "";

    /**
     * Sent as the issdk field of the cover report; nothing in the shown code changes it from 0.
     */
    int isSdk = 0;

    /**
     * Called once for each uploadCover call, with true also when there is no cover to send.
     */
    protected abstract void onUploadResult(boolean success);

    /**
     * Maps each service to its uploader. A null argument throws NullPointerException from the enum
     * switch, so the default branch is reached only by a constant that has no case of its own.
     */
    public static BaseUploader create(SERVICE s) {
        switch (s) {
            case SERVICE_CHINA_NET:
                return new ChinaNetUploader();
            case SERVICE_TENCENT:
                return new TencentUploader();
            case SERVICE_AMAZON:
                return new NewAMZUploader();
            default:
                return new NewAMZUploader();
        }
    }

    public abstract void setVidInfo(VidInfo v);

    /**
     * Checks a raw service number against the range 1 to the constant count: with three constants,
     * 1 to 3 pass and 0 or 4 fail. This works only while num equals the ordinal plus one.
     */
    public static boolean isValidService(int s) {
        return s >= 1 && s <= SERVICE.values().length;
    }

    public enum SERVICE {
        SERVICE_CHINA_NET(1),
        SERVICE_TENCENT(2),
        SERVICE_AMAZON(3);

        public int num = 0;

        SERVICE(int num) {
            this.num = num;
        }
    }

    /**
     * Precondition: vidInfo must be set, because its upload address and vid are read. The bitmap
     * is streamed as JPEG content, and only error code 1 counts as success.
     */
    protected final void uploadCover() {

        Bitmap bitmap = StickerDownloadManager.getInstance().previewBitmap;
        if (bitmap != null) {
            InputStream inputStream = BitmapUtil.toInputStream(bitmap);
            final long startTime = System.currentTimeMillis();
            FilePutter.upload(inputStream, vidInfo.uploadTitleUrl, "image/jpeg", new AsyncActionCallback() {
                @Override
                public void onResult(int errorCode, Object result) {
                    if (errorCode == 1) {
                        // 去掉上传地址中的查询参数
                        int indexSt = vidInfo.uploadTitleUrl.lastIndexOf(63);
                        // If the upload URL does not contain the searched character, it is used as is.
                        resultUrl = indexSt >= 0 ? vidInfo.uploadTitleUrl.substring(0, indexSt) : vidInfo.uploadTitleUrl;
                        onUploadResult(true);
                    } else {
                        resultUrl = "fail";
                        onUploadResult(false);
                    }

                    // The report goes out for success and failure alike, with types 1 or 2 and the
                    // upload time in milliseconds; no report is sent when there is no bitmap.
                    new BaseTracerImpl("shorts_cover_send").
                            putInt("types", errorCode == 1 ? 1 : 2).
                            putInt("issdk", isSdk).
                            putInt("service", 3).
                            putInt("covertype", 1).
                            putString("reason", "no").
                            putLong("uploadlength", System.currentTimeMillis() - startTime).
                            putString("vid", vidInfo.vid).
                            report();

                }
            });

        } else {
            // With no preview bitmap there is nothing to upload, so the caller is told to go on as
            // if the cover succeeded.
            onUploadResult(true);
        }
    }


}
