/*
 * Callback for a chat room join request that carries the request's parameters and timing. On
 * success it records the join result and calls ChatRoomClient.joinChatroom to post the local join
 * message. On error it records a failed join and posts a JoinChatroomEvent built with code 101 and
 * no content.
 */
package com.torrovex.cmvideo.chat.util;

import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.IMManager;
import com.torrovex.cmvideo.chat.event.JoinChatroomEvent;
import com.torrovex.cmvideo.chat.stats.IMStats;

import de.greenrobot.event.EventBus;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public final class JoinCallback implements IMManager.ActionCallback {
    final ChatRoomClient client;
    final boolean cmim;
    final String chatroomId;
    /**
     * Start of the join attempt, passed through to IMStats so the recorded join covers the whole
     * request.
     */
    final long startTime;
    final String uid;
    final String nickName;
    final String headImgUrl;
    final String anchorUid;
    final int seatIndex;
    final int role;
    final String extra;
    final int source;

    public JoinCallback(ChatRoomClient client, boolean cmim, String chatroomId, long startTime, String uid, String nickName, String headImgUrl, String anchorUid, int seatIndex, int role, String extra, int source) {
        this.client = client;
        this.cmim = cmim;
        this.chatroomId = chatroomId;
        this.startTime = startTime;
        this.uid = uid;
        this.nickName = nickName;
        this.headImgUrl = headImgUrl;
        this.anchorUid = anchorUid;
        this.seatIndex = seatIndex;
        this.role = role;
        this.extra = extra;
        this.source = source;
    }

    @Override
    public final void onSuccess(Message message) {
        // The join is recorded as a success under the IM type captured when the callback was
        // built, not the type current when the reply arrives.
        IMStats.getInstance().recordJoin(cmim? IMStats.IMType.CMIM: IMStats.IMType.Rongyun, chatroomId, true, startTime);

        CRLog.getInstance();
        KewlLiveLogger.log("ChatRoomClient::add2Chatroom:: success");
        ChatRoomClient.joinChatroom(chatroomId, uid, nickName, headImgUrl, anchorUid, seatIndex, role, source);
    }

    @Override
    public final void onError(Message message, RongIMClient.ErrorCode errorCode) {
        IMStats.getInstance().recordJoin(cmim? IMStats.IMType.CMIM: IMStats.IMType.Rongyun, chatroomId, false, startTime);

        CRLog.getInstance();
        KewlLiveLogger.log("ChatRoomClient::add2Chatroom:: error");
        // Listeners receive the failure as a JoinChatroomEvent with code 101 and null content
        // instead of a message.
        EventBus.getDefault().post(new JoinChatroomEvent(101, null));
    }

    @Override
    public final void onProgress(int i) {

    }
}
