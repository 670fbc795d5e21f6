/*
 * Holds one message entry, filled by setters, by parseBattleBean from a JSON string, or rebuilt
 * from a Parcel. The Parcel constructor and writeToParcel must move the fields in the same fixed
 * order, so the two must change together. parseBattleBean sets only some fields and leaves title,
 * imageText, linkText, headerImgTextBean, id, position and unread untouched.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBean implements Parcelable {
	private int majorityType;
	private String img;
	private String content;
	/**
	 * 发消息时间 单位 ms 毫秒
	 */
	private long time;
	private String majorityId;
	private int type;
	/**
	 * Stored as a raw int so it can be copied straight from JSON and the Parcel. isSkip reads it
	 * as a flag that is true only for 1.
	 */
	private int skip;
	private String title;
	private ImageTextBean imageText;

	/**
	 * 是否未读
	 */
	private boolean unread = true;
	/**
	 * Not set by parseBattleBean. It is carried through the Parcel as the last field.
	 */
	private int position;
	private String sid;
	private String id;
	private LinkTextBean linkText;

	private HeaderImgTextBean headerImgTextBean;


	public HeaderImgTextBean getHeaderImgTextBean() {
		return headerImgTextBean;
	}

	public void setHeaderImgTextBean(HeaderImgTextBean headerImgTextBean) {
		this.headerImgTextBean = headerImgTextBean;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public LinkTextBean getLinkText() {
		return linkText;
	}

	public void setLinkText(LinkTextBean linkText) {
		this.linkText = linkText;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public int getSkip() {
		return skip;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ImageTextBean getImageText() {
		return imageText;
	}

	public void setImageText(ImageTextBean imageText) {
		this.imageText = imageText;
	}

	public int getMajorityType() {
		return majorityType;
	}

	public void setMajorityType(int majorityType) {
		this.majorityType = majorityType;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getMajorityId() {
		return majorityId;
	}

	public void setMajorityId(String majorityId) {
		this.majorityId = majorityId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public MessageBean() {

	}

	/**
	 * Only the exact value 1 counts as true. For example 0, 2 and -1 all return false.
	 */
	public boolean isSkip() {
		return this.skip == 1;
	}

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side shifts every later read and corrupts the rebuilt object.
     */
    protected MessageBean(Parcel in) {
        majorityType = in.readInt();
        img = in.readString();
        content = in.readString();
        time = in.readLong();
        majorityId = in.readString();
        type = in.readInt();
        skip = in.readInt();
        title = in.readString();
        // Nested beans are read with their own class loader. A null written by writeParcelable
        // comes back as null.
        imageText = in.readParcelable(ImageTextBean.class.getClassLoader());
        // The boolean travels as one byte: 1 for unread, 0 for read.
        unread = in.readByte() != 0;
        sid = in.readString();
        id = in.readString();
        linkText = in.readParcelable(LinkTextBean.class.getClassLoader());
        headerImgTextBean = in.readParcelable(HeaderImgTextBean.class.getClassLoader());
        position = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * The write order here is the read order in the Parcel constructor, ending with position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.majorityType);
		dest.writeString(this.img);
		dest.writeString(this.content);
		dest.writeLong(this.time);
		dest.writeString(this.majorityId);
		dest.writeInt(this.type);
		dest.writeInt(this.skip);
		dest.writeString(this.title);
		dest.writeParcelable(this.imageText, flags);
		dest.writeByte(this.unread ? (byte) 1 : (byte) 0);
		dest.writeString(this.sid);
		dest.writeString(this.id);
		dest.writeParcelable(this.linkText, flags);
		dest.writeParcelable(this.headerImgTextBean, flags);
		dest.writeInt(this.position);
	}

	/**
	 * Android uses this creator to rebuild MessageBean instances and arrays from a Parcel.
	 */
	public static final Creator<MessageBean> CREATOR = new Creator<MessageBean>() {
		@Override
		public MessageBean createFromParcel(Parcel source) {
			return new MessageBean(source);
		}

		@Override
		public MessageBean[] newArray(int size) {
			return new MessageBean[size];
		}
	};

	/**
	 * Fills the given msg in place rather than returning a new object. Malformed jsonText throws
	 * JSONException. A missing key does not throw: optString gives "" and optInt and optLong give
	 * 0, so a field can be silently overwritten with an empty or zero value.
	 */
	public static void parseBattleBean(final MessageBean msg, String jsonText)
			throws JSONException {
		JSONObject json = new JSONObject(jsonText);
		msg.setContent(json.optString("content"));
		msg.setImg(json.optString("img"));
		msg.setMajorityId(json.optString("majority_id"));
		msg.setMajorityType(json.optInt("majority_type"));
		msg.setType(json.optInt("type"));
		msg.setSkip(json.optInt("skip"));
		// The JSON time is in seconds and the field is in milliseconds. For example 1500000000
		// becomes 1500000000000. A missing time stays 0.
		msg.setTime(json.optLong("time") * 1000);

		// sid is always set to this fixed value, whatever the JSON contains.
		msg.setSid("909921756071329792");
	}

}
