/*
 * After stickers are saved, renders them scaled by 320 divided by three quarters of 300dp in
 * pixels. At 3 px per dp that is 320/675, about 0.47. The bitmap is then shown and cached as the
 * preview.
 */
package com.cmcm.cmlive.activity.fragment

import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.util.StickerDownloadManager

class StickerSaveCallback(private val fragment: PublishShortVideoFragment) : StickerDownloadManager.SaveFinishCallback {

    override fun onSaveFinished() {
        val size = 320f / (DimenUtils.dpToPx(300f) * 3 / 4).toFloat()
        val bm = StickerDownloadManager.getInstance().renderChartlets(size)
        fragment.stickerCoverView!!.setImageBitmap(bm)
        StickerDownloadManager.getInstance().previewBitmap = bm
    }
}
