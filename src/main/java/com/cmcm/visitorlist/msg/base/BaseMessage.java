/*
 * Shared base for the visitor requests. It holds the Gson result type and the callback. Subclasses
 * supply the URL and body, and onRawResultContent turns the JSON status and data fields into a
 * stored result and a code.
 */
package com.cmcm.visitorlist.msg.base;

import android.text.TextUtils;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Parent Msg
 */

public abstract class BaseMessage<T> extends SessionManager.BaseSessionHttpMsg2 {

    Class<T> type;

    public BaseMessage(Class<T> type, AsyncActionCallback callback) {
        super(false);
        this.type = type;
        setCallback(callback);
    }

    @Override
    public int onRawResultContent(String resultStr) {
        // Returns 1 when status is 200 and data is non-empty, and 4 when status is 200 but data is
        // empty. Empty text, bad JSON or any other status gives 2. When getStatueCode is true, the
        // raw status replaces 1 and each non-200 code.
        if (!TextUtils.isEmpty(resultStr)) {
            try {
                JSONObject resultJson = new JSONObject(resultStr);
                int retCode = resultJson.optInt("status");
                if (retCode == 200) {
                    String data = resultJson.optString("data");
                    if (TextUtils.isEmpty(data)) {
                        return 4;
                    }

                    // A null type, as in the delete and report requests, still stores a non-null
                    // placeholder result.
                    if (type != null) {
                        Gson gson = new Gson();
                        setResultObject(gson.fromJson(data, type));
                    } else {
                        setResultObject(new Object());
                    }

                    if (getStatueCode()) {
                        return retCode;
                    } else {
                        return 1;
                    }

                } else if (getStatueCode()) {
                    return retCode;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    protected boolean getStatueCode() {
        return false;
    }
}
