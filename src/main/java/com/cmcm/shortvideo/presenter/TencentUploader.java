/*
 * Uploads a video and its cover through the Tencent TVC client and feeds the outcome back to the
 * VidInfo. setVidInfo starts the upload with the first token. Progress goes to info.onFailure as a
 * percentage, failure goes to markFailedCode, and success stores the returned URLs and calls
 * uploadCover. onUploadResult then passes the stored URLs plus resultUrl to applyUploadUrls, or
 * reports failure with code 0; in both cases it clears the stored URLs.
 */
package com.cmcm.shortvideo.presenter;

import com.cmcm.BloodEyeApplication;
import com.tencent.qcloud.ugc.TVCClient;
import com.tencent.qcloud.ugc.TVCUploadListener;
import com.tencent.qcloud.ugc.impl.TVCUploadInfo;

public class TencentUploader extends BaseUploader {
    static final String TAG = TencentUploader.class.getCanonicalName();

    String videoUrl;
    String coverUrl;

    @Override
    public final void setVidInfo(final VidInfo info) {
        TVCClient tvcClient = new TVCClient(BloodEyeApplication.getInstance(), "YOUR_TENCENT_SECRET_ID", info.tokens[0]);
        TVCUploadInfo uploadInfo = new TVCUploadInfo(info.vidType, info.vidLocPath, info.coverType, info.coverLocPath);
        vidInfo = info;
        tvcClient.uploadVideo(uploadInfo, new TVCUploadListener() {
            @Override
            public final void onProgress(long uploadedSize, long totalSize) {
                // The multiplication is done in long before the int cast, so large sizes don't
                // overflow; e.g. 512 of 2048 bytes gives 25.
                int percent = (int)(uploadedSize * 100 / totalSize);
                if (info != null) {
                    info.onFailure(percent, info.tokens[0]);
                }
            }

            @Override
            public final void onFailed(int errCode, String errMsg) {
                if (info != null) {
                    info.markFailedCode(errCode, errMsg);
                }
            }

            @Override
            public final void onSucess(String src, String videoUrl, String coverUrl) {
                TencentUploader.this.videoUrl = videoUrl;
                TencentUploader.this.coverUrl = coverUrl;
                uploadCover();
            }
        });
    }

    @Override
    protected final void onUploadResult(boolean succ) {
        if (vidInfo != null) {
            if (succ) {
                vidInfo.applyUploadUrls(videoUrl, coverUrl, resultUrl);
            } else {
                vidInfo.markFailedCode(0, "upload sticker Faile");
            }
            videoUrl = null;
            coverUrl = null;
        }
    }
}
