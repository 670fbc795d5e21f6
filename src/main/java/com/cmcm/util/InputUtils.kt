package com.cmcm.util

import android.text.TextUtils

object InputUtils {

    // 空串或 0 返回 "0"，1 返回 "1"，无小数点原样返回，否则返回从小数点前一位开始的子串
    fun formatPrice(price: String): String {
        val result: String
        // Non-empty input must parse as a float.
        if (TextUtils.isEmpty(price) || price.toFloat() == 0f) {
            result = "0"
        } else if (price.toFloat() == 1f) {
            return "1"
        } else {
            // Keeps one digit before the point, e.g. "12.50" gives "2.50"; a price without a point stays whole.
            result = price.substring(maxOf(price.indexOf(".", 0) - 1, 0), price.length)
        }
        return result
    }
}
