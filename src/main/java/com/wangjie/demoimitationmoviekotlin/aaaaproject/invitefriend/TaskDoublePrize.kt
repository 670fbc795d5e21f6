/*
 * Holds the double-prize task state, reusing the same friend entries as the invite list; most
 * fields are exposed as plain Java fields.
 */
package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend

data class TaskDoublePrize(
    @JvmField var isDouble: String,
    var rewordRate: String,
    @JvmField var progressRate: String,
    @JvmField var total: String,
    @JvmField var nickName: String,
    @JvmField var dayLeft: Int,
    @JvmField var inviteFriendList: ArrayList<InviteFriendInfoBean>?
)
