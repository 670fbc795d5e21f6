/*
 * Runnable that broadcasts the result of a tweet attempt from the application context to receivers
 * of the twitter share action.
 */
package com.cmcm.user.snsUtils;

import android.content.Intent;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;

final class TwitterSendUtils$2 implements Runnable {
    final String val$errorMessage;
    final boolean val$success;
    final TwitterSendUtils this$0;


    TwitterSendUtils$2(TwitterSendUtils utils, String errorMessage) {
        this.this$0 = utils;
        val$errorMessage = errorMessage;
        // Always true; receivers can only tell the outcome apart by the message extra.
        val$success = true;
    }

    @Override
    public void run() {
        // An empty or null message, as passed on success, is sent as "-1"; otherwise the error
        // text is sent as given.
        String result = TextUtils.isEmpty(val$errorMessage) ? "-1" : val$errorMessage;
        Intent intent = new Intent();
        intent.setAction("com.cmcm.shorts.me.twitter.share");
        intent.putExtra("result", val$success);
        intent.putExtra("message", result);
        BloodEyeApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }
}
