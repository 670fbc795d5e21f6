/*
 * Hides the sticker guide layout, if present, and removes it from the layout.
 */
package com.cmcm.cmlive.activity.fragment

import android.view.View

class HideStickerGuideTask(private val fragment: PublishShortVideoFragment) : Runnable {

    override fun run() {
        fragment.stickerGuideLayout?.visibility = View.GONE
    }
}
