/*
 * Runnable that posts a status made of the two texts joined by a newline, with an optional picture
 * attached, and then reports the outcome on the UI thread. It reads the twitter field of the
 * TwitterSendUtils it was given, which must be assigned before run is called.
 */
package com.cmcm.user.snsUtils;

import android.graphics.Bitmap;

import com.cm.common.run.MainThreadHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

public final class TwitterSendUtils$1 implements Runnable {
    final String val$firstText;
    final Bitmap val$bitmap;
    final String val$secondText;
    final TwitterSendUtils this$0;


    public TwitterSendUtils$1(TwitterSendUtils utils, String firstText, String secondText, Bitmap bitmap) {
        this.this$0 = utils;
        val$firstText = firstText;
        val$secondText = secondText;
        val$bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            StatusUpdate statusUpdate = new StatusUpdate(val$firstText + "\n" + val$secondText);

            if (val$bitmap != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The bitmap is encoded as JPEG at quality 70 into memory and attached from those
                // bytes under the name "pic".
                val$bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);

                statusUpdate.setMedia("pic", new ByteArrayInputStream(outputStream.toByteArray()));
            }

            // updateStatus is a blocking network call, so this runnable must run off the main
            // thread.
            this.this$0.twitter.updateStatus(statusUpdate);

            // An empty message reports success, while the catch block passes the exception's
            // message instead.
            MainThreadHandler.runOnUiThread(new TwitterSendUtils$2(this.this$0, ""));
        } catch (TwitterException e) {
            new StringBuilder(" exception: ").append(e.getMessage());
            e.printStackTrace();

            MainThreadHandler.runOnUiThread(new TwitterSendUtils$2(this.this$0, e.getMessage()));
        }
    }
}
