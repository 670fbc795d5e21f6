/*
 * Holds one page of invite-friend data: reward and progress fields, daily counters, a share URL,
 * paging fields, and an optional friend list.
 */
package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend

data class InviteFriendBean(
    var isDouble: String,
    var `fina`: String,
    var rewordRate: String,
    var progressRate: String,
    var inviteCode: String,
    var hasNext: String,
    var total: String,
    var dayTotal: Int,
    var dayLeft: Int,
    var dividendShareUrl: String,
    var inviteFriendList: ArrayList<InviteFriendInfoBean>?,
    var page: String,
    var pageSize: String
) {
}
