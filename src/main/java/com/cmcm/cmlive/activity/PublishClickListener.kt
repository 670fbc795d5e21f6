/*
 * On click, posts a PermissionBean of type 0, titled with the open-status string, on the default
 * EventBus, then closes the activity.
 */
package com.cmcm.cmlive.activity

import android.view.View
import com.cmcm.shorts.R
import de.greenrobot.event.EventBus

internal class PublishClickListener(private val activity: SelectPermissionActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        EventBus.getDefault().post(activity.PermissionBean(0, activity.resources.getString(R.string.video_status_open)))
        activity.finish()
    }
}
