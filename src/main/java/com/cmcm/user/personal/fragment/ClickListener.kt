/*
 * On click, hides the no-network view and requests the account info again, passing true.
 */
package com.cmcm.user.personal.fragment

import android.view.View

 class ClickListener(private val fragment: UserInfoFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.hideNoNet()
        fragment.requestAccountInfo(true)
    }
}
