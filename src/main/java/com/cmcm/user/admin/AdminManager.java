/*
 * Static entry points for granting admin rights, revoking them and muting a user in a live
 * session. Each checks its two ids, then queues a request message with the caller's callback on
 * the shared HTTP manager.
 */
package com.cmcm.user.admin;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.admin.message.AddAdminMessage;
import com.cmcm.user.admin.message.ForbidSpeakMessage;
import com.cmcm.user.admin.message.RemoveAdminMessage;

public class AdminManager {
	
	private AdminManager() {
	}
	
	private static AdminManager instance;
	/**
	 * Creates the instance on the first call; the second null check inside the lock stops a thread
	 * that waited on the lock from building another one.
	 */
	public static AdminManager getInstance() {
		if(instance == null) {
			synchronized (AdminManager.class) {
				if(instance == null) {
					instance = new AdminManager();
				}
			}
		}
		return instance;
	}
	
	public static final class MsgType {

	}

    public static void addAdmin(String uId, String liveId,
                                AsyncActionCallback callback) {
        // A null or empty id ends the call without queuing anything and without invoking the
        // callback, so the caller gets no reply for such input.
        if(TextUtils.isEmpty(uId)) {
            return;
        }
        if(TextUtils.isEmpty(liveId)) {
            return;
        }

        AddAdminMessage task = new AddAdminMessage(uId, liveId,
                callback);
        HttpManager.getInstance().add(task);
    }

    public static void removeAdmin(String uId, String liveId,
                                   AsyncActionCallback callback) {
        if(TextUtils.isEmpty(uId)) {
            return;
        }
        if(TextUtils.isEmpty(liveId)) {
            return;
        }

        RemoveAdminMessage task = new RemoveAdminMessage(uId, liveId,
                callback);
        HttpManager.getInstance().add(task);
    }

    public static void forbidSpeak(String uId, String liveId, int second,
                                   AsyncActionCallback callback) {
        if(TextUtils.isEmpty(uId)) {
            return;
        }
        if(TextUtils.isEmpty(liveId)) {
            return;
        }

        // The seconds value goes to the message as given, with no range check here.
        ForbidSpeakMessage task = new ForbidSpeakMessage(uId, liveId, second,
                callback);
        HttpManager.getInstance().add(task);
    }

}
