/*
 * Sends a vote through SendVoteMessage on the HTTP queue and delivers the outcome on the main
 * thread. The callback is attached after the message is built and before the message is queued
 * with HttpManager. Code 1 passes the parsed Result to both the per-call listener and the
 * instance-level voteResultListener. Any other code passes null to both, so listeners treat null
 * as failure.
 */
package com.cmcm.game.voice.util;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.game.voice.message.SendVoteMessage;
import com.cmcm.user.account.AsyncActionCallback;

public class RankGameSender
{
    private static final String TAG = RankGameSender.class.getCanonicalName();
    private IVoteResult voteResultListener;

    public final void sendVote(String voteId, String videoId, int giftCount, String giftId, final IVoteResult listener) {

        SendVoteMessage message = new SendVoteMessage(voteId, videoId, giftCount, giftId);
        message.setCallback(new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                // Delivery is posted to the main thread, so listeners can update views directly.
                // resultCode and data are final so the Runnable can read them later.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SendVoteMessage.Result info = null;
                        if (resultCode == 1) {
                            // The cast relies on SendVoteMessage storing a Result whenever it
                            // returns 1, including the status-only 50001 to 50003 case.
                            info = (SendVoteMessage.Result) data;
                            if (listener != null)
                                listener.onVoteResult(info);
                            if (voteResultListener != null)
                                voteResultListener.onVoteResult(info);
                        } else {
                            if (listener != null)
                                listener.onVoteResult(null);
                            if (voteResultListener != null) {
                                voteResultListener.onVoteResult(null);
                            }
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(message);
    }

    public interface IVoteResult {
        void onVoteResult(SendVoteMessage.Result result);
    }
}
