/*
 * Adapts CommandDelegate.Callback by passing each result's success flag and data unchanged to the
 * wrapped callback, and drops the result when that callback is null.
 */
package com.cmcm.util;

final class VideoUtil$1 implements VideoUtil.CommandDelegate.Callback {
    final VideoUtil util;
    final VideoUtil.CommandDelegate.Callback callback;
    
	VideoUtil$1(VideoUtil util, VideoUtil.CommandDelegate.Callback callback) {
		this.util = util;
		this.callback = callback;
	}

	@Override
    public final void onResult(boolean success, Object data) {
        if (callback != null) {
        	callback.onResult(success, data);
        }
    }
}
