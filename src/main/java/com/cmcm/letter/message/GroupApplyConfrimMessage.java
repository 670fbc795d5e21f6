/*
 * Signed POST request that sends a yes-or-no decision on adding one user to a group, naming who
 * invited them, and maps the reply status to a result code. The signed-in uid is read from
 * AccountManager when the parameters are built.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupApplyConfrimMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String groupId;
    private String inviter;
    private String uidToAdd;
    private boolean opinion;

    /**
     * The from argument is stored as the inviter, and uid as the user to add.
     */
    public GroupApplyConfrimMessage(String groupId, String from, String uid, boolean opinion, AsyncActionCallback asyncActionCallback) {
        super(false);
        this.groupId = groupId;
        this.inviter = from;
        this.uidToAdd = uid;
        this.opinion = opinion;
        addSignature();
        build();
        this.setCallback(asyncActionCallback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_APPLY_CONFIRM_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", AccountManager.getInstance().getUid());
        paramMap.put("inviter", inviter);
        paramMap.put("gid", groupId);
        // Concatenating the boolean sends the text "true" or "false".
        paramMap.put("opinion", "" + opinion);
        paramMap.put("uidtoadd", uidToAdd);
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
                // Status codes map as 431 to 6, 433 to 7, 221 to 5, 222 to 8, 404 to 4, 224 to 9
                // and 200 to 1, so a 222 reply returns 8. Everything else, including empty text,
                // bad JSON or a missing status read as 0, returns 2.
                int status = json.optInt("status");
                if (status == 431) {
                    return 6;
                }
                if (status == 433) {
                    return 7;
                }
                if(status == 221){
                    return 5;
                }
                if(status == 222){
                    return 8;
                }
                if(status == 404){
                    return 4;
                }
                if(status == 224){
                    return 9;
                }
                if (status == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
