/*
 * Signed POST request that sends a friend application for one user id and wraps the server's
 * follow_status in a parcelable result object. Result 1 means the reply had status 200 with a data
 * object. Any other reply, empty text or a parse failure gives 2.
 */
package com.cmcm.letter.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFriendMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String uid;

    public ApplyFriendMessage(String userId, AsyncActionCallback asyncActionCallback) {
        super(false);
        uid = userId;
        this.setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.APPLY_FRIEND_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // Only the target uid is posted; this map carries no uid for the signed-in user.
        paramMap.put("uid", uid);
        return SignatureGen.sign(paramMap);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                int status = json.optInt("status");
                if (status == 200) {
                    // getJSONObject throws when data is absent, which lands in the catch and
                    // returns 2. A missing follow_status reads as 0.
                    JSONObject data = json.getJSONObject("data");
                    ApplyFriendBean applyFriendBean = new ApplyFriendBean();
                    applyFriendBean.follow_status = data.optInt("follow_status");
                    this.setResultObject(applyFriendBean);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * Parcelable wrapper around the single follow_status value, so the result can be written to
     * and read from a Parcel.
     */
    public static class ApplyFriendBean implements Parcelable {
        public int follow_status;

        public static final int STATE_SUCCESS = 0;
        public static final int STATE_RESTRICTION = 2;
        public static final int STATE_FAIL = 3;

        public ApplyFriendBean() {
        }

        /**
         * Reads the one int in the same order writeToParcel writes it, so adding a field means
         * changing both methods together.
         */
        protected ApplyFriendBean(Parcel in) {
            follow_status = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(follow_status);
        }

        /**
         * Android requires this static CREATOR to unparcel the bean; it rebuilds each bean through
         * the Parcel constructor.
         */
        public static final Creator<ApplyFriendBean> CREATOR = new Creator<ApplyFriendBean>() {

            @Override
            public ApplyFriendBean createFromParcel(Parcel source) {
                return new ApplyFriendBean(source);
            }

            @Override
            public ApplyFriendBean[] newArray(int size) {
                return new ApplyFriendBean[size];
            }
        };
    }
}
