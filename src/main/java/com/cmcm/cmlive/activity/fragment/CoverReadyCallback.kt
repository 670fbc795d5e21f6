/*
 * Handles the cover frames generated for a short video being published. If there is no usable
 * first bitmap, it decodes the first path and saves the paths only if that path decodes. Otherwise
 * it shows the frames and fits the cover layout to the first bitmap. It then chooses which paths
 * to upload and save, and opens the edit view.
 */
package com.cmcm.cmlive.activity.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.cmcm.shortvideo.ShortVideoGenerateManager

class CoverReadyCallback(private val fragment: PublishShortVideoFragment) : ShortVideoGenerateManager.CoverCallback {

    override fun onCoverReady(paths: List<String>?, list: MutableList<Bitmap>?) {
        String.format("onCallback: ")
        "onCallback $paths"
        // A missing or recycled first bitmap counts as no result, so the edit view is not shown on
        // this branch.
        if (list == null || list.size <= 0 || list[0] == null || list[0].isRecycled) {
            val bitmaps: MutableList<Bitmap> = list ?: mutableListOf()
            if (paths != null && paths.isNotEmpty()) {
                for (i in 0..paths.size) {
                    val b = BitmapFactory.decodeFile(paths[0])
                    if (b != null) {
                        bitmaps.add(b)
                    }
                }
            }
            if (bitmaps.size > 0) {
                fragment.saveCoverPaths(paths)
            }
            return
        }
        String.format("onCallback: != null")
        fragment.hideLoading()
        if (paths != null) fragment.showFrames(paths, false)
        fragment.adjustCoverLayout(list[0])

        var userPaths: List<String>? = paths
        // When a cover was selected, the editor's animation paths replace the generated ones, but
        // only if an edit helper exists. Otherwise those paths are used only when non-empty.
        if (fragment.coverSelected) {
            if (fragment.editHelper != null) {
                fragment.generateTask!!.uploadBitmap.paths = fragment.editHelper!!.coverAnimationPaths
                fragment.saveCoverPaths(fragment.editHelper!!.coverAnimationPaths)
            }
        } else {
            if (fragment.editHelper != null && fragment.editHelper!!.coverAnimationPaths.size != 0) {
                userPaths = fragment.editHelper!!.coverAnimationPaths
            }

            fragment.generateTask!!.uploadBitmap.paths = userPaths
            fragment.saveCoverPaths(userPaths)
        }

        fragment.showEditView()
    }
}
