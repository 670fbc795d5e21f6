/*
 * Shared click-timing state: the last click time and a 500 interval.
 */
package com.cmcm.util

class DoubleClickUtils {
    companion object {
        var lastClickTime: Long = 0
        val clickInterval = 500
    }
}
