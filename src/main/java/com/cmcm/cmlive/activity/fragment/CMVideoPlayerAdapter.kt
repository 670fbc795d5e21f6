/*
 * Supplies a pager with one video player fragment per live-room video that HomePageDataMgr reports
 * for the given source id. The constructor builds the fragment for the starting position and marks
 * it shown. instantiateItem gives every page, new or restored, its video info and records it in
 * fragmentMap and itemStates. destroyItem drops the page from both and removes it from the
 * FragmentManager. Page count, item ids and positions are all read back from the data manager, so
 * onDataChanged only calls notifyDataSetChanged for the pager to rebuild.
 */
package com.cmcm.cmlive.activity.fragment

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup
import com.cmcm.cmlive.activity.CMVideoPlayerFragment
import com.cmcm.homepage.presenter.HomePageDataMgr
import com.cmcm.homepage.presenter.HomePageDataMgr.DataChanged
import com.cmcm.homepage.presenter.HomePageDataMgr.DataType.LIVE_ROOM

class CMVideoPlayerAdapter(fm: FragmentManager, position: Int, sourceId: String?, type: Int) : FragmentPagerAdapter(fm), DataChanged {
    /**
     * Fragments currently attached, keyed by page position. The constructor and instantiateItem
     * fill it, and destroyItem empties it one page at a time.
     */
    @JvmField val fragmentMap = HashMap<Int, CMVideoPlayerFragment>()
    private val dataMgr = HomePageDataMgr.getInstance()

    /**
     * Per-position page state: 1 after instantiateItem and 2 after destroyItem. Entries are never
     * removed, so a position keeps its last state.
     */
    @JvmField val  itemStates = HashMap<Int,  Int>()


    private var sourceId: String? = "1"
    private var fragmentManager: FragmentManager? = fm
    private var ignoreNextCurrent: Boolean = false
    private var initialPosition = 0
    internal var pageType = 0

    init {
        initialPosition = position
        pageType = type
        val fragment = CMVideoPlayerFragment()
        this.sourceId = sourceId
        fragment.setVideoInfo(dataMgr.getVideoInfo(LIVE_ROOM, this.sourceId, initialPosition))
        fragment.markShown()
        // Stored so that getItem hands this prepared fragment back for the starting page instead
        // of creating a new one.
        fragmentMap[position] = fragment
    }

    /**
     * Returns the fragment at the starting position, not the pager's current page. While
     * ignoreNextCurrent is set, it returns null instead.
     */
    val currentFragment: CMVideoPlayerFragment?
        get() {
            if (!ignoreNextCurrent) {
                return fragmentMap[initialPosition]
            }
            ignoreNextCurrent = true
            return null
        }

    /**
     * Finds only fragments that are still attached. A position that was destroyed or not yet
     * instantiated gives null.
     */
    fun getFragmentByPos(pos: Int): CMVideoPlayerFragment? {
        val sb = StringBuilder()
        sb.append(" getCMVideoPlayerFragmentByPos pos == ")
        sb.append(pos)
        sb.append(" mFragmentMaps ")
        sb.append(fragmentMap.size)
        val sb2 = StringBuilder()
        sb2.append("getCMVideoPlayerFragmentByPos  fragment = ")
        sb2.append(fragmentMap[pos])
        return fragmentMap[pos]
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as CMVideoPlayerFragment
        // Video info is set again on every instantiation because the superclass may return a
        // fragment found in the FragmentManager rather than one built by getItem.
        fragment.setVideoInfo(dataMgr.getVideoInfo(LIVE_ROOM, this.sourceId, position))
        fragmentMap.put(position, fragment)
        itemStates[position] = 1;
        val sb = StringBuilder()
        sb.append("instantiateItem  fragment = ")
        sb.append(fragment)
        val sb2 = StringBuilder()
        sb2.append("instantiateItem mFragmentMaps  == ")
        sb2.append(fragmentMap.size)
        sb2.append(" position = ")
        sb2.append(position)
        return fragment
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        val sb = StringBuilder()
        sb.append("destroyItem position = ")
        sb.append(position)
        sb.append(" mFragmentMaps = ")
        sb.append(fragmentMap.size)
        sb.append("       object:::")
        sb.append(obj)
        // After the superclass detaches the page, the fragment is removed outright and pending
        // transactions run at once. A later instantiateItem for this position then gets a fresh
        // fragment from getItem instead of reattaching the old one.
        fragmentMap.remove(position)
        itemStates[position] = 2;
        if (fragmentManager != null) {
            fragmentManager!!.beginTransaction()
                    .remove(obj as Fragment)
                    .commit()
        }
        if (fragmentManager != null) {
            fragmentManager!!.executePendingTransactions()
        }
    }


    override fun getItem(i: Int): Fragment {
        var cmVideoPlayerFragment = fragmentMap[i]
        val sb = StringBuilder()
        sb.append(" getItem cmVideoPlayerFragmen = ")
        sb.append(cmVideoPlayerFragment)
        sb.append(" position = ")
        sb.append(i)

        if (cmVideoPlayerFragment == null) {
            cmVideoPlayerFragment = CMVideoPlayerFragment()
        }

        // The display index is set on every call, so a fragment reused from fragmentMap is
        // renumbered to the requested position.
        cmVideoPlayerFragment!!.setDisplayIndex(i)
        return cmVideoPlayerFragment
    }

    override fun getCount(): Int {
        return dataMgr.getVideoCount(LIVE_ROOM, sourceId)
    }

    override fun onDataChanged() {
        notifyDataSetChanged()
    }

    override fun getItemPosition(obj: Any): Int {
        // Positions are recomputed only when pageType is 29. The fragment's video id is matched,
        // ignoring case, against the first video of each card, and the matching card index becomes
        // its position; for example, a match on card 3 returns 3. No match returns POSITION_NONE,
        // so the pager drops that page. Any other page type keeps every page where it is.
        return if (pageType == 29) {
            var position = POSITION_NONE
            val videoFragment = obj as CMVideoPlayerFragment
            val currCards = dataMgr.getCards(LIVE_ROOM, sourceId)
            for (i in currCards!!.indices) {
                if (currCards[i].videos != null && currCards[i].videos.size > 0) {
                    " getItemPosition     bo.videoId:::::" + currCards[i].videos[0].videoId + "      videoId:::::" + videoFragment.videoInfo.videoId
                    if (currCards[i].videos[0].videoId.equals(videoFragment.videoInfo.videoId, ignoreCase = true)) {
                        position = i
                        break
                    }
                }
            }

            position
        } else {
            POSITION_UNCHANGED
        }
    }


    override fun getItemId(position: Int): Long {
        if (pageType == 29) {
            val data = dataMgr.getVideoInfo(LIVE_ROOM, sourceId, position)
            val videoId = data?.videoId
            // With pageType 29 the id is the video id's hash, so a page's id follows its video
            // when it moves. When there is no video id, the position itself is used.
            return (videoId?.hashCode() ?: 0 + position).toLong()
        }
        return super.getItemId(position)
    }


    /**
     * Asks each attached fragment to reload its cover; destroyed pages are not touched.
     */
    fun refreshFragments(){
        for(f in fragmentMap.values){
            f.refreshCover()
        }
    }





}
