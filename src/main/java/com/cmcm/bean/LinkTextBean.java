/*
 * Describes a link target with text, url, numeric type and extra strings. It is built from JSON in
 * either array or object form and passed between components as a Parcelable. Both string parsers
 * delegate to parse and fall back to a blank bean on any error, so they never return null.
 * isValidSkip asks MsgRouteControl whether the type is one it can route.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.letter.util.MsgRouteControl;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkTextBean implements Parcelable {

    private String text;
    private String url;
    private int type;
    private String extend;
    private String extend1;
    private String content;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getExtend1() {
        return extend1;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public LinkTextBean() {
    }

    /**
     * Uses only the first element of the array; an empty array gives a null object, parse then
     * throws, and the catch returns a blank bean.
     */
    public static LinkTextBean parseJsonArray(String jsonArray) {
        try {
            JSONArray array = new JSONArray(jsonArray);
            JSONObject object = array.optJSONObject(0);
            return parse(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkTextBean();
    }

    /**
     * Malformed or empty text lands in the catch and yields a blank bean whose type is 0.
     */
    public static LinkTextBean parseJsonObject(String jsonObject) {
        try {
            JSONObject object = new JSONObject(jsonObject);
            return parse(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkTextBean();
    }

    /**
     * Expects a non-null object. A missing type becomes -1, while the blank fallback beans above
     * keep type 0, so the two cases can be told apart.
     */
    public static LinkTextBean parse(JSONObject object) {
        LinkTextBean linkTextBean = new LinkTextBean();
        linkTextBean.setUrl(object.optString("url"));
        linkTextBean.setText(object.optString("text"));
        linkTextBean.setExtend(object.optString("extend"));
        linkTextBean.setExtend1(object.optString("extend1"));
        linkTextBean.setType(object.optInt("type", -1));
        linkTextBean.setContent(object.optString("content"));
        return linkTextBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeString(this.text);
        dest.writeString(this.url);
        dest.writeInt(this.type);
        dest.writeString(this.extend);
        dest.writeString(this.extend1);
        dest.writeString(this.content);
    }

    protected LinkTextBean(Parcel in) {
        this.text = in.readString();
        this.url = in.readString();
        this.type = in.readInt();
        this.extend = in.readString();
        this.extend1 = in.readString();
        this.content = in.readString();
    }

    public static final Parcelable.Creator<LinkTextBean> CREATOR = new Parcelable.Creator<LinkTextBean>() {
        @Override
        public LinkTextBean createFromParcel(Parcel source) {
            return new LinkTextBean(source);
        }

        @Override
        public LinkTextBean[] newArray(int size) {
            return new LinkTextBean[size];
        }
    };

    /**
     * Whether this link can be followed depends only on the type value and on which types
     * MsgRouteControl supports.
     */
    public boolean isValidSkip() {
        return MsgRouteControl.isSupportedType(getType());
    }

}
