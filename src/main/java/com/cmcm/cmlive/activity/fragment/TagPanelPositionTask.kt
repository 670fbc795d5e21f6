/*
 * Sets the tag panel container's top margin to the divider's on-screen top minus the status bar
 * height. For example, a divider at 900 with a 60 px status bar gives 840. Skipped when the
 * fragment has no activity.
 */
package com.cmcm.cmlive.activity.fragment

import android.widget.FrameLayout
import com.cmcm.shorts.utils.DimenUtils

class TagPanelPositionTask(private val fragment: PublishShortVideoFragment) : Runnable {

    override fun run() {
        if (fragment.activity != null) {
            val location = IntArray(2)
            fragment.dividerView!!.getLocationOnScreen(location)
            val params = fragment.tagFragmentContainer!!.layoutParams as FrameLayout.LayoutParams
            params.topMargin = location[1] - DimenUtils.getStatusBarHeight()
            fragment.tagFragmentContainer!!.layoutParams = params
        }
    }
}
