/*
 * Group chat message. loadFromMessage hands an incoming group message to the registered receivers,
 * stores it and notifies the group; when the current user is mentioned, it also records an at-me
 * entry on the group. setUserInfo, release and setState report outgoing send progress (263 sent,
 * 262 failed, or a given state) to storage and to the senders. Messages of
 * TYPE_GROUP_SHARE_END_ONLINE_VIDEO bypass all of this: they become request 66 or are ignored.
 */
package com.cmcm.letter.message.rong;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.user.account.AccountManager;

import io.rong.imlib.model.Message;

import java.util.List;

public class GroupMsg extends BaseMsg {

	/**
	 * isGroupType accepts codes from TYPE_GROUP_TEXT to TYPE_GROUP_AUDIO inclusive, i.e. 0x100001
	 * through 0x100014.
	 */
	protected static int groupTypeMin = TYPE_GROUP_TEXT;
	protected static int groupTypeMax = TYPE_GROUP_AUDIO;
	public static final Parcelable.Creator<GroupMsg> CREATOR = new Parcelable.Creator<GroupMsg>() {
		public GroupMsg createFromParcel(Parcel read) {
			return new GroupMsg(read);
		}
		public GroupMsg[] newArray(int size) {
			return new GroupMsg[size];
		}
	};
	
	public GroupMsg() {
	}
	
	protected GroupMsg(Parcel p) {
		super(p);
	}

	
	/**
	 * @return true if the type is a group message type
	 */
    public static boolean isGroupType(int type) {
		return type >= groupTypeMin && type <= groupTypeMax;
	}
	
	@Override
	public final void loadFromMessage(Message message) {
		super.loadFromMessage(message);
		
		LetterDispatcher d = LetterDispatcher.getInstance();
		d.getState(gid);

		if (receivers != null) {
			// An end-of-live-share notice is forwarded as request 66 and is neither stored nor
			// passed to receivers.
			if (type == TYPE_GROUP_SHARE_END_ONLINE_VIDEO){
				DataController.getInstance().sendRequest(this, 66);
				return;
			}
			// Each receiver overwrites result, so the last receiver's answer decides; with no
			// receivers it stays 2.
			int result = 2;
            synchronized (receivers) {
				for (LetterDispatcher.LetterReceiver receiver : receivers) {
					result = receiver.onReceive(this);
				}
			}
			
			DataController.PureMsg data = new DataController.PureMsg(this, result, 2, 262);
			DataController.getInstance().receiveMessage(data);
            d.notifyGroup(this);
            // Only when result is 2, atAll or the current account's uid in atUserIds triggers
            // notifyAtMe, at most once per message.
            if (result == 2 && atAll) {
                notifyAtMe();
            } else if (result == 2) {
                if (atUserIds != null && atUserIds.size() != 0) {
                    for (String uId : atUserIds) {
                        if (TextUtils.equals(uId, AccountManager.getInstance().getUid())) {
                            notifyAtMe();
                            break;
                        }
                    }
                }
            }
		}
	}

	@Override
	public final void setUserInfo(UserInfo info) {
		if (type == TYPE_GROUP_SHARE_END_ONLINE_VIDEO) {
			DataController.getInstance().sendRequest(this, 66);
			return;
		}
		// 推送给业务层消息已经发送的事件。
		DataController.PureMsg data = new DataController.PureMsg(this, 1, 1, 263);
		// Reports the message as sent (263) to storage first, before the senders are told.
		DataController.getInstance().sendMessage(data);
		
		// 发送回调给下层
		if (senders == null || senders.size() == 0) return;
		// Locking the shared list keeps it from changing while each sender is notified.
		synchronized (senders) {
			for (LetterDispatcher.LetterSender sender : senders) {
				sender.onGroupMsgStatus(this, 263);
			}
		}
	}

	@Override
	public final void release() {
        if (type == TYPE_GROUP_SHARE_END_ONLINE_VIDEO) {
            return;
        }
		// Stored under the group id with category 4; Long.valueOf throws if time is not numeric.
		DataController.getInstance().saveMessageRecord(
				4, gid, localTime, Long.valueOf(time), localTime, content, 262, null);
		// 推送给业务层消息发送失败。
		if (senders == null || senders.size() == 0) return;
		synchronized (senders) {
			for (LetterDispatcher.LetterSender sender : senders) {
				sender.onGroupMsgStatus(this, 262);
			}
		}

	}

	@Override
	public final void setState(int state) {
        if (type == TYPE_GROUP_SHARE_END_ONLINE_VIDEO) {
            return;
        }
		// The given state is saved, but senders are always told 261.
		DataController.getInstance().saveMessageRecord(
				4, gid, localTime, Long.valueOf(time), localTime, content, state, null);
		// 推送给业务层消息已经发送的事件。
		if (senders == null || senders.size() == 0) return;
		synchronized (senders) {
			for (LetterDispatcher.LetterSender sender : senders) {
				sender.onGroupMsgStatus(this, 261);
			}
		}
	}

	private void notifyAtMe() {
        // Looks up the group's stored info under category 4 through a callback; nothing is updated
        // when no info comes back.
        DataController.getInstance().queryUserInfo(gid, 4, new DataController.DataControllCb() {
            @Override
            public void onUserInfo(int uType, UserInfo userInfo, String targetId) {
                if (userInfo != null) {
                    GroupDetailBo info = new GroupDetailBo();
                    info.mGroupUserInfo = userInfo;
                    info.parseExtraInfo();
                    List<GroupDetailBo.AtMeInfo> atList = info.atMeList;
                    // A sender already in the at-me list is not added again, so each sender
                    // appears once and keeps its first timestamp.
                    for (int i=0;i<atList.size();i++){
                        GroupDetailBo.AtMeInfo atMeInfo = atList.get(i);
                        if (TextUtils.equals(sid, atMeInfo.userId)){
                            return;
                        }
                    }
                    GroupDetailBo.AtMeInfo atMeInfo = new GroupDetailBo.AtMeInfo();
                    atMeInfo.userId = sid;
                    // Throws NumberFormatException if time is not numeric.
                    atMeInfo.timeStamp = Long.parseLong(time);
                    atList.add(atMeInfo);
                    info.atMeList = atList;
                    DataController.getInstance().updateGroupDetail(info);
                }
            }
        });
	}

}
