/*
 * Applies a loaded draft to the publish fragment. With result code 1 and a PublishModel whose id
 * matches the draft being read, it adopts that model wholesale and saves it again. A model for any
 * other draft only has its text, activity resource, permission and follow list copied into a newly
 * prepared draft. Any other result prepares an empty draft and prefills the duet user name and the
 * nickname.
 */
package com.cmcm.cmlive.activity.fragment

import android.text.TextUtils
import com.meicam.nvcheez.draft.DraftManager
import com.meicam.nvcheez.draft.model.PublishModel

class DraftLoadTask(private val callback: DraftLoadCallback, private val code: Int, private val result: Any?) : Runnable {

    override fun run() {
        val fragment = callback.fragment
        if (code == 1 && result is PublishModel) {
            val model = result as PublishModel
            if (fragment.readDraft && !TextUtils.isEmpty(fragment.draftId) && fragment.draftId == model.id) {
                fragment.publishModel = model
                fragment.publishModel!!.setClickSave(false)
                if (fragment.generateTask != null) {
                    fragment.generateTask!!.draft = model
                }
                // Tags already chosen in FollowNameTagManager take priority over the draft's
                // follow list. When none are chosen, the draft's list fills the manager instead.
                val selectedTags = PublishShortVideoFragment.FollowNameTagManager.getInstance().tags
                if (selectedTags != null && selectedTags.size > 0) {
                    fragment.publishModel!!.setFollowList(selectedTags, true)
                } else {
                    PublishShortVideoFragment.FollowNameTagManager.getInstance().setTags(model.followList)
                }
                fragment.onDraftLoaded(model, model.actionStep)
                // The step is written only after onDraftLoaded has received the model's original
                // actionStep, and the draft list is then saved with the new step.
                fragment.publishModel!!.setActionStep(12289, true)
                DraftManager.saveDraftListByPublish(fragment.publishModel)
            } else {
                fragment.prepareDraft()
                fragment.publishModel!!.setEditText(model.editText, false)
                fragment.publishModel!!.setAddActRes(model.addActRes, false)
                fragment.publishModel!!.setPermissionStatus(model.permissionStatus, false)
                if (fragment.publishModel != null) {
                    val selectedTags = PublishShortVideoFragment.FollowNameTagManager.getInstance().tags
                    if (selectedTags != null && selectedTags.size > 0) {
                        fragment.publishModel!!.setFollowList(selectedTags, true)
                    } else {
                        fragment.publishModel!!.setFollowList(model.followList, true)
                    }
                }
                fragment.restoreDraft()
            }
        } else {
            fragment.prepareDraft()
            fragment.insertDuetUserName()
            fragment.insertNickname()
        }
    }
}
