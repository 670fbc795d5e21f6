/*
 * Connects to one IM chat room and passes its incoming messages on to registered IMRoute objects.
 * The constructor picks the IM backend and subscribes to connect and message events. It then
 * starts a connection, or joins at once if already connected. onConnected resets the retry state
 * and posts a join to the main-looper handler. Retries go through joinRoomTask on that handler,
 * and joined stops further attempts once one succeeds.
 */
package com.cmcm.live.im;

import android.os.Handler;
import android.os.Looper;

import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.IMManager;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMPresenter implements IMManager.ConnectListener, IMManager.MessageReceiveListener {
    static {
        IMTriviaCommon.registerMessageTypes();
    }

    public String roomId;
    public IMManager.IMDelegate imManager;
    public List<IMRoute> routes;
    public Handler handler = new Handler(Looper.getMainLooper());
    private int joinAttempts;

    private boolean joined = false;

    public IMPresenter(String room, String imType) {
        LogHelper.d("zxhtest_im", "IMPresent init");
        roomId = room;
        // Only the string "1" selects the RONGYUN delegate; any other value, null included,
        // selects CMIM.
        imManager = IMManager.getDelegate("1".equals(imType) ? IMManager.IMType.RONGYUN : IMManager.IMType.CMIM);
        imManager.addConnectListener(this);
        imManager.addMessageReceiveListener(this);
        if (!imManager.isConnected()) {
            IMManager.connect(imManager);
        } else {
            joined = false;
            joinRoom();
        }
        // This is assigned after connecting or joining, and any message delivered before it meets
        // a null list and is skipped. The copy-on-write list lets dispatch iterate a snapshot
        // while routes are being added.
        routes = new CopyOnWriteArrayList<>();
    }

    @Override
    public final void onConnected() {
        joinAttempts = 0;
        joined = false;
        handler.post(joinRoomTask);
    }

    public Runnable joinRoomTask = new Runnable() {
        @Override
        public void run() {
            joinRoom();
        }
    };

    // tries to join the room, retrying on error up to three times
    private void joinRoom() {
        if (joined) {
            return;
        }
        LogHelper.d("zxhtest_im", "tryJoinRoom... CurTryJoinRoomCount " + joinAttempts);
        // Example: attempts 0, 1 and 2 each call joinChatRoom2. After the third error the count is
        // 3, and the posted task does nothing, so one connection gets at most three join calls.
        if (null != imManager && joinAttempts < 3) {
            imManager.joinChatRoom2(roomId, new IMManager.ActionCallback() {
                @Override
                public void onSuccess(Message message) {
                    LogHelper.d("zxhtest_im", "tryJoinRoom onSuccess ");
                    joined = true;
                    joinAttempts = 0;
                    // Drops any join task still queued on the handler.
                    handler.removeCallbacks(joinRoomTask);
                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    LogHelper.d("zxhtest_im", "tryJoinRoom onError errorCode " + errorCode);
                    joinAttempts++;
                    handler.post(joinRoomTask);
                }

                @Override
                public void onProgress(int i) {

                }
            });
        }
    }

    public final void addRoute(IMRoute route) {
        if (this.routes != null) {
            this.routes.add(route);
        }
    }

    @Override
    public final void onMessageReceived(IMManager.IMType imType, Message message) {
        if (imType == IMManager.IMType.RONGYUN || imType == IMManager.IMType.CMIM) {
            LogHelper.d("zxhtest_im", "onMessageReceived " + message.getContent().getClass().getSimpleName());
            // 对消息进行再分发
            if (this.routes != null) {
                for (IMRoute route : this.routes) {
                    route.onMessage(message);
                }
            }
        }
    }
}
