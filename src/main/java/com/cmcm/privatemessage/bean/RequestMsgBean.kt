/*
 * Mutable fields of a message request; chat_type and msg_type default to 1, and the strings
 * default to empty.
 */
package com.cmcm.privatemessage.bean

class RequestMsgBean {
    var to_uid: String = ""
    var content: String = ""
    var chat_type: Int = 1
    var coc: String = ""
    var msg_type: Int = 1
    var uuid: String = ""
}
