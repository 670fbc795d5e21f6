/*
 * Moves the tips text during PullNewDayTaskActivity's slide-out stage by writing each animated Int
 * into its left margin and requesting layout, so it needs an Int animator such as one from
 * ValueAnimator.ofInt.
 */
package com.cmcm.pullnew.activity

import android.animation.ValueAnimator
import android.view.ViewGroup
import android.widget.TextView
import com.cmcm.shorts.R

class TipsUpdateListener(private val activity: PullNewDayTaskActivity) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        val value = animation?.animatedValue
        (activity.findViewById<TextView>(R.id.tips_text).layoutParams as ViewGroup.MarginLayoutParams)
                .leftMargin = value as Int
        activity.findViewById<TextView>(R.id.tips_text).requestLayout()
    }
}
