/*
 * Builds a paged poster-list request on the session HTTP base class. The constructor stores type,
 * page and page size, sets the callback and then calls build(). The overrides below supply the
 * target URL, no query map and a URL-encoded form body. The raw response is reduced to result code
 * 1 when its status is 200, and 2 otherwise.
 */
package com.cmcm.cmlive.activity.model;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * poster list
 */
public class PosterMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String type;
    private String page;
    private String pageSize;

    public PosterMsg(String t, String p, String pS, AsyncActionCallback cb) {
        super(false);

        type = t;
        page = p;
        pageSize = pS;
        setCallback(cb);

        // build() comes last, so the three fields and the callback are already set when the
        // request is assembled.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.posterListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query-string map is supplied; the values travel only in the POST body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        StringBuilder postText = new StringBuilder();

        try {
            // Each value is UTF-8 URL-encoded, so all three fields must be non-null. For example,
            // type "a b", page "1" and pageSize "20" give type=a+b&page=1&pagesize=20.
            postText
                    .append("type=" + URLEncoder.encode(type, "UTF-8") + "&")
                    .append("page=" + URLEncoder.encode(page, "UTF-8") + "&")
                    .append("pagesize=" + URLEncoder.encode(pageSize, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Java always supports UTF-8, so this branch is not expected; if it ran, the body
            // would be empty.
            return "";
        }

        String result = postText.toString().trim();

        return result;
    }

    @Override
    public int onRawResultContent(String content) {
        return parseStatus(content);
    }

    // 1 when the server reports status 200, otherwise 2
    private static int parseStatus(String result) {
        try {
            final JSONObject object = new JSONObject(result);
            final String status = object.getString("status");
            // The status text must parse to exactly 200 for success. A missing status key or
            // malformed JSON goes to the catch and also yields 2.
            if (Integer.parseInt(status) == 200) {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }
        return 2;

    }

}
