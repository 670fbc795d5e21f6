// Stand-in for the Tencent cloud video upload SDK (com.tencent.qcloud.ugc, not served by any registry): the upload client. The cloud service is not
// reachable from here: every upload fails at once (onFailed).
package com.tencent.qcloud.ugc;

import android.content.Context;

import com.tencent.qcloud.ugc.impl.TVCUploadInfo;

public class TVCClient {
    public static final int ERR_UGC_REQUEST_FAILED = 1001;

    public TVCClient(Context context, String secretId, String signature) {
    }

    public int uploadVideo(TVCUploadInfo info, TVCUploadListener listener) {
        if (listener != null) {
            listener.onFailed(ERR_UGC_REQUEST_FAILED, "upload service not available");
        }
        return ERR_UGC_REQUEST_FAILED;
    }
}
