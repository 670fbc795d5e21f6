/*
 * Holds the header of an image-text message: sender info, message type, title, content, cover and
 * a link. parse builds it from a JSON string, taking the link's extend, type and url from the
 * top-level object and the title from the sender's nickname, and never returns null. The
 * Parcelable methods write and read the six fields in one fixed order.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.letter.data.UserInfo;

import org.json.JSONObject;

public class HeaderImgTextBean implements Parcelable {

    private UserInfo userInfo;
    private int msgType;
    private String title;
    private String content;
    private String cover;
    private LinkTextBean linkTextBean;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Null or empty input gives a bean with every field unset; any exception during parsing is
     * caught, and the fields assigned before it keep their values.
     */
    public static HeaderImgTextBean parse(String header) {
        HeaderImgTextBean headerBean = new HeaderImgTextBean();
        if (!TextUtils.isEmpty(header)) {
            try {
                JSONObject object = new JSONObject(header);
                headerBean.msgType = object.optInt("msg_type");
                headerBean.userInfo = parseUserInfo(object.optJSONObject("user_info"));
                headerBean.content = object.optString("content");
                headerBean.cover = object.optString("cover");

                // Link fields come from the top level of the header, not from a nested object, and
                // type takes optInt's default of 0 when absent, unlike LinkTextBean.parse, which
                // uses -1.
                LinkTextBean bean = new LinkTextBean();
                bean.setExtend(object.optString("extend"));
                bean.setType(object.optInt("type"));
                bean.setUrl(object.optString("url"));
                headerBean.linkTextBean = bean;

                // Title is not read from JSON but copied from the sender's nickname; when
                // user_info is absent, userInfo is null, this line throws into the catch, title
                // stays null and the fields above keep their values.
                headerBean.title = headerBean.userInfo.userNickName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return headerBean;
    }

    /**
     * Maps face, uid and nickname to icon, userId and userNickName; null input gives null.
     */
    private static UserInfo parseUserInfo(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.icon = jsonObject.optString("face");
        userInfo.userId = jsonObject.optString("uid");
        userInfo.userNickName = jsonObject.optString("nickname");
        return userInfo;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public LinkTextBean getLinkTextBean() {
        return linkTextBean;
    }

    public void setLinkTextBean(LinkTextBean linkTextBean) {
        this.linkTextBean = linkTextBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since the Parcel is read
        // back sequentially.
        dest.writeParcelable(this.userInfo, flags);
        dest.writeInt(this.msgType);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.cover);
        dest.writeParcelable(this.linkTextBean, flags);
    }

    public HeaderImgTextBean() {
    }

    protected HeaderImgTextBean(Parcel in) {
        // userInfo and linkTextBean are rebuilt with their own class loaders.
        this.userInfo = in.readParcelable(UserInfo.class.getClassLoader());
        this.msgType = in.readInt();
        this.title = in.readString();
        this.content = in.readString();
        this.cover = in.readString();
        this.linkTextBean = in.readParcelable(LinkTextBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<HeaderImgTextBean> CREATOR = new Parcelable.Creator<HeaderImgTextBean>() {
        @Override
        public HeaderImgTextBean createFromParcel(Parcel source) {
            return new HeaderImgTextBean(source);
        }

        @Override
        public HeaderImgTextBean[] newArray(int size) {
            return new HeaderImgTextBean[size];
        }
    };
}
