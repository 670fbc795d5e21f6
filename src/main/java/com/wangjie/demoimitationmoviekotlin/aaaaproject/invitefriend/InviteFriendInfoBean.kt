package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend

/**
 * Plain class rather than data class, so equality compares references, not fields.
 */
class InviteFriendInfoBean(var uid: String, var is_relation: String, var nickname: String, var face: String) {

}
