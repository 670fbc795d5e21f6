/*
 * Requests a page of short-video tags from the tag list address, sends page, size, type and title
 * through getPostTextParam, and turns the JSON reply into a TagListResult. The constructor stores
 * the fields, registers the callback and then calls build(). onRawResultContent later parses the
 * response, stores the parsed object with setResultObject, and returns 1 for success or 2
 * otherwise.
 */
package com.cmcm.shortvideo;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortTagListMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int pageNum;
    private int pageSize;
    private String type;
    private String title;
    public ShortTagListMessage(int pageNum,int pageSize,String type,String title,AsyncActionCallback cb) {
        super(true);
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.type = type;
        this.title = title;
        setCallback(cb);
        // Called last, after every field and the callback have been assigned.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.shortTagListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        StringBuilder sb = new StringBuilder();
        try {
            // Each value is URL-encoded; e.g. pageNum 2, pageSize 20, type "hot", title "a b" give
            // "page=2&pageSize=20&type=hot&title=a+b". A null type or title is sent as the text
            // "null".
            sb.append("page=" + URLEncoder.encode(pageNum + "", "UTF-8"))
                    .append("&pageSize=" + URLEncoder.encode(pageSize + "", "UTF-8"))
                    .append("&type=" + URLEncoder.encode(type + "", "UTF-8"))
                    .append("&title=" + URLEncoder.encode(title + "", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString().trim();
    }

    @Override
    public int onRawResultContent(String resultTxt) {
        // 1: 成功, 2: 服务器错误
        int stauts = 2;
        TagListResult result = null;
        if (!TextUtils.isEmpty(resultTxt)) {
            try {
                JSONObject jsonObject = new JSONObject(resultTxt);
                int statusCode = jsonObject.getInt("status");
                // Only a status of 200 counts as success; a missing or malformed status or data
                // field throws JSONException, leaving 2 and a null result.
                if(statusCode == 200){
                    JSONObject data = jsonObject.getJSONObject("data");
                    result = parseResult(data);
                    stauts = 1;
                }else{
                    stauts = 2;
                }
            } catch (JSONException e) {

            }
        }
        // Set even when parsing failed, so callers receive null with status 2.
        setResultObject(result);
        return stauts;

    }

    private TagListResult parseResult(JSONObject data ){
        // Without a "list" array, tags stays null; array entries that are not objects are skipped.
        JSONArray array = data.optJSONArray("list");
        TagListResult result = new TagListResult();
        if(array != null){
            result.tags =  new ArrayList<ShortTagInfo> ();
            for(int i = 0;i < array.length(); i++){
                JSONObject jsonObject = array.optJSONObject(i);
                if(jsonObject != null){
                    ShortTagInfo info = new ShortTagInfo();
                    info.title =  jsonObject.optString("title");
                    info.count =jsonObject.optString("num");
                    result.tags.add(info);
                }
            }
        }
        // A missing "hasnext" field yields 0.
        result.hasNext = data.optInt("hasnext");
        return result;
    }

    /**
     * Holds the parsed tags and the server's hasnext value as an int.
     */
    public class TagListResult{
        public List<ShortTagInfo> tags;
        public int hasNext;
    }

    public class ShortTagInfo{
        public String title;
        /**
         * Holds the server's "num" field as text, or an empty string when it is absent.
         */
        public String count;
    }
}
