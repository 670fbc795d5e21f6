/*
 * Posts each draft lookup result to the fragment's posterHandler as a DraftLoadTask.
 */
package com.cmcm.cmlive.activity.fragment

import com.cmcm.user.account.AsyncActionCallback

class DraftLoadCallback(internal val fragment: PublishShortVideoFragment) : AsyncActionCallback {

    override fun onResult(what: Int, obj: Any?) {
        fragment.posterHandler.post(DraftLoadTask(this, what, obj))
    }
}
