/*
 * Wraps a caller's callback for leaving a chatroom. On success it tells the room status listener
 * that the room is left (non-empty id only), removes the room from the logic's joinedChatrooms
 * under chatroomLock, and then forwards to the caller. On failure it only forwards, leaving
 * joinedChatrooms unchanged.
 */
package com.cmcm.cmim.logic;

import android.text.TextUtils;

import com.cmcm.cmim.logic.IMClient.ActionError;
import com.cmcm.cmim.logic.IMClient.IActionCallback;
import com.cmcm.cmim.logic.IMClient.IChatRoomStatusListener;

/**
 * Callback for leaving a chatroom.
 */
public final class LeaveChatroomCallback implements IActionCallback {
    final AppLogic logic;
    final String chatroomId;
    final IActionCallback callback;

    public LeaveChatroomCallback(AppLogic logic, String chatroomId,
            IActionCallback callback) {
        this.logic = logic;
        this.chatroomId = chatroomId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object obj) {
        logic.getLogger().log(AppLogic.TAG, "leaveChatroom OK. chatroom=" + chatroomId);
        if (!(TextUtils.isEmpty(chatroomId) || logic.helper == null)) {
            IChatRoomStatusListener listener = logic
                    .helper.getChatRoomStatusListener();
            if (listener != null) {
                listener.onStatusChanged(chatroomId, false);
            }
        }
        // The status listener is told before the set changes, the reverse of joinChatroom's order.
        logic.chatroomLock.writeLock().lock();
        logic.joinedChatrooms.remove(chatroomId);
        logic.chatroomLock.writeLock().unlock();
        if (callback != null) {
            callback.onSuccess(obj);
        }
    }

    @Override
    public void onFailed(ActionError error, String err) {
        logic.getLogger().log(AppLogic.TAG, "leaveChatroom failed. chatroom=" + chatroomId + ", err=" + err);
        if (callback != null) {
            callback.onFailed(error, err);
        }
    }
}
