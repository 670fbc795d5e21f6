/*
 * Wraps a status, a message text and one non-null UserChatDataBean payload.
 */
package com.cmcm.privatemessage.bean

class UserChatBean(var status: Int, var msg: String, var data: UserChatDataBean)
