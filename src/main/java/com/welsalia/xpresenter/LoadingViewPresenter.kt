/*
 * Holds a root view and makes it visible on show.
 */
package com.welsalia.xpresenter

import android.view.View

class LoadingViewPresenter(val mRootView: View) {

    fun show() {
        mRootView.visibility = View.VISIBLE
    }
}
