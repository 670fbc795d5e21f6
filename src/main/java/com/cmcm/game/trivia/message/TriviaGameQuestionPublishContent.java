/*
 * Publishes the answer to a trivia question as the chat message app:triviapublishanswer. It
 * carries the game id, question index, right answer index and answer list as strings, plus a list
 * of users, each with a uid, nickname and face. In JSON the users form a "user" array of objects.
 * The Parcel form writes the four strings, then the typed user list through LeaveUser, then common
 * data, and the Parcel constructor reads them back in that order.
 */
package com.cmcm.game.trivia.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:triviapublishanswer", flag = 3)
public class TriviaGameQuestionPublishContent extends BaseContent {

    /**
     * Rebuilds instances from parcels through the Parcel constructor.
     */
    public static final Parcelable.Creator<TriviaGameQuestionPublishContent> CREATOR = new Parcelable.Creator() {
        public TriviaGameQuestionPublishContent createFromParcel(Parcel parcel) {
            return new TriviaGameQuestionPublishContent(parcel);
        }

        public TriviaGameQuestionPublishContent[] newArray(int size) {
            return new TriviaGameQuestionPublishContent[size];
        }
    };
    /**
     * Starts as an empty list; the byte constructor replaces it only when a "user" array is
     * present, and the Parcel constructor replaces it with the list read back.
     */
    private List<LeaveUser> user = new ArrayList<>();
    private String gid;
    private String index;
    /**
     * rightIndex and answerlist default to "", while gid and index start null.
     */
    private String rightIndex = "";
    private String answerlist = "";

    public TriviaGameQuestionPublishContent() {
    }

    /**
     * Reads gid, index, rightIndex and answerlist in write order, then builds the user list with
     * LeaveUser.CREATOR, then the common data.
     */
    public TriviaGameQuestionPublishContent(Parcel parcel) {
        this.gid = ParcelUtils.readFromParcel(parcel);
        this.index = ParcelUtils.readFromParcel(parcel);
        this.rightIndex = ParcelUtils.readFromParcel(parcel);
        this.answerlist = ParcelUtils.readFromParcel(parcel);
        this.user = parcel.createTypedArrayList(LeaveUser.CREATOR);
        readCommonDataFromParcel(parcel);

    }

    /**
     * Missing strings become "". For example, "user":[{"uid":"5","nickname":"a"}] yields one
     * LeaveUser with face "". If any array element is not an object, getJSONObject throws, the
     * users added so far are kept and common data is not read.
     */
    public TriviaGameQuestionPublishContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);
            gid = obj.optString("gid", "");
            index = obj.optString("index", "");
            rightIndex = obj.optString("rightIndex", "");
            answerlist = obj.optString("answerlist", "");

            // Without a "user" array the list keeps its empty default.
            JSONArray users = obj.optJSONArray("user");
            if (users != null) {
                user = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    LeaveUser usr = new LeaveUser();
                    JSONObject jsonObject = users.getJSONObject(i);
                    usr.uid = jsonObject.optString("uid");
                    usr.nickname = jsonObject.optString("nickname");
                    usr.face = jsonObject.optString("face");
                    user.add(usr);
                }
            }
            readCommonDataFromJson(obj);
        } catch (JSONException e) {
            e.getMessage();

        }

    }

    public double probabilityOfShow(int policy) {
        return 1.0D;
    }

    public double probabilityOfSend(int policy) {
        return 1.0D;
    }

    /**
     * The "user" key is written only for a non-empty list, so an empty list encodes with no key
     * and decodes back to the empty default; null gid or index values are dropped as keys.
     */
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("gid", this.gid);
            jsonObject.put("index", this.index);
            jsonObject.put("rightIndex", this.rightIndex);
            jsonObject.put("answerlist", this.answerlist);
            if (user != null && user.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (LeaveUser leaveUser : user) {
                    JSONObject jso = new JSONObject();
                    jso.put("uid", leaveUser.uid);
                    jso.put("nickname", leaveUser.nickname);
                    jso.put("face", leaveUser.face);
                    jsonArray.put(jso);
                }
                jsonObject.put("user", jsonArray);
            }
            writeCommonDataToJson(jsonObject);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, this.gid);
        ParcelUtils.writeToParcel(dest, this.index);
        ParcelUtils.writeToParcel(dest, this.rightIndex);
        ParcelUtils.writeToParcel(dest, this.answerlist);
        // writeTypedList calls each LeaveUser's writeToParcel, and createTypedArrayList in the
        // Parcel constructor reads them back.
        dest.writeTypedList(user);
        writeCommonDataToParcel(dest);
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getRightIndex() {
        return rightIndex;
    }

    public void setRightIndex(String rightIndex) {
        this.rightIndex = rightIndex;
    }

    public String getAnswerlist() {
        return answerlist;
    }

    public void setAnswerlist(String answerlist) {
        this.answerlist = answerlist;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list show up in later encoding.
     */
    public List<LeaveUser> getUser() {
        return user;
    }

    @Override
    public String toString() {
        // Leaves out the user list and the common data.
        return "TriviaGameQuestionPublishContent{" +
                "gid='" + gid + '\'' +
                ", index='" + index + '\'' +
                ", rightIndex='" + rightIndex + '\'' +
                ", answerlist='" + answerlist + '\'' +
                '}';
    }

    /**
     * A Parcelable user entry that writes uid, nickname and face as strings in that order, and the
     * protected Parcel constructor reads them back in the same order.
     */
    public static final class LeaveUser implements Parcelable {
        public static final Creator<LeaveUser> CREATOR = new Creator() {
            public LeaveUser createFromParcel(Parcel source) {
                return new LeaveUser(source);
            }

            public LeaveUser[] newArray(int size) {
                return new LeaveUser[size];
            }
        };
        public String uid;
        public String nickname;
        public String face;

        protected LeaveUser(Parcel in) {
            this.uid = in.readString();
            this.nickname = in.readString();
            this.face = in.readString();
        }

        public LeaveUser() {
        }

        public final int describeContents() {
            return 0;
        }

        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.uid);
            dest.writeString(this.nickname);
            dest.writeString(this.face);
        }
    }
}
