/*
 * Inner navigation target opened from a notification, which reports the held notificationId as its
 * page id.
 */
package com.cmcm.cmlive.activity.adapter;

import com.cmcm.shorts.utils.GotoUtil;

public class NotificationAdapter implements GotoPage {

    private int notificationId;

    @Override
    public GotoUtil.TYPE getType() {
        return GotoUtil.TYPE.INNER;
    }

    @Override
    public int getPageId() {
        return notificationId;
    }

    @Override
    public GotoUtil.SOURCE getSource() {
        return GotoUtil.SOURCE.NOTIFICATION;
    }

}
