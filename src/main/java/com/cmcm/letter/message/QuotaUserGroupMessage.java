/*
 * Asks the server for the current user's group quota and maps the data object of a status-200
 * reply onto a UserGroupQuota. The body holds only the signed uid of the logged-in account, read
 * from AccountManager when getPostTextParam runs, and there are no query parameters. A parsed
 * quota is stored with setResultObject and 1 is returned. Empty content, a status other than 200,
 * a missing data object or bad JSON all give 2.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.view.BO.UserGroupQuota;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuotaUserGroupMessage extends SessionManager.BaseSessionHttpMsg2 {
    public QuotaUserGroupMessage(AsyncActionCallback callback) {
        super(false);
        setCallback(callback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_QUOTA_USER_GROUP;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("uid", AccountManager.getInstance().getUid());
        return SignatureGen.sign(kvs);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // optInt yields 0 when status is absent, so a reply without it fails this check
                // and returns 2.
                if (jsonObject.optInt("status") == 200) {
                    UserGroupQuota userGroupQuota = new UserGroupQuota();
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Each count falls back to 0, and quotaName to an empty string, when its key
                    // is missing from data.
                    userGroupQuota.groupCount = data.optInt("action");
                    userGroupQuota.maxGroups = data.optInt("quota");
                    userGroupQuota.joinedCount = data.optInt("used");
                    userGroupQuota.createdCount = data.optInt("mbrlmt");
                    userGroupQuota.quotaName = data.optString("activity");
                    setResultObject(userGroupQuota);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
