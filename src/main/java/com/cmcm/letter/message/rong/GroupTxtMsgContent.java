/*
 * Carries a GroupMsg as Rong IM message content. encode writes the GroupMsg as UTF-8 JSON, adding
 * a mentionedInfo object when mentions are set, and the byte[] constructor reads that format back.
 * For Parcels, the mentioned info goes first and the GroupMsg fields follow; the Parcel
 * constructor reads them in that same order.
 */
package com.cmcm.letter.message.rong;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:lettergroupmsgcontent", flag = 3)
public class GroupTxtMsgContent extends BaseContent {

    public GroupMsg groupMsg = new GroupMsg();

    public static final Parcelable.Creator<GroupTxtMsgContent> CREATOR = new Parcelable.Creator<GroupTxtMsgContent>() {
        public GroupTxtMsgContent createFromParcel(Parcel p) {
            return new GroupTxtMsgContent(p);
        }

        public GroupTxtMsgContent[] newArray(int i) {
            return new GroupTxtMsgContent[i];
        }
    };
    public GroupTxtMsgContent() {
    }
    @Override
    public int describeContents() {
        return super.describeContents();
    }

    public GroupTxtMsgContent(Parcel p) {
        // Must stay in step with writeToParcel: mentioned info first, then the GroupMsg fields.
        MentionedInfo mentionedInfo = ParcelUtils.readFromParcel(p, MentionedInfo.class);
        setMentionedInfo(mentionedInfo);
        groupMsg = new GroupMsg(p);
    }

    public GroupTxtMsgContent(byte[] data){
        super(data);

        try {
            // The parsed BaseMsg must be a GroupMsg for this cast to succeed.
            groupMsg = (GroupMsg) MessageTools.parseBaseMsg(new String(data, "UTF-8"));
            String jsonStr = null;
            try {
                jsonStr = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // A missing or malformed mentionedInfo leaves mentions unset but keeps the parsed
                // groupMsg.
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("mentionedInfo"))
                    setMentionedInfo(parseJsonToMentionInfo(jsonObject.getJSONObject("mentionedInfo")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setGroupMsg(GroupMsg groupMsg) {
        this.groupMsg = groupMsg;
    }

    @Override
    public byte[] encode() {
        // Returns null when buildJson fails.
        JSONObject json = buildJson();
        if (null != json)
            try {
                return json.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


        return null;
    }

    protected JSONObject buildJson() {
        JSONObject jsonObject = null;

        try {
            // Starts from the GroupMsg's JSON and adds mentionedInfo only when present; any
            // JSONException makes the result null.
            jsonObject = new JSONObject(MessageTools.baseMsgToJson(groupMsg));
            if (null != getJsonMentionInfo())
                jsonObject.putOpt("mentionedInfo",getJsonMentionInfo());
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jsonObject;
    }

    @Override
    public double probabilityOfSend(int i) {
        // Both probability methods return a fixed 1.0 for any argument.
        return 1.0D;
    }

    @Override
    public double probabilityOfShow(int i) {
        return 1.0D;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
        groupMsg.writeToParcel(dest, flags);
    }
}
