/*
 * Shares the video once watermarking ends. On success the share URL becomes the watermarked output
 * path; on failure the share data is shared unchanged. Progress updates are ignored.
 */
package com.cmcm.cmlive.activity.fragment

import com.ralviria.recordlib.service.util.BaseMediaHelper
import com.cmcm.shortvideo.ShortVidWatermarkManager

class WatermarkCallback(private val fragment: PublishShortVideoFragment, private val shareData: BaseShareModule.LiveShareData) : ShortVidWatermarkManager.ShortVidWaterMarkCallback {

    override fun onProgress2(i: Int) {

    }

    override fun onFinished(editVideoInfo: BaseMediaHelper.EditVideoInfo) {
        fragment.hideLoading()
        shareData.videoInfo.shareUrl = editVideoInfo.mOutputPath
        fragment.shareMgr!!.share(this.shareData)
    }

    override fun onFailed() {
        fragment.hideLoading()
        fragment.shareMgr!!.share(shareData)
    }
}
