// Stand-in for the Tencent cloud video upload SDK (com.tencent.qcloud.ugc, not served by any registry): the listener of an upload.
package com.tencent.qcloud.ugc;

public interface TVCUploadListener {
    void onSucess(String fileId, String playUrl, String coverUrl);

    void onFailed(int errCode, String errMsg);

    void onProgress(long currentSize, long totalSize);
}
