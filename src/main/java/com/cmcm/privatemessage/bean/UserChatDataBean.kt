/*
 * Holds one user's chat profile fields; all of them are strings except disturb, which is an Int.
 */
package com.cmcm.privatemessage.bean

class UserChatDataBean(var coc: String, var disturb: Int, var uid: String, var nickname: String, var usign: String, var sex: String, var face: String, var big_face: String, var is_verified: String)
