/*
 * Clears the fragment's loading state when generation of a video file ends. A failure counts only
 * for the fragment's current generate task, and the error is shown only while its activity is
 * neither destroyed nor finishing.
 */
package com.cmcm.cmlive.activity.fragment

import com.cmcm.shortvideo.ShortVideoGenerateManager

class GenFileCallback(private val fragment: PublishShortVideoFragment) : ShortVideoGenerateManager.OnGenFileListener {

    override fun onFileGenerated(task: ShortVideoGenerateManager.GenerateTask?) {
        fragment.hideLoading()
    }

    override fun onFileGenerateFailed(task: ShortVideoGenerateManager.GenerateTask?, errorCode: Int, errorMessage: String?) {
        if (task === fragment.generateTask) {
            fragment.hideLoading()
            val act = fragment.act
            if (act != null && !act.isDestroyed && !act.isFinishing) {
                fragment.showGenError()
            }
        }
    }
}
