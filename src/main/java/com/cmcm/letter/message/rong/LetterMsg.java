/*
 * Private one-to-one chat message. Incoming messages go to the receivers and into storage, except
 * type 2. Outgoing messages report progress through setUserInfo (sent, on a copy filled with the
 * recipient's profile), release (failed) and setState (a given state). Each of these saves a
 * record under the recipient id with category 1 and notifies the senders.
 */
package com.cmcm.letter.message.rong;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.util.LetterDispatcher;

import io.rong.imlib.model.Message;

import java.util.HashMap;

public class LetterMsg extends BaseMsg {
	private static HashMap<String, Integer> strangerCache   = new HashMap<String, Integer>();

	/**
	 * isLetterType and isPrivateType accept codes 1 through 26 inclusive (TYPE_PRIVATE_TEXT to
	 * TYPE_PRIVATE_IMAGE_TEXT).
	 */
	protected static int letterTypeMin = TYPE_PRIVATE_TEXT;
	protected static int letterTypeMax = TYPE_PRIVATE_IMAGE_TEXT;
	public static final Parcelable.Creator<LetterMsg> CREATOR = new Parcelable.Creator<LetterMsg>() {
		public LetterMsg createFromParcel(Parcel read) {
			return new LetterMsg(read);
		}
		public LetterMsg[] newArray(int size) {
			return new LetterMsg[size];
		}
	};
	
	public LetterMsg() {
	}
	
	protected LetterMsg(Parcel p) {
		super(p);
	}

	/**
	 * @return true if the type is a private letter type
	 */
    public static boolean isLetterType(int type) {
		return type >= letterTypeMin && type <= letterTypeMax;
	}
    
	@Override
	public final void loadFromMessage(Message message) {
		super.loadFromMessage(message);

		// Follow notices (type 2) are stored by MsgFollowParser, after it has asked for the sender's info.
		if (receivers != null && type != 2) {
			// As in GroupMsg, the last receiver's answer wins and 2 is kept when there are none,
			// but here it fills the other PureMsg slot.
			int result = 2;
			synchronized (receivers) {
				for (LetterDispatcher.LetterReceiver receiver : receivers) {
					result = receiver.onReceive(this);
				}
			}

			DataController.PureMsg data = new DataController.PureMsg(this, 2, result, 262);
			DataController.getInstance().receiveMessage(data);
		}
	}

	@Override
	public final void setUserInfo(UserInfo info) {
		// 对sSendMsg进行复制
		LetterMsg sSendMsg = cloneMsg();
		
		// info must be non-null; its profile fields go into the copy only, so this message stays
		// unchanged.
		sSendMsg.rid = info.userId;
		sSendMsg.uname = info.userNickName;
		sSendMsg.sex = info.userSex + "";
		sSendMsg.face = info.icon;
		sSendMsg.verify = info.verifyType;
		sSendMsg.relation = info.followStatus;
		sSendMsg.level = info.level;
		// Set to 1 on the outgoing copy before it is stored and reported as sent (263).
		sSendMsg.ridSendToSid = 1;
		
		DataController.PureMsg data = new DataController.PureMsg(sSendMsg, 1, 
				1, 263);
		DataController.getInstance().sendMessage(data);
		
		if (senders == null || senders.size() == 0) return;
		synchronized(senders) {
			for (LetterDispatcher.LetterSender sender : senders) {
				sender.onLetterMsgStatus(sSendMsg, 263);
			}
		}
	}

	@Override
	public final void release() {
		// Failed sends are saved with state 262 under rid; Long.valueOf throws if time is not
		// numeric.
		DataController.getInstance().saveMessageRecord(
				1, rid, localTime, Long.valueOf(time), localTime, content, 
				262, null);
		
		// 推送给业务层消息发送失败。
		if (senders == null || senders.size() == 0) return;
		synchronized(senders) {
			for (LetterDispatcher.LetterSender sender : senders) {
				sender.onLetterMsgStatus(this, 262);
			}
		}
	}

	@Override
	public final void setState(int state) {
		// The given state is stored, while senders are always told 261.
		DataController.getInstance().saveMessageRecord(
				1, rid, localTime, Long.valueOf(time), localTime, content, state, null);
		
		// 推送给业务层消息已经发送的事件。
		if (senders == null || senders.size() == 0) return;
		synchronized(senders) {
			for (LetterDispatcher.LetterSender sender : senders) {
				sender.onLetterMsgStatus(this, 261);
			}
		}
	}
	
	public final boolean isPrivateType () {
		return type >= letterTypeMin && type <= letterTypeMax;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Never throws; returns a LetterMsg built by copyTo, with its own at-list and cancel flag.
		return cloneMsg();
	}

	private LetterMsg cloneMsg () {
        LetterMsg sSendMsg = new LetterMsg();
        super.copyTo(sSendMsg);
        return sSendMsg;
	}
}
