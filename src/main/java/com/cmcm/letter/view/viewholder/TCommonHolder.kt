package com.cmcm.letter.view.viewholder

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View

/**
 *
 * Description: holder的通用方法
 */
open class TCommonHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Results are cached per itemView, so repeated calls don't search the hierarchy again.
     */
    fun <T : View> findView(resId : Int) : T {
        return findViewCached(itemView, resId)
    }

    companion object {
        // Looks up a child view once and caches it in a SparseArray kept in the view's tag
        @Suppress("UNCHECKED_CAST")
        private fun <T : View> findViewCached(view : View, resId : Int) : T {
            // An existing SparseArray tag is reused; a tag of any other type is replaced.
            val viewHolder : SparseArray<View>  = view.tag as? SparseArray<View> ?: SparseArray()
            view.tag = viewHolder
            var childView : View? = viewHolder.get(resId)
            if (childView == null) {
                childView = view.findViewById(resId)
                // A missing id is cached as null, so that id is searched again on each call.
                viewHolder.put(resId, childView)
            }
            return childView as T
        }
    }
}
