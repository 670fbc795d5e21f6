/*
 * Supplies a two-tab pager of follow lists. The tab titles come from two string resources loaded
 * at construction. Each page is a new FollowFra set up only through its argument Bundle. The
 * constructor's page type decides whether the account comes from FavorActivity or from the current
 * logged-in account. The page count equals the size of the title list, so titles and positions
 * must stay aligned.
 */
package com.cmcm.user.adapter

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray

import com.cmcm.shorts.R
import com.cmcm.user.FavorActivity
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AccountManager
import com.cmcm.user.fra.FollowFra

class FollowPagerAdapter(
    private val context: Context,
    private val manager: FragmentManager,
    private val mPageType: FollowFra.PageType
) :
    FragmentPagerAdapter(manager) {

    private val topList = ArrayList<String>()
    private val fragments = SparseArray<FollowFra>()

    init {
        // The order of these adds fixes the tab order: index 0 pairs with FOLLOWING and index 1
        // with FRIENDS in getItem.
        topList.add(context.resources.getString(R.string.my_following))
        topList.add(context.resources.getString(R.string.my_friends))
    }

    override fun getItem(position: Int): Fragment {
        val fra = FollowFra()
        val bundle = Bundle()
        var info: AccountInfo?
        if (mPageType == FollowFra.PageType.OTHER) {
            bundle.putSerializable("pageType", FollowFra.PageType.OTHER)
            info = FavorActivity.getAccountInfo()
        } else {
            bundle.putSerializable("pageType", FollowFra.PageType.ME)
            info = AccountManager.getInstance().getCurrentAccount()
        }
        bundle.putParcelable("accountInfo", info)
        // A position other than 0 or 1 leaves followType unset in the Bundle.
        when (position) {
            0 -> bundle.putSerializable("followType", FollowFra.FollowType.FOLLOWING)
            1 -> bundle.putSerializable("followType", FollowFra.FollowType.FRIENDS)
        }
        fra.arguments = bundle
        return fra
    }

    override fun getCount(): Int {
        return topList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return topList[position]
    }
}
