package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend

/**
 * Counts arrive as Strings except day_total and day_left. The friend list may be null.
 */
data class InviteFriendBean(
    var is_double: String,
    var `fina`: String,
    var reword_rate: String,
    var progress_rate: String,
    var invite_code: String,
    var hasnext: String,
    var total: String,
    var day_total: Int,
    var day_left: Int,
    var dividend_shareurl: String,
    var mIvtiteFriendBeanList: ArrayList<InviteFriendInfoBean>?,
    var page: String,
    var pageSize: String
) {
}
