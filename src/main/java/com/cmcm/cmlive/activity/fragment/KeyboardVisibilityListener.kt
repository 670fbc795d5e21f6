/*
 * Swaps the tag input row and the bottom bar as the soft keyboard shows and hides. Hiding the
 * keyboard also closes the tag panel.
 */
package com.cmcm.cmlive.activity.fragment

import android.view.View
import com.cmcm.view.SoftKeyBoardListener

class KeyboardVisibilityListener(private val fragment: PublishShortVideoFragment) : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {

    override fun onKeyboardShown() {
        fragment.tagInputLayout!!.visibility = View.VISIBLE
        fragment.bottomLayout!!.visibility = View.GONE
    }

    override fun onKeyboardHidden() {
        // INVISIBLE keeps the space that the row takes up.
        fragment.tagInputLayout!!.visibility = View.INVISIBLE
        fragment.bottomLayout!!.visibility = View.VISIBLE

        fragment.closeTagFragment()
    }
}
