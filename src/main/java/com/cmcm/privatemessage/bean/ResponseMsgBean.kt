/*
 * Mutable fields of a message response with defaults: status_code is 200, coc_type is 1, chat_type
 * is 0, and the strings are empty.
 */
package com.cmcm.privatemessage.bean

class ResponseMsgBean {
    var chat_type: Int = 0
    var status_code: Int = 200
    var time: String = ""
    var msg_id: String = ""
    var coc_type: Int = 1
    var coc: String = ""
    var coc_need: String = ""
    var coc_own: String = ""
    var coc_all: String = ""
    var local_id: String = ""
}
