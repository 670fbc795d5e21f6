/*
 * Reprocesses the description text after each edit. The fragment's text watcher is detached first
 * so that this task's own setText calls do not retrigger it, and the finally block always
 * reattaches it. The task saves the text to the publish model and trims it to 140 characters. It
 * removes a whole @mention when its trailing space is deleted and opens the mention picker after a
 * typed @. It restyles hashtags and mentions, then opens or closes the tag panel based on the
 * cursor. While the panel is open, it schedules a delayed tag search.
 */
package com.cmcm.cmlive.activity.fragment

import android.text.Editable
import android.text.SpannableString
import com.cm.common.run.MainThreadHandler
import com.cmcm.util.TagMatcher
import java.io.UnsupportedEncodingException

class TagTextUpdateTask(private val watcher: TagTextWatcher, private val editable: Editable) : Runnable {

    override fun run() {
        val fragment = watcher.fragment
        fragment.describeEdit!!.removeTextChangedListener(fragment.textWatcher)
        try {
            var value = editable.toString()
            if (fragment.publishModel != null) {
                fragment.publishModel!!.setEditText(value, true)
            }

            val min: Int
            try {
                // The limit compares the smaller of the character count and two thirds of the
                // UTF-8 byte count (integer division). For example, 200 ASCII characters give
                // min(200, 132) = 132, so nothing is cut. 200 three-byte characters give min(200,
                // 400) = 200, so the text is cut to 140.
                min = Math.min(
                    value.length,
                    value.toByteArray(Charsets.UTF_8).size / 3 * 2
                )
                if (min > 140) {
                    val d = if (value.length > 140) 140 else value.length
                    val newStr = value.substring(0, d)
                    fragment.describeEdit!!.setText(newStr)
                    fragment.describeEdit!!.setSelection(fragment.describeEdit!!.length())
                    value = fragment.describeEdit!!.text.toString()
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // Handles a deletion of exactly one character, using the savedText snapshot and the
            // cursor to find what was removed. If it was the space after a known follow name that
            // follows @, the whole mention goes. Example: in "hi @bob x" the space is deleted and
            // the cursor is at 7. beforePart is "hi @bob ", head is 3 and name is "bob", so value
            // becomes "hi " plus afterPart "x".
            if (value.length == fragment.savedText!!.length - 1) {
                " getSelectionStart " + fragment.describeEdit!!.selectionStart
                val beforePart = fragment.savedText!!.substring(0, fragment.describeEdit!!.selectionStart + 1)
                val afterPart = fragment.savedText!!.substring(fragment.describeEdit!!.selectionStart + 1, fragment.savedText!!.length)
                if (beforePart.endsWith(" ")) {
                    val head = beforePart.lastIndexOf("@")
                    if (head >= 0) {
                        val name = beforePart.substring(head + 1, beforePart.length - 1)
                        if (fragment.hasFollowTag(name)) {
                            value = value.substring(0, head)
                            fragment.describeEdit!!.setSelection(value.length)
                            value += afterPart
                        }
                    }
                }
            }

            // When exactly one character was added and the text now ends with @, an @ was just
            // typed at the end. The cursor moves there and the mention picker opens.
            if (value.length == fragment.savedText!!.length + 1 && value.endsWith("@")) {
                fragment.describeEdit!!.setSelection(value.length)
                fragment.openPublishAt()
            }

            val spannableString = SpannableString(value)
            if (fragment.tagMatcher == null) {
                fragment.tagMatcher = TagMatcher()
            }
            // Hashtags are matched on the current text and highlighted. Follow-name mentions are
            // then matched against the fragment's follow list and styled on the same spannable.
            fragment.hashTags = fragment.tagMatcher!!.matchTags(value)
            PublishShortVideoFragment.highlightTags(fragment.hashTags, spannableString)

            fragment.mentionTags = TagMatcher.matchFollowNameTags(spannableString.toString(), fragment.followNameTags)
            PublishShortVideoFragment.applyTagSpans(fragment.mentionTags, spannableString)

            // The cursor is read before setText and restored afterwards because replacing the text
            // resets the selection.
            val selectionStart = fragment.describeEdit!!.selectionStart
            fragment.describeEdit!!.setText(spannableString)
            fragment.describeEdit!!.setSelection(selectionStart)

            // The panel opens when the text ends with "#" or the cursor is inside the last
            // hashtag. Otherwise it closes.
            var inTag = false
            if (fragment.hashTags!!.size > 0) {
                val lastTag = fragment.hashTags!![fragment.hashTags!!.size - 1]
                val selectPos = fragment.describeEdit!!.selectionStart
                // The cursor counts as inside when it is after the tag's start and no later than
                // its end. For example, a tag from 5 to 9 matches cursors 6 through 9 but not 5.
                if (selectPos > lastTag.start && selectPos <= lastTag.end) {
                    inTag = true
                }
            }
            if (value.endsWith("#") || inTag) {
                if (!fragment.tagPanelShown) {
                    fragment.openTagFragment()
                }
            } else {
                if (fragment.tagPanelShown) {
                    fragment.closeTagFragment()
                }
            }
            if (fragment.tagPanelShown) {
                // lastText keeps the text up to, but not including, the last #, and lastSelection
                // keeps the cursor position.
                fragment.lastText = fragment.describeEdit!!.text.toString()
                val pos = fragment.lastText.lastIndexOf("#")
                if (pos != -1) {
                    fragment.lastText = fragment.lastText.substring(0, pos)
                }

                fragment.lastSelection = fragment.describeEdit!!.selectionStart
                var keyword = ""
                var postTagTask = false
                if (fragment.hashTags!!.size > 0) {
                    // If tags exist, the keyword is empty right after a typed # and is otherwise
                    // the last tag's content. If no tags were matched but the text ends with #,
                    // the keyword is "#" itself.
                    keyword = if (value.endsWith("#")) {
                        ""
                    } else {
                        fragment.hashTags!![fragment.hashTags!!.size - 1].content
                    }
                    postTagTask = true
                } else if (value.endsWith("#")) {
                    keyword = "#"
                    postTagTask = true
                } else {
                    postTagTask = false
                }

                if (postTagTask) {
                    // Any pending search is cancelled and a new one posted 200 ms later, so during
                    // fast typing only the last search runs. No search starts once the text
                    // reaches 140 characters.
                    if (fragment.tagInputTask != null) {
                        MainThreadHandler.removeCallbacks(fragment.tagInputTask)
                    }
                    if (fragment.describeEdit!!.editableText.length < 140) {
                        fragment.tagInputTask = fragment.TagInputRunnable(keyword)
                        MainThreadHandler.postDelayed(fragment.tagInputTask, 200)
                    }
                }
            }
            fragment.updateStickerVisibility()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 添加监听
            fragment.describeEdit!!.addTextChangedListener(fragment.textWatcher)
        }

    }
}
