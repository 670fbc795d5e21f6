/*
 * Adds a String extension that formats through StringUtil.formatTrimmedDecimal and returns an
 * empty string if that throws.
 */
package com.cmcm.privatemessage.bean

import com.cm.common.util.StringUtil

object COCNumUtils{
    fun String.COCFormat(): String {
        return try {
            StringUtil.formatTrimmedDecimal(this)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
