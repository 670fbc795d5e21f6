/*
 * Wraps a caller's callback for one message send. It translates the low-level send result into the
 * app's status codes and forwards the message with that code. On the first result only, it either
 * releases the message (code 262) or stores the code as its state.
 */
package com.cmcm.letter.message.rong;

import com.cmcm.user.account.AsyncActionCallback;

public final class BaseMsgResultCallback implements AsyncActionCallback {

	final AsyncActionCallback callback;
	final BaseMsg msg;
	private boolean finished;
	/**
	 * Holds the code last passed on; it stays 261 until a result arrives.
	 */
	private int resultCode = 261;
	
	public BaseMsgResultCallback(BaseMsg msg, AsyncActionCallback callback) {
		this.msg = msg;
		this.callback = callback;
		this.finished = false;
		this.resultCode = 261;
	}
	
	/** 消息发送的回调 */
	@Override
	public final void onResult(final int resultCode, final Object arg) {
		// Local results 2, 261 and 260 restamp msg.time with the current clock before reporting; 2
		// is reported as 257.
		if (resultCode == 2) {
			msg.time = System.currentTimeMillis() + "";
			callback.onResult(257, msg);
			this.resultCode = 257;
		} else if (resultCode == 261) {
			msg.time = System.currentTimeMillis() + "";
			callback.onResult(261, msg);
			this.resultCode = 261;		
		} else if (resultCode == 260) {
            msg.time = System.currentTimeMillis() + "";
            callback.onResult(260, msg);
            this.resultCode = 260;
    	} else {
			// error code from the IM server
			String imErr = (String) arg;
			if ("200".equals(imErr)) {
				callback.onResult(262, msg);
				this.resultCode = 262;
				
			} else if ("1".equals(imErr)) {
				callback.onResult(259, msg);
				this.resultCode = 259;
				
			} else if ("2".equals(imErr)) {
				callback.onResult(258, msg);
				this.resultCode = 258;
				
			} else if ("3".equals(imErr)) {
				callback.onResult(275, msg);
				this.resultCode = 275;
				
			} else if ("4".equals(imErr)) {
				callback.onResult(276, msg);
				this.resultCode = 276;
			
		} else {
				callback.onResult(262, msg);
				this.resultCode = 262;
			}
		}
		// only the first result releases the message or updates its state
		if (!finished) {
			if (this.resultCode == 262) {
				msg.release();
			} else {
				msg.setState(this.resultCode);
			}
			finished = true;
		}
	}
	
}
