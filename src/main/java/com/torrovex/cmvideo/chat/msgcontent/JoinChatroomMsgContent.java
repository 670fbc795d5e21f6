/*
 * Announces a user joining a chat room, with name, avatar, uid, user type, verification and
 * star-verification markers, contribution, block state and a nearby flag. Sending code uses the
 * constructor chain, whose shorter forms fill in star verification "0", server flag false and
 * nearby 0. Receivers rebuild the object from UTF-8 JSON or from a Parcel, and both formats also
 * carry the base class's common data. probabilityOfSend thins join notices by audience size unless
 * the sender's level is 30 or higher.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import com.cm.crash.Env;
import com.cmcm.BloodEyeApplication;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:joinchatroommsgcontent")
public class JoinChatroomMsgContent extends BaseContent {
    private String sLogo = "";
    private String sMyName = "";
    private String sUid = "";
    private String sType = "";
    private int verify_type = 2;          //标记认证信息
    public String splatform = "";
    public String sVersion = "";
    private int contribute = 0;
    public String star_is_verified = "0"; //标记明星认证信息
    public int mblock_state = 0;         //block 状态
    /**
     * Set only through the constructors and setServerMsg. Neither encode nor the Parcel methods
     * carry it, so a decoded copy holds false.
     */
    public boolean IsServerMsg = false;
    public int is_nearby;

    public boolean isServerMsg() {
        return IsServerMsg;
    }

    public void setServerMsg(boolean ServerMsg) {
        IsServerMsg = ServerMsg;
    }

    public JoinChatroomMsgContent(String myname, String logo, String uid, String type,int verify_type,int isContribute,int mblock_state) {
        this(myname, logo, uid, type, verify_type, isContribute,mblock_state, "0");
    }

    public JoinChatroomMsgContent(String myname, String logo, String uid, String type, int verify_type, int contribute , int mblock_state,String stType) {
        this(myname, logo, uid, type, verify_type, contribute,mblock_state, false, stType);
    }

    public JoinChatroomMsgContent(String MyName, String Logo, String Uid, String Type, int verify_type, int isContribute,int mblock_state, boolean serverMsg, String stType) {
    	this (MyName,Logo,Uid,Type,verify_type,isContribute,mblock_state,serverMsg,stType,0);
    }
    
    /**
     * Here splatform and sVersion are filled from the running app, while the byte and Parcel
     * constructors take them from the payload.
     */
    public JoinChatroomMsgContent(String MyName, String Logo, String Uid, String Type, int verify_type, int isContribute,int mblock_state, boolean serverMsg, String stType, int is_nearby) {
        sMyName = MyName;
        sLogo = Logo;
        sUid = Uid;
        sType = Type;
        this.verify_type = verify_type;
        splatform = "Android";
        sVersion = Env.getVersion(BloodEyeApplication.getInstance()) + "";
        this.contribute = isContribute;
        this.mblock_state = mblock_state;
        IsServerMsg = serverMsg;
        this.star_is_verified = stType;
        this.is_nearby = is_nearby;
    }

    public JoinChatroomMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // logo, name and uid are required: a missing one throws, the catch swallows it, and
            // every later field, including common data, keeps its initializer. The other keys fall
            // back to defaults; star_is_verified defaults to an empty string, not the "0" the
            // constructors use.
            setLogo(jsonObj.getString("logo"));
            setName(jsonObj.getString("name"));
            setUid(jsonObj.getString("uid"));
            setType(jsonObj.optString("utype", "0"));
            setVerifyType(jsonObj.optInt("verify_type",2));
            splatform = jsonObj.optString("platform", "");
            sVersion = jsonObj.optString("version", "");
            star_is_verified = jsonObj.optString("star_is_verified", "");
            // Without the key, contribute keeps its initializer of 0.
            if(jsonObj.has("contribute"))
                setContribute(jsonObj.optInt("contribute", 0));

            mblock_state = jsonObj.optInt("block_state");
            is_nearby = jsonObj.optInt("is_nearby");
            this.readCommonDataFromJson(jsonObj);

        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("logo", sLogo);
            jsonObj.put("name", sMyName);
            jsonObj.put("uid", sUid);
            jsonObj.put("utype", sType);
            jsonObj.put("verify_type",verify_type);
            // platform and version are written from the running app at encode time, not from
            // splatform and sVersion. A decoded message that is encoded again therefore carries
            // the encoding client's values.
            jsonObj.put("platform", "Android");
            jsonObj.put("version", Env.getVersion(BloodEyeApplication.getInstance()) + "");
            jsonObj.put("contribute", contribute);
            jsonObj.put("block_state",mblock_state);
            jsonObj.put("star_is_verified",star_is_verified);
            jsonObj.put("is_nearby", is_nearby);
            this.writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Parcelable.Creator<JoinChatroomMsgContent> CREATOR = new Parcelable.Creator<JoinChatroomMsgContent>() {

        @Override
        public JoinChatroomMsgContent createFromParcel(Parcel source) {
            return new JoinChatroomMsgContent(source);
        }

        @Override
        public JoinChatroomMsgContent[] newArray(int size) {
            return new JoinChatroomMsgContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match writeToParcel one for one: logo, name, uid, type, verify type,
     * platform, version, contribute, block state, star marker, nearby, then common data.
     */
    public JoinChatroomMsgContent(Parcel in) {
        setLogo(ParcelUtils.readFromParcel(in));
        setName(ParcelUtils.readFromParcel(in));
        setUid(ParcelUtils.readFromParcel(in));
        setType(ParcelUtils.readFromParcel(in));
        setVerifyType(ParcelUtils.readIntFromParcel(in));
        splatform = ParcelUtils.readFromParcel(in);
        sVersion = ParcelUtils.readFromParcel(in);
        setContribute(ParcelUtils.readIntFromParcel(in));
        mblock_state = ParcelUtils.readIntFromParcel(in);
        star_is_verified = ParcelUtils.readFromParcel(in);
        is_nearby = ParcelUtils.readIntFromParcel(in);
        this.readCommonDataFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sLogo);
        ParcelUtils.writeToParcel(dest, sMyName);
        ParcelUtils.writeToParcel(dest, sUid);
        ParcelUtils.writeToParcel(dest, sType);
        ParcelUtils.writeToParcel(dest, verify_type);
        ParcelUtils.writeToParcel(dest, splatform);
        ParcelUtils.writeToParcel(dest, sVersion);
        ParcelUtils.writeToParcel(dest, contribute);
        ParcelUtils.writeToParcel(dest, mblock_state);
        ParcelUtils.writeToParcel(dest, star_is_verified);
        ParcelUtils.writeToParcel(dest, is_nearby);
        this.writeCommonDataToParcel(dest);
    }

    public String getName() {
        return sMyName;
    }

    public void setName(String name) {
        this.sMyName = name;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String logo) {
        this.sLogo = logo;
    }

    public void setUid(String uid) {
        this.sUid = uid;
    }

    public String getUid() {
        return sUid;
    }

    public String getType() {
        return sType;
    }

    public void setType(String sType) {
        this.sType = sType;
    }

    public void setVerifyType(int type)
    {
        verify_type = type;
    }

    public int getVerifyType()
    {
        return verify_type;
    }

    public int getContribute(){
        return contribute;
    }

    public void setContribute(int contribute){
        this.contribute = contribute;
    }

    public int getIs_nearby() { return is_nearby;}
    
    public void setIs_nearby(int is_nearby) { this.is_nearby = is_nearby;}

    @Override
    public double probabilityOfShow(int audienceCount) {
        return 1.0D;
    }

    /**
     * Scales with audience size. For 2000 viewers, 0.0001 × 2000 = 0.2, which is quartered below
     * 10000 to 0.05; for 20000 viewers it is 2.0, with no cap. A sender at userLevel 30 or above,
     * or an audience of zero or less, falls through to 1.0.
     */
    @Override
    public double probabilityOfSend(int audienceCount) {
        if (audienceCount > 0) {
            double probability = 0.0001 * audienceCount;
            if (audienceCount < 10000) {
                probability = probability / 4;
            }
            if(getCommonData().userLevel < 30)
            return probability;
        }
        return 1.0D;
    }

}
