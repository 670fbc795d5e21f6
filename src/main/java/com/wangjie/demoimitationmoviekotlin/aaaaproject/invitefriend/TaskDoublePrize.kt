package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend

/**
 * Reuses InviteFriendBean fields plus nickName. The friend list may be null.
 */
data class TaskDoublePrize(
    var is_double: String,
    var reword_rate: String,
    var progress_rate: String,
    var total: String,
    var nickName: String,
    var day_left: Int,
    var mIvtiteFriendBeanList: ArrayList<InviteFriendInfoBean>?
)
