/*
 * Holds the values returned when an invite code is fetched: contact handles plus the code.
 */
package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend

data class InviteCodeGetBean(
    var qq: String,
    var wechat: String,
    var telegram: String,
    var invite_code: String,
    var `fina`: String
) {
}
