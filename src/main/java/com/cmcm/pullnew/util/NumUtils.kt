package com.cmcm.pullnew.util

import java.text.DecimalFormat

/**
 * Formats a numeric string with grouping separators, e.g. "1,234".
 */
object NumUtils {

    @JvmStatic
    fun String.formatNumber(): String {
        return try {
            // In an English locale, "1234.567" gives "1,234.57". Unparsable input returns "0".
            val df = DecimalFormat(",##0.##")
            df.format(this.toDouble())
        } catch (e: Exception) {
            e.printStackTrace()
            "0"
        }
    }
}
