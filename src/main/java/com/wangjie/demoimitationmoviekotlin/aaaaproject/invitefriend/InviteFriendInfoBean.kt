/*
 * Describes one invited friend: id, relation flag, nickname and face field.
 */
package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend

class InviteFriendInfoBean(var uid: String, var isRelation: String, var nickname: String, @JvmField var face: String) {

}
