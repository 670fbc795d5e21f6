/*
 * Holds every field of one chat message, group or private, plus the numeric type codes that tell
 * the kinds apart. Subclasses inherit the Parcel layout, which writeToParcel writes and the Parcel
 * constructor reads back in the same field order, and copyTo, which builds an independent copy.
 * loadFromMessage stamps the server and local times from an incoming IM message, then lets
 * MessageTools fill the summary content.
 */
package com.cmcm.letter.message.rong;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseMsg extends AbstractMsg implements Parcelable, Sendable, Transferable {
	
	/****************  group ****************/
	public static final int CHAT_GROUP_TYPE_MASK = 0x100000;
	/**
	 * Group types are CHAT_GROUP_TYPE_MASK plus a small offset, e.g. TYPE_GROUP_TEXT = 0x100000 +
	 * 0x1 = 0x100001, so they never collide with the private codes below, which all stay under
	 * 0x100000.
	 */
	public static final int TYPE_GROUP_TEXT = CHAT_GROUP_TYPE_MASK + 0x1;
	public static final int TYPE_GROUP_GREET = CHAT_GROUP_TYPE_MASK + 0x2;
	public static final int TYPE_GROUP_PIC = CHAT_GROUP_TYPE_MASK + 0x5;
	
	// group notification msg
	public static final int TYPE_GROUP_NOTIFICATION = CHAT_GROUP_TYPE_MASK + 0x8;
	
	public static final int TYPE_GROUP_SHARE_ONLINE_VIDEO = CHAT_GROUP_TYPE_MASK + 0x9;
	
	public static final int TYPE_GROUP_SHARE_END_ONLINE_VIDEO = CHAT_GROUP_TYPE_MASK + 0xB;
	
	public static final int TYPE_GROUP_SHARE_REPLAY_VIDEO = CHAT_GROUP_TYPE_MASK + 0xC;

    // cms txt msg
    public static final int TYPE_GROUP_CMS_TXT_ANNOUNCEMENT = CHAT_GROUP_TYPE_MASK + 0xA;
	// share other's online video msg
	public static final int TYPE_GROUP_SHARE_OTHER_ONLINE_VIDEO = CHAT_GROUP_TYPE_MASK + 0xD;
	
    public static final int TYPE_GROUP_AUDIO = CHAT_GROUP_TYPE_MASK + 0x14;
    public static final int TYPE_GROUP_VIDEO = CHAT_GROUP_TYPE_MASK + 0xE;

	public static final int TYPE_GROUP_SHARE_SHORT_VIDEO = CHAT_GROUP_TYPE_MASK + 0x15;
	public static final int TYPE_GROUP_FEED_IMG = CHAT_GROUP_TYPE_MASK + 0x13;


    public final static int TYPE_GROUP_LIVE_CAPTURE = CHAT_GROUP_TYPE_MASK + 0x000010;

    public static final int TYPE_GROUP_LIVE_RECORD = CHAT_GROUP_TYPE_MASK + 0x000011;
	/****************************** singchat msg type ************************************/
	public static final int TYPE_DEFAULT = 0x0;
	public static final int TYPE_PRIVATE_TEXT = 0x0000001;		// 1, 文字消息
	public static final int TYPE_PRIVATE_GREET = 0x0000002;		// 2, 打招呼消息
	public static final int TYPE_PRIVATE_GREET_RECEIVE = 0x0000003;	// 3, 回应打招呼的消息
	public static final int TYPE_PRIVATE_PIC = 0x0000005;  // 5, 图片消息
	/**
	 * Private codes are derived from 0x14 (20): VIDEO = 14, NOT_DISTURB_HINT = 18, DESC_CARD = 21,
	 * GIFT = 24, REWARD = 25, IMAGE_TEXT = 26, the highest private code.
	 */
	public static final int TYPE_PRIVATE_AUDIO = 0x0000014;
	public static final int TYPE_PRIVATE_VIDEO = 0x0000014 - 6;
	public static final int TYPE_PRIVATE_NOT_DISTURB_HINT = 0x0000014 - 2;
    public static final int TYPE_PRIVATE_DESC_CARD = 0x0000014 + 1;
    public static final int TYPE_PRIVATE_GIFT = 0x0000014 + 4; // gift msg
    public static final int TYPE_PRIVATE_REWARD = 0x0000014 + 5; // reward msg
    public static final int TYPE_PRIVATE_IMAGE_TEXT = 0x0000014 + 6;

	public String gid;
	public String gname;
	public String gicon;
	public int role;

	public boolean atAll;
	public List<String> atUserIds;

	public String sid; // 发送者本人id
	public String rid; // 接收者id
	public String content; // 消息内容
	public String uname; // 用户昵称
	public int level;
	public int age; // 聊天对象年龄
	public String sex; // 聊天对象性别
	public String face; // 用户头像
	public int verify;
	public int relation;
	public int ridSendToSid;
	public int offOn; // 消息开关
	public int redDot;
	public int type; // 消息类型
	public int isHiddenNotify;
	/**
	 * Milliseconds as a decimal string, "0" by default; subclasses parse it with Long.valueOf or
	 * Long.parseLong, which throw unless it holds digits only.
	 */
	public String time = "0";
	public long localTime; // 本地的时间戳

	public String extra;
	public String extra1;

	public int version;
	public int miniversion;
	
	public int readState;

	/**
	 * Written to parcels as 1 or 0; copyTo gives each copy its own instance.
	 */
	public AtomicBoolean isCancelled = new AtomicBoolean(false);

	public BaseMsg() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them (content comes after type, not
	 * after rid); adding or moving a field on one side only shifts every later value.
	 */
	public BaseMsg(Parcel read) {
		gid = read.readString();
		gname = read.readString();
		gicon = read.readString();
		role = read.readInt();
		atAll = (read.readInt() == 1);
		atUserIds = read.createStringArrayList();
		sid = read.readString();
		rid = read.readString();
		uname = read.readString();
		level = read.readInt();
		age = read.readInt();
		sex = read.readString();
		face = read.readString();
		verify = read.readInt();
		relation = read.readInt();
		ridSendToSid = read.readInt();
		offOn = read.readInt();
		redDot = read.readInt();
		type = read.readInt();
		content = read.readString();
		isHiddenNotify = read.readInt();
		time = read.readString();
		localTime = read.readLong();

		extra = read.readString();
		extra1 = read.readString();

		version = read.readInt();
		miniversion = read.readInt();

		readState = read.readInt();
		isCancelled.set(read.readInt() == 1);
	}

	/**
	 * time takes the server's sent time and localTime the device clock; setSummaryContent runs
	 * only after both are set.
	 */
	public void loadFromMessage(Message message) {		
		time = message.getSentTime() + "";
		localTime = System.currentTimeMillis();
		
		MessageTools.setSummaryContent(this);
	}

	/**
	 * Plain concatenation, e.g. time "1000" and content "hi" give "1000hi".
	 */
	public final String getTimeAndContent() {
		return time + content;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gid);
		dest.writeString(gname);
		dest.writeString(gicon);
		dest.writeInt(role);
		// Booleans are stored as ints, 1 for true and 0 for false, matching the == 1 checks on
		// read.
		dest.writeInt(atAll?1:0);
		dest.writeStringList(atUserIds);
		dest.writeString(sid);
		dest.writeString(rid);
		dest.writeString(uname);
		dest.writeInt(level);
		dest.writeInt(age);

		dest.writeString(sex);
		dest.writeString(face);

		dest.writeInt(verify);
		dest.writeInt(relation);
		dest.writeInt(ridSendToSid);
		dest.writeInt(offOn);
		dest.writeInt(redDot);
		dest.writeInt(type);
		dest.writeString(content);
		dest.writeInt(isHiddenNotify);
		dest.writeString(time);
		dest.writeLong(localTime);
		dest.writeString(extra);
		dest.writeString(extra1);
		dest.writeInt(version);
		dest.writeInt(miniversion);

		dest.writeInt(readState);
		dest.writeInt(isCancelled.get() ? 1 : 0);
	}

	@Override
	public String toString() {
		return "BaseMsg{" + "gid='" + gid + '\'' + ", gname='" + gname + '\'' +
				", gicon='" + gicon + '\'' + ", role=" + role + ", atAll=" + atAll +
				", atUserIds=" + atUserIds + ", sid='" + sid + '\'' + ", rid='" +
				rid + '\'' + ", content='" + content + '\'' +
				", uname='" + uname + '\'' + ", level=" + level + ", age=" + age +
				", sex='" + sex + '\'' + ", face='" + face + '\'' + ", verify=" +
				verify + ", relation=" + relation + ", ridSendToSid=" + ridSendToSid +
				", offOn=" + offOn + ", redDot=" + redDot + ", type=" + type +
				", isHiddenNotify=" + isHiddenNotify +
				", time='" + time + '\'' + ", localTime=" + localTime +
				", extra='" + extra + '\'' + ", extra1='" + extra1 + '\'' +
				", version=" + version + ", miniversion=" + miniversion +
				", readState=" + readState +
				", isCancelled=" + isCancelled +
				", receivers=" + receivers +
				", senders=" + senders + '}';
	}

	/**
	 * Copies every message field into msg; senders, receivers, imDelegate and msgMap stay as msg
	 * got them from its own constructor.
	 */
	protected final void copyTo(BaseMsg msg) {
		msg.gid = gid;
		msg.gname = gname;
		msg.gicon = gicon;
		msg.role = role;
		msg.atAll = atAll;
		// The at-list is copied into a new list, so later edits on either message don't reach the
		// other; when it is null, msg keeps whatever list it had.
		if (atUserIds != null) {
			msg.atUserIds = new ArrayList<String>();
			for (String userId : atUserIds) {
				msg.atUserIds.add(userId);
			}
		}
		msg.sid = sid;
		msg.rid = rid;
		msg.content = content;
		msg.uname = uname;
		msg.level = level;
		msg.age = age;
		msg.sex = sex;
		msg.face = face;
		msg.verify = verify;
		msg.relation = relation;
		msg.ridSendToSid = ridSendToSid;
		msg.offOn = offOn;
		msg.redDot = redDot;
		msg.type = type;
		msg.isHiddenNotify = isHiddenNotify;
		msg.time = time;
		msg.localTime = localTime;
		msg.extra = extra;
		msg.extra1 = extra1;
		msg.version = version;
		msg.miniversion = miniversion;
		msg.readState = readState;
		// A fresh AtomicBoolean keeps cancelling the copy separate from cancelling this message.
		msg.isCancelled = new AtomicBoolean(isCancelled.get());
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
