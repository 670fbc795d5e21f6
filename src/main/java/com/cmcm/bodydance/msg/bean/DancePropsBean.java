/*
 * Holds one item's gid, name, coc, img, link, status, lastsec and allsec. parse fills most of them
 * from a JSON object, and the class implements Parcelable through a Creator.
 */
package com.cmcm.bodydance.msg.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DancePropsBean implements Parcelable {
    private String gid;
    private String name;
    /**
     * The boxed fields are null on a bean built by the public constructor until a setter runs.
     */
    private Integer coc;
    private String img;
    private String link;
    private Integer status;
    private Long lastsec;
    private Long allsec;
    private static DancePropsBean mDancePropsBean;

    /**
     * Expects a non-null object. img is not read, so it stays null. The boxed numbers come from
     * optInt and optLong, so after parse they are never null: missing keys give 0 and missing
     * strings give empty text.
     */
    public static DancePropsBean parse(JSONObject jsonObject) {
        DancePropsBean dancePropsBean = new DancePropsBean();
        dancePropsBean.setGid(jsonObject.optString("gid"));
        dancePropsBean.setName(jsonObject.optString("name"));
        dancePropsBean.setAllsec(jsonObject.optLong("allsec"));
        dancePropsBean.setCoc(jsonObject.optInt("coc"));
        dancePropsBean.setLastsec(jsonObject.optLong("lastsec"));
        dancePropsBean.setLink(jsonObject.optString("link"));
        dancePropsBean.setStatus(jsonObject.optInt("status"));
        return dancePropsBean;
    }

    /**
     * Returns whatever the static field holds; the context argument is not read.
     */
    public synchronized static DancePropsBean getInstance(Context context) {
        return mDancePropsBean;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCoc() {
        return coc;
    }

    public void setCoc(Integer coc) {
        this.coc = coc;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getLastsec() {
        return lastsec;
    }

    public void setLastsec(Long lastsec) {
        this.lastsec = lastsec;
    }

    public Long getAllsec() {
        return allsec;
    }

    public void setAllsec(Long allsec) {
        this.allsec = allsec;
    }

    public DancePropsBean() {

    }

    protected DancePropsBean(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Android uses this to rebuild beans from a Parcel through the protected constructor.
     */
    public static final Creator<DancePropsBean> CREATOR = new Creator<DancePropsBean>() {
        @Override
        public DancePropsBean createFromParcel(Parcel source) {
            return new DancePropsBean(source);
        }

        @Override
        public DancePropsBean[] newArray(int size) {
            return new DancePropsBean[size];
        }
    };
}
