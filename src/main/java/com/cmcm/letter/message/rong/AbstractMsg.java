/*
 * Base of the chat message objects. Each instance copies the dispatcher singleton's IM delegate,
 * pending-message map and sender and receiver list references at construction, so every message
 * shares those same objects.
 */
package com.cmcm.letter.message.rong;

import com.cmcm.letter.util.LetterDispatcher;
import com.torrovex.cmvideo.chat.IMManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractMsg implements Sendable, Transferable {

	protected ConcurrentHashMap<String, BaseMsg> msgMap;
	protected List<LetterDispatcher.LetterSender> senders = null;
	protected List<LetterDispatcher.LetterReceiver> receivers = null;
    protected IMManager.IMDelegate imDelegate;
	
	protected AbstractMsg() {
		LetterDispatcher helper = LetterDispatcher.getInstance();
		imDelegate = helper.imDelegate;
		msgMap = helper.pendingMsgs;
		senders = helper.senders;
		receivers = helper.receivers;
	}
	
	/** set senders */
	public final void setSenders(List<LetterDispatcher.LetterSender> senders) {
		// Replaces only this instance's reference; the dispatcher's own list and other messages
		// are untouched.
		this.senders = senders;
	}
}
