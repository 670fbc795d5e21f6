/*
 * Shares a video's capture image through a ShareMgr.CaptureHelper built on its captureUrl, which
 * is prepared first and only then asked for the Uri passed to ShareMgr.shareCaptureUri.
 */
package com.cmcm.shorts.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.cmcm.cmlive.activity.VideoDataInfo;

final class CaptureUriTask implements Runnable {
    final VideoDataInfo info;
    final ShareMgr shareMgr;

    CaptureUriTask(ShareMgr shareMgr, VideoDataInfo videoDataInfo) {
        this.shareMgr = shareMgr;
        this.info = videoDataInfo;
    }

    @Override
    public final void run() {
        if (!TextUtils.isEmpty(this.info.captureUrl)) {
            ShareMgr.CaptureHelper captureHelper = this.shareMgr.new CaptureHelper(this.info.captureUrl);
            // Runs before getCaptureUri so the Uri is read after the helper's capture data is set
            // up.
            captureHelper.prepareCaptureData();
            Uri captureUri = captureHelper.getCaptureUri();
            this.shareMgr.shareCaptureUri(captureUri);
        }
    }
}
