/*
 * Feedback bridge for a page. It answers getJSIVersion with version 2 and turns a feedbackByType
 * call into Commons.sendFeedback, using the activity given at construction. All other functions go
 * to the base handler.
 */
package com.cmcm.webview;

import android.text.TextUtils;
import android.webkit.WebView;

import com.cmcm.notification.ActivityActLocal;
import com.cmcm.shorts.utils.Commons;

import org.json.JSONException;
import org.json.JSONObject;

public class LivemeJSInterfaceFeedback extends LivemeJSInterfaceBase {
    /**
     * Passed to sendFeedback on each feedbackByType call.
     */
    private ActivityActLocal activity;

    /**
     * Name used for this bridge in the page.
     */
    public final static String getInterfaceName() { return "jsi_feedback"; };

    public LivemeJSInterfaceFeedback(WebView webView, ActivityActLocal activity) {
        super(webView);

        this.activity = activity;
    }

    @Override
    public final void replyJsiVersion(int cbHandle) {
        callJsCallback(cbHandle, "{\"jsi_version\" : 2}");
    }

    @Override
    public final void handleFunction(String function, JSONObject params) {
        if(TextUtils.isEmpty(function)) {
            return;
        }

        if(function.equals("feedbackByType")) {
            if(params == null) return;

            // A missing or null fbTypeId stays 0, and a missing title stays null. These defaults
            // are still sent, because only null params stops the call.
            int fbTypeId = 0;
            String fbTypeTitle = null;

            try {
                if(!params.isNull("fbTypeId")) {
                    Object fbTypeIdValue = params.get("fbTypeId");
                    fbTypeId = ((Number)fbTypeIdValue).intValue();
                }
                if(!params.isNull("fbTypeTitle")) {
                    Object fbTypeTitleValue = params.get("fbTypeTitle");
                    fbTypeTitle = (String) fbTypeTitleValue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Commons.sendFeedback(activity, fbTypeId, fbTypeTitle);
        } else {
            super.handleFunction(function, params);
        }
    }
}
