/*
 * Reattaches the fragment's text watcher to its description field when run.
 */
package com.cmcm.cmlive.activity.fragment

class AddTextWatcherTask(private val fragment: PublishShortVideoFragment) : Runnable {

    override fun run() {
        fragment.describeEdit!!.addTextChangedListener(fragment.textWatcher)
    }
}
