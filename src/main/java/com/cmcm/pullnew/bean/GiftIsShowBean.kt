/*
 * Holds the gift visibility flag and a code, both as strings.
 */
package com.cmcm.pullnew.bean

data class GiftIsShowBean(
        var is_show:String,
        var code:String
)
