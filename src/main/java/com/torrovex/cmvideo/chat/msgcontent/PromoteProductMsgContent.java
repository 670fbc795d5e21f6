/*
 * Carries a product-promotion chat message in two forms: UTF-8 JSON for the Rong IM message layer
 * and an Android parcel. encode writes the ten fields and BaseContent's common data under fixed
 * JSON keys, and the byte[] constructor reads the same keys back. writeToParcel and the Parcel
 * constructor do the same by position, and CREATOR uses the Parcel constructor to rebuild an
 * instance. Senders build one with create() and the chained setters, each of which returns this.
 * Both the show and the send probability are fixed at 1.0.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag value is the object name this type is sent and matched under. The flags mark these
 * messages as counted and persisted. Changing the value changes the name every receiver has to
 * match.
 */
@MessageTag(value = "app:promoteproductmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PromoteProductMsgContent extends BaseContent {
    private String sLogo;//主播头像
    private String sUid;//主播uid
    private String sName;//主播名
    private String sContent;//推广消息文本（待定）
    private String sProductId;//推广商品id
    private String sProductIcon;//推广商品图标
    /**
     * Starts at 0, which is also the value the byte[] constructor gives when the verifytype key is
     * missing.
     */
    private int mUserVerifyType=0;//user verify type
    private String orderStamp;//订单时间戳
    private int source=0;//订单来源
    private int trueFalse;
    @Override
    public byte[] encode() {
        // Keys here must match the ones the byte[] constructor reads, for example sUid as uid and
        // orderStamp as orderstamp. A null string field is left out of the object, because put
        // drops null values.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("logo", sLogo);
            jsonObj.put("uid", sUid);
            jsonObj.put("name", sName);
            jsonObj.put("content", sContent);
            jsonObj.put("productId", sProductId);
            jsonObj.put("productIcon", sProductIcon);
            jsonObj.put("verifytype",mUserVerifyType);
            jsonObj.put("orderstamp",orderStamp);
            jsonObj.put("source",source);
            jsonObj.put("truefalse",trueFalse);
            // Passes this same object to BaseContent so that the common data travels with the
            // fields above.
            writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            // After a JSONException, control still reaches the encoding step below, so whatever
            // keys were already put are sent.
            e.getMessage();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only if UTF-8 is reported as unsupported.
        return null;
    }

    public PromoteProductMsgContent(){
    }

    /**
     * Starts a builder chain such as create().setsUid(uid).setsProductId(id), which works because
     * every setter returns this.
     */
    public static PromoteProductMsgContent create() {
        return new PromoteProductMsgContent();
    }

    public PromoteProductMsgContent setsLogo(String logo) {
        sLogo = logo;
        return this;
    }

    public PromoteProductMsgContent setsUid(String uid) {
        sUid = uid;
        return this;
    }

    public PromoteProductMsgContent setsName(String name) {
        sName = name;
        return this;
    }

    public PromoteProductMsgContent setsContent(String content) {
        sContent = content;
        return this;
    }

    public PromoteProductMsgContent setsProductId(String productId) {
        sProductId = productId;
        return this;
    }

    public PromoteProductMsgContent setsProductIcon(String productIcon) {
        sProductIcon = productIcon;
        return this;
    }

    public PromoteProductMsgContent setmUserVerifyType(int userVerifyType){
        mUserVerifyType=userVerifyType;
        return this;
    }

    public PromoteProductMsgContent setOrderStamp(String orderStamp){
        this.orderStamp=orderStamp;
        return this;
    }

    public PromoteProductMsgContent setSource(int source){
        this.source=source;
        return this;
    }

    public PromoteProductMsgContent setTrueFalse(int trueFalse){
        this.trueFalse=trueFalse;
        return this;
    }

    public String getLogo() {
        return sLogo;
    }

    public String getUid() {
        return sUid;
    }

    public String getName() {
        return sName;
    }

    public String getContent() {
        return sContent;
    }

    public String getProductId() {
        return sProductId;
    }

    public String getProductIcon() {
        return sProductIcon;
    }

    public int getUserVerifyType(){
        return mUserVerifyType;
    }
    public String getOrderStamp(){
        return orderStamp;
    }

    public int getSource(){
        return source;
    }

    public int getTrueFalse(){
        return trueFalse;
    }

    /**
     * Android reads this static field to rebuild a message from a parcel. createFromParcel hands
     * the parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<PromoteProductMsgContent> CREATOR = new Parcelable.Creator() {
        public PromoteProductMsgContent createFromParcel(Parcel source) {
            return new PromoteProductMsgContent(source);
        }

        public PromoteProductMsgContent[] newArray(int size) {
            return new PromoteProductMsgContent[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sLogo);
        ParcelUtils.writeToParcel(dest, sUid);
        ParcelUtils.writeToParcel(dest, sName);
        ParcelUtils.writeToParcel(dest, sContent);
        ParcelUtils.writeToParcel(dest, sProductId);
        ParcelUtils.writeToParcel(dest, sProductIcon);
        ParcelUtils.writeToParcel(dest, mUserVerifyType);
        ParcelUtils.writeToParcel(dest, orderStamp);
        ParcelUtils.writeToParcel(dest, source);
        ParcelUtils.writeToParcel(dest, trueFalse);
        writeCommonDataToParcel(dest);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Common data comes last on both sides.
     */
    public PromoteProductMsgContent(Parcel in) {
        this.sLogo = ParcelUtils.readFromParcel(in);
        this.sUid = ParcelUtils.readFromParcel(in);
        this.sName = ParcelUtils.readFromParcel(in);
        this.sContent = ParcelUtils.readFromParcel(in);
        this.sProductId = ParcelUtils.readFromParcel(in);
        this.sProductIcon = ParcelUtils.readFromParcel(in);
        this.mUserVerifyType = ParcelUtils.readIntFromParcel(in);
        this.orderStamp = ParcelUtils.readFromParcel(in);
        this.source = ParcelUtils.readIntFromParcel(in);
        this.trueFalse=ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }


    /**
     * Missing string keys come back as "" and missing int keys as 0. For example, a payload
     * without source leaves source at 0, and "verifytype":"2" is coerced to 2.
     */
    public PromoteProductMsgContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            sLogo = jsonObj.optString("logo");
            sUid = jsonObj.optString("uid");
            sName = jsonObj.optString("name");
            sContent = jsonObj.optString("content");
            sProductId = jsonObj.optString("productId");
            sProductIcon = jsonObj.optString("productIcon");
            mUserVerifyType=jsonObj.optInt("verifytype");
            orderStamp=jsonObj.optString("orderstamp");
            source=jsonObj.optInt("source");
            trueFalse=jsonObj.optInt("truefalse");
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns 1.0 for any queue size, including 0 or a negative one. probabilityOfSend below does
     * the same for any sending size.
     */
    @Override
    public double probabilityOfShow(int queueSize) {
        return 1.0;
    }

    @Override
    public double probabilityOfSend(int sendingSize) {
        return 1.0;
    }
}
