/*
 * Defines three HTTP requests on the session request base class: one sends chosen tag ids for an
 * anchor and a vid, one fetches an anchor's top tags, and one fetches an anchor's tag list. Each
 * constructor stores its arguments and the callback, then calls build(). Each request supplies a
 * base URL, a query map, and a form body holding the current account's uid and an encoded xid.
 * onRawResultContent turns the server reply into 1 when status is 200 and 2 otherwise. The two
 * fetch requests parse the same reply shape into a list of TagModel and set it as the result
 * object.
 */
package com.cmcm.user.hostTag.model;

import com.cmcm.cmim.utils.Base64Utils;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostTagMessage {
    /**
     * Sends tag ids for an anchor and a vid; tagIds is passed on as one string, in whatever joined
     * form the caller built.
     */
    public static class SetTagMessage extends SessionManager.BaseSessionHttpMsg2{
        private String vid,anchorId,tagIds;

        public SetTagMessage(String vid, String anchor_id, String tagIds,AsyncActionCallback callback) {
            super(true);
            this.anchorId = anchor_id;
            this.vid = vid;
            this.tagIds = tagIds;
            this.setCallback(callback);
            // build() comes last, after the fields and the callback are already set.
            this.build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.setHostTagUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            Map<String, String> params = new HashMap<String, String>();
            // The "" + prefix turns a null argument into the text "null" instead of dropping the
            // key, so a null anchor_id leaves "null" in the map.
            params.put("anchor_id", "" + anchorId);
            params.put("tag_ids", "" + tagIds);
            params.put("vid", "" + vid);
            return params;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder postTextParams = new StringBuilder();
            try {
                // The body is tuid=<uid>&xid=<xid>, where xid is the UTF-8 bytes of
                // Commons.getXid() encoded by Base64Utils and then URL-encoded, so any '+', '/' or
                // '=' in it survives form encoding.
                postTextParams.append("tuid=" + URLEncoder.encode("" + AccountManager.getInstance().getUid(), "UTF-8"))
                        .append("&xid=" + URLEncoder.encode("" + Base64Utils.encode(Commons.getXid().getBytes("UTF-8")), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If UTF-8 is refused, the body is empty rather than partly built.
                return "";
            }
            return postTextParams.toString().trim();
        }

        @Override
        public int onRawResultContent(String rawStr) {
            try {
                JSONObject jsonObj = new JSONObject(rawStr);
                int status = jsonObj.optInt("status");
                if (status == 200) {
                    JSONObject jsonData = jsonObj.optJSONObject("data");
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    //获取置顶标签
    public static class GetTopTagMessage extends SessionManager.BaseSessionHttpMsg2{
        private String anchorId;
        public GetTopTagMessage(String anchor_id, AsyncActionCallback callback) {
            super(true);
            this.anchorId = anchor_id;
            this.setCallback(callback);
            this.build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.topHostTagUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("anchor_id", "" + anchorId);
            return params;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder postTextParams = new StringBuilder();
            try {
                postTextParams.append("tuid=" + URLEncoder.encode("" + AccountManager.getInstance().getUid(), "UTF-8"))
                        .append("&xid=" + URLEncoder.encode("" + Base64Utils.encode(Commons.getXid().getBytes("UTF-8")), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return postTextParams.toString().trim();
        }

        @Override
        public int onRawResultContent(String rawStr) {
            // Example:
            // {"status":200,"data":{"list":[{"tag_id":"7","tag_name":"new","tag_color":"ff00ff"}]}}
            // gives a one-item list with tagId "7" and tagColor "ff00ff", sets it as the result
            // object, and returns 1. A status of 200 with no data object returns 1 with no result
            // object set.
            try {
                List<TagModel> tagModelList = new ArrayList<>();
                JSONObject jsonObj = new JSONObject(rawStr);
                int status = jsonObj.optInt("status");
                if (status == 200) {
                    JSONObject jsonData = jsonObj.optJSONObject("data");
                    if (jsonData != null) {
                        // getJSONArray throws when list is missing or is not an array, so that
                        // case ends in the catch and returns 2, not 1.
                        JSONArray jsonArray = jsonData.getJSONArray("list");
                        if (jsonArray != null) {
                            // An element that is not an object also throws, which drops the tags
                            // collected so far and returns 2; missing fields inside an element
                            // become empty strings.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                TagModel tagModel = new TagModel();
                                JSONObject topTagObject = jsonArray.getJSONObject(i);
                                tagModel.tagColor = topTagObject.optString("tag_color");
                                tagModel.tagId = topTagObject.optString("tag_id");
                                tagModel.tagName = topTagObject.optString("tag_name");
                                tagModelList.add(tagModel);
                            }
                            setResultObject(tagModelList);
                            return 1;
                        }
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    //获取标签列表
    public static class GetTagListMessage extends SessionManager.BaseSessionHttpMsg2{
        private String anchorId;
        public GetTagListMessage(String anchor_id, AsyncActionCallback callback) {
            super(true);
            this.anchorId = anchor_id;
            this.setCallback(callback);
            this.build();
        }

        @Override
        public String getBaseUrl() {
            // Differs from GetTopTagMessage only in this URL; the query, body and reply parsing
            // match it line for line.
            return ServerAddressUtils.hostTagListUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("anchor_id", "" + anchorId);
            return params;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder postTextParams = new StringBuilder();
            try {
                postTextParams.append("tuid=" + URLEncoder.encode("" + AccountManager.getInstance().getUid(), "UTF-8"))
                        .append("&xid=" + URLEncoder.encode("" + Base64Utils.encode(Commons.getXid().getBytes("UTF-8")), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return postTextParams.toString().trim();
        }

        @Override
        public int onRawResultContent(String rawStr) {
            try {
                List<TagModel> tagModelList = new ArrayList<>();
                JSONObject jsonObj = new JSONObject(rawStr);
                int status = jsonObj.optInt("status");
                if (status == 200) {
                    JSONObject jsonData = jsonObj.optJSONObject("data");
                    if (jsonData != null) {
                        JSONArray jsonArray = jsonData.getJSONArray("list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                TagModel tagModel = new TagModel();
                                JSONObject topTagObject = jsonArray.getJSONObject(i);
                                tagModel.tagColor = topTagObject.optString("tag_color");
                                tagModel.tagId = topTagObject.optString("tag_id");
                                tagModel.tagName = topTagObject.optString("tag_name");
                                tagModelList.add(tagModel);
                            }
                            setResultObject(tagModelList);
                            return 1;
                        }
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }
}
