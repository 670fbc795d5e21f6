/*
 * Its protected constructor passes count 0 to BaseEvent, and it adds no fields.
 */
package com.torrovex.cmvideo.chat.event;

public class SendMsgEvent extends BaseEvent {

    protected SendMsgEvent() {
        super(0);
    }
}
