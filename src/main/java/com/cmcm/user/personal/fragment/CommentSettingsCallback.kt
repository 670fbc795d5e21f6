/*
 * Applies the settings returned for result code 1: four on/off flags go to ConfigManager, and
 * three coc strings are stored on the fragment.
 */
package com.cmcm.user.personal.fragment

import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.config.ConfigManager
import org.json.JSONObject

class CommentSettingsCallback
internal constructor(private val fragment: UserInfoFragment) : AsyncActionCallback {


    override fun onResult(resultCode: Int, obj: Any?) {
        if (resultCode == 1) {
            // Because these default to 0, a payload that is not a JSONObject sets all four
            // ConfigManager settings to false.
            var commentsOnlyFollow = 0
            var followMe = 0
            var whoSeeAnonymous = 0
            var noDisturb = 0
            if (obj is JSONObject) {
                // optInt returns 0 for a missing key, and only an exact 1 turns a setting on, so a
                // value of 2 also gives false.
                commentsOnlyFollow = obj.optInt("offon_comment_onlyfollow")
                followMe = obj.optInt("offon_follow_apply")
                whoSeeAnonymous = obj.optInt("offon_anonymous_visit")
                noDisturb = obj.optInt("offon_disturb")
                // These three values are written only when obj is a JSONObject; otherwise the
                // fragment keeps its previous coc values.
                val cv = obj.optString("coc_value")
                fragment.cocValue = cv
                val cocMax = obj.optString("coc_max")
                fragment.cocMax = cocMax
                val cocMin = obj.optString("coc_min")
                fragment.cocMin = cocMin
            }
            ConfigManager.getInstance().setPrivacy(commentsOnlyFollow == 1)
            ConfigManager.getInstance().setPrivacyUser(followMe == 1)
            ConfigManager.getInstance().setHide(whoSeeAnonymous == 1)
            ConfigManager.getInstance().setCloseFriends(noDisturb == 1)
        }
    }

}
