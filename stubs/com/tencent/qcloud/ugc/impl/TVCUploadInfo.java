// Stand-in for the Tencent cloud video upload SDK (com.tencent.qcloud.ugc, not served by any registry): what is uploaded: the video and its cover.
package com.tencent.qcloud.ugc.impl;

public class TVCUploadInfo {
    private final String fileType;
    private final String filePath;
    private final String coverType;
    private final String coverPath;

    public TVCUploadInfo(String fileType, String filePath, String coverType, String coverPath) {
        this.fileType = fileType;
        this.filePath = filePath;
        this.coverType = coverType;
        this.coverPath = coverPath;
    }

    public String getFilePath() {
        return filePath;
    }
}
