/*
 * Fades the fragment's name view and cutting line as the app bar scrolls, using the ratio
 * UserInfoFragment computes from the vertical offset as the alpha of both.
 */
package com.cmcm.user.personal.fragment

import android.support.design.widget.AppBarLayout

internal class AppBarOffsetListener(private val fragment: UserInfoFragment) : AppBarLayout.OnOffsetChangedListener {

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val ratio = UserInfoFragment.computeScrollRatio(verticalOffset)
        if (fragment.nameView != null) {
            fragment.nameView!!.setAlpha(ratio)
        }
        if (fragment.cuttingLine != null) {
            fragment.cuttingLine!!.setAlpha(ratio)
        }
    }
}
