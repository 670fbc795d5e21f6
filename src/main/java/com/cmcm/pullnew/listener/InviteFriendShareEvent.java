/*
 * Carries one int share type fixed when the event is created.
 */
package com.cmcm.pullnew.listener;

/**
 * 邀请好友分享事件
 *
 */

public class InviteFriendShareEvent {
    public int shareType;

    public InviteFriendShareEvent(int shareType) {
        this.shareType = shareType;
    }
}
