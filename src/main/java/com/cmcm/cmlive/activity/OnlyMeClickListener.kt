/*
 * On click, posts a PermissionBean of type 1, titled with the only-me string, on the default
 * EventBus, then closes the activity.
 */
package com.cmcm.cmlive.activity

import android.view.View
import com.cmcm.shorts.R
import de.greenrobot.event.EventBus

internal class OnlyMeClickListener(private val activity: SelectPermissionActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        EventBus.getDefault().post(activity.PermissionBean(1, activity.resources.getString(R.string.permission_onlyme)))
        activity.finish()
    }
}
