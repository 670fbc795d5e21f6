/*
 * Closes the given SelectPermissionActivity by calling finish when the view is clicked.
 */
package com.cmcm.cmlive.activity

import android.view.View

internal class CloseClickListener(private val activity: SelectPermissionActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.finish()
    }
}
