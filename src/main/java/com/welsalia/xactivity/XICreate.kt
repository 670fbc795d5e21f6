/*
 * Defines the one entry point by which a delegate is bound to its host activity and root view.
 */
package com.welsalia.xactivity

import android.view.View
import com.cmcm.cmlive.activity.BaseActivity

interface XICreate{
    fun attach(activity: BaseActivity,rootView: View)
}
