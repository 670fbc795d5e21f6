/*
 * Forwards a click to LanguageAct.onBackPressed, so the view acts as that screen's back button.
 */
package com.cmcm.cmlive.activity

import android.view.View

internal class BackClickListener(private val activity: LanguageAct) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.onBackPressed()
    }
}
