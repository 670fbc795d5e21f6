/*
 * Event with code 0 whose message payload is set through its public field.
 */
package com.torrovex.cmvideo.chat.event;

import io.rong.imlib.model.MessageContent;

public class LeaveChatroomEvent extends BaseEvent {
	public MessageContent content;
	
	protected LeaveChatroomEvent() {
		super(0);
	}

}
