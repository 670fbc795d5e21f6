/*
 * Holds an image-text card: title, summary text, image URL with its size, and a skip link. parse
 * reads these from the nested type_img_text object of a JSON string and returns a bean in all
 * cases, with fields unset when the input is empty, malformed or lacks that object. The Parcelable
 * methods move the six fields in one fixed order.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.letter.data.UserInfo;

import org.json.JSONObject;

public class ImageTextBean implements Parcelable {
    private String title;
    private String content;
    private String image;
    private int width;
    private int height;
    private LinkTextBean skip;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public LinkTextBean getSkip() {
        return skip;
    }

    public void setSkip(LinkTextBean skip) {
        this.skip = skip;
    }

    public ImageTextBean() {
    }

    /**
     * The outer JSON only wraps the card; all values come from type_img_text, and the content
     * field is filled from the summary key.
     */
    public static ImageTextBean parse(String param) {
        ImageTextBean imageTextBean = new ImageTextBean();
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject object = new JSONObject(param);
                JSONObject typeImgTxt = object.optJSONObject("type_img_text");
                if (typeImgTxt != null) {
                    imageTextBean.title = typeImgTxt.optString("title");
                    imageTextBean.content = typeImgTxt.optString("summary");
                    imageTextBean.image = typeImgTxt.optString("img");
                    imageTextBean.width = typeImgTxt.optInt("width");
                    imageTextBean.height = typeImgTxt.optInt("height");
                    // The skip value is read as a string and reparsed. When skip is missing the
                    // string is empty, parseJsonObject fails inside its own catch and returns a
                    // blank LinkTextBean with type 0, so skip is not null once type_img_text
                    // exists.
                    imageTextBean.skip = LinkTextBean.parseJsonObject(typeImgTxt.optString("skip"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imageTextBean;
    }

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.image);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeParcelable(this.skip, flags);
    }

    /**
     * Reads in the exact order writeToParcel writes; skip needs LinkTextBean's class loader.
     */
    protected ImageTextBean(Parcel in) {
        this.title = in.readString();
        this.content = in.readString();
        this.image = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.skip = in.readParcelable(LinkTextBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImageTextBean> CREATOR = new Parcelable.Creator<ImageTextBean>() {
        @Override
        public ImageTextBean createFromParcel(Parcel source) {
            return new ImageTextBean(source);
        }

        @Override
        public ImageTextBean[] newArray(int size) {
            return new ImageTextBean[size];
        }
    };
}
