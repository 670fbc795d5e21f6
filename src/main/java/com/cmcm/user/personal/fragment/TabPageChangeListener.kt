/*
 * Reacts to page selection in the fragment's pager; the two scroll callbacks do nothing.
 */
package com.cmcm.user.personal.fragment

import android.support.v4.view.ViewPager

internal class TabPageChangeListener(private val fragment: UserInfoFragment) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Selecting any page that is not a UserMusicFragment pauses the music player.
        if (fragment.fragments[position] !is UserMusicFragment) {
            fragment.musicFragment?.pausePlayer()
        }
        // The feed fragment is told by class name which page type is now selected; other page
        // types send nothing.
        if (fragment.fragments[position] is UserFeedFragment) {
            fragment.feedFragment?.onIndexChanged("UserFeedFragment")
        } else if (fragment.fragments[position] is UserMusicFragment) {
            fragment.feedFragment?.onIndexChanged("UserMusicFragment")
        }
    }
}
