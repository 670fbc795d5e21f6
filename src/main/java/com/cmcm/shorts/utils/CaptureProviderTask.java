/*
 * Shares a video's capture image by turning its captureUrl path into a content Uri through
 * ShareProvider and handing that Uri to ShareMgr.shareCaptureUri; a null or empty captureUrl
 * shares nothing.
 */
package com.cmcm.shorts.utils;

import android.text.TextUtils;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.util.ShareProvider;

final class CaptureProviderTask implements Runnable {
    final VideoDataInfo info;
    final ShareMgr shareMgr;

    CaptureProviderTask(ShareMgr shareMgr, VideoDataInfo videoDataInfo) {
        this.shareMgr = shareMgr;
        this.info = videoDataInfo;
    }

    @Override
    public final void run() {
        if (!TextUtils.isEmpty(this.info.captureUrl)) {
            this.shareMgr.shareCaptureUri(ShareProvider.INSTANCE.getUriForPath(this.info.captureUrl));
        }
    }
}
