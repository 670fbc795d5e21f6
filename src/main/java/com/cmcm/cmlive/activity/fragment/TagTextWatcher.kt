/*
 * Watches the description field. Before each change it saves the old text and clears the tag
 * lists. After the change it updates the sticker UI and posts a TagTextUpdateTask 20 ms later to
 * reprocess the text.
 */
package com.cmcm.cmlive.activity.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.cm.common.run.MainThreadHandler
import com.cmcm.util.StickerDownloadManager

class TagTextWatcher(internal val fragment: PublishShortVideoFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // TagTextUpdateTask compares the new text against this saved copy.
        fragment.savedText = s.toString()
        fragment.hashTags?.clear()
        fragment.mentionTags?.clear()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        StringBuilder().append(s)
    }

    override fun afterTextChanged(s: Editable) {
        if (s.length == 0) {
            fragment.stickerDefaultLayout!!.visibility = View.GONE
            StickerDownloadManager.getInstance().useOwnBitmaps = false
        }
        fragment.updateStickerIcon()
        MainThreadHandler.postDelayed(TagTextUpdateTask(this, s), 20)

    }
}
