/*
 * Queues chatroom join events that qualify for an entrance animation and hands them to the
 * listener one at a time. After a listener runs an event, its side must call onPlayFinished to
 * clear the playing flag and start the next one.
 */
package com.torrovex.cmvideo.chat.util;

import com.cmcm.user.account.AccountInfo;
import com.torrovex.cmvideo.chat.msgcontent.JoinChatroomMsgContent;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class FlashEnterMgr {
    public OnTriggerAnimListener listener;
    public LinkedBlockingQueue<JoinChatroomMsgContent> queue = new LinkedBlockingQueue<>();

    public Object lock = new Object();
    private boolean playing = false;

    public Set<String> joinedUids = new HashSet<>();

    public final void enqueueJoin(JoinChatroomMsgContent joinEvent) {

        // Each uid is queued at most once, because this class adds it to joinedUids and never
        // removes it.
        if (!joinedUids.contains(joinEvent.getUid())) {
            int userType = AccountInfo.parseFlagCode(joinEvent.getCommonData().flags, joinEvent.getCommonData().flagType);
            // 过滤新手和普通用户的入场特效
            if (!"1".equalsIgnoreCase(joinEvent.star_is_verified) && joinEvent.getCommonData().userLevel >= 30L || userType == 2 || userType == 3) {
                joinedUids.add(joinEvent.getUid());
                synchronized (lock) {
                    queue.offer(joinEvent);
                }
            }
        }

        // Runs even when the event was filtered out, so an item already queued is started once a
        // listener is attached and nothing is playing.
        playNext();
    }

    public final void playNext() {
        JoinChatroomMsgContent joinEvent;
        synchronized (lock) {
            if (playing || listener == null) {
                return;
            }

            joinEvent = queue.poll();
            if (joinEvent != null) {
                playing = true;
            } else {
                return;
            }
        }
        if (joinEvent != null && listener != null) {
            listener.onTrigger(joinEvent);
        }
    }


    public final void onPlayFinished() {
        playing = false;
        playNext();
    }


    public interface OnTriggerAnimListener {
        void onTrigger(JoinChatroomMsgContent event);
    }
}
