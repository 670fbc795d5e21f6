/*
 * Signed POST request that submits an admin decision for one member of a group. It posts the
 * signed-in uid, the member's uid, an integer opinion and the group id, then maps the reply status
 * to a result code.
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

public class GroupAdminManageMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String adminUid;
    private int opinion;
    private String groupId;

    /**
     * The uid argument is the member being managed, not the signed-in user; that uid is read from
     * AccountManager when the parameters are built.
     */
    public GroupAdminManageMessage(String groupId, String uid, int opinion, AsyncActionCallback asyncActionCallback) {
        super(false);
        this.adminUid = uid;
        this.opinion = opinion;
        this.groupId = groupId;
        addSignature();
        build();
        this.setCallback(asyncActionCallback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_ADMIN_MANAGE_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", AccountManager.getInstance().getUid());
        paramMap.put("uidadm", adminUid);
        // The opinion is sent as decimal text, so 1 becomes "1".
        paramMap.put("opinion", "" + opinion);
        paramMap.put("gid", groupId);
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
                // Status 405 gives 8 and 200 gives 1. Empty text, malformed JSON, a missing status
                // (read as 0) or any other value gives 2.
                if (status == 405) {
                    return 8;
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
