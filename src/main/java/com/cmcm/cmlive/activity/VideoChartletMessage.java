/*
 * Fetches one page of chartlet entries, sending page and a fixed pageSize of 50 as GET parameters.
 * onRawResultContent turns a status 200 response into a ChartletListResult with the entries and
 * the hasnext value. It returns 1 for success or 2 for failure through the base class.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoChartletMessage extends SessionManager.BaseSessionHttpMsg2 {
    private int page;
    private int pageSize;

    public VideoChartletMessage(int page, AsyncActionCallback callback) {
        // Passes true to the base session message; pageSize is always 50.
        super(true);
        this.page = page;
        this.pageSize = 50;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.VIDEO_CHARTLET_URL;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("page", Integer.toString(page));
        params.put("pageSize", Integer.toString(pageSize));
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        // Success needs status 200 and a data object; a missing or empty list still counts as
        // success. Malformed JSON, a missing status or a missing data object gives 2 and a null
        // result object.
        int opCode = 2;
        ChartletListResult chartletList = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jResult = new JSONObject(content);
                int status = jResult.getInt("status");
                if (status == 200) {
                    JSONObject jData = jResult.getJSONObject("data");
                    chartletList = parseResult(jData);
                    opCode = 1;
                }
            } catch (JSONException e) {
            }
        }
        setResultObject(chartletList);
        return opCode;
    }

    private ChartletListResult parseResult(JSONObject jData) {
        // Entries that are not JSON objects are skipped. When list is absent, chartlets stays null
        // rather than empty, and index, name and img fall back to 0 and the empty string.
        JSONArray jLiveInfoList = jData.optJSONArray("list");
        ChartletListResult result = new ChartletListResult();
        if (jLiveInfoList != null) {
            result.chartlets = new ArrayList<>();
            for (int i = 0; i < jLiveInfoList.length(); i++) {
                JSONObject jInfo = jLiveInfoList.optJSONObject(i);
                if (jInfo != null) {
                    ChartletInfo info = new ChartletInfo();
                    info.index = jInfo.optInt("index");
                    info.name = jInfo.optString("name");
                    info.imageUrl = jInfo.optString("img");
                    result.chartlets.add(info);
                }
            }
        }
        // hasNext is 0 when hasnext is missing or not a number.
        result.hasNext = jData.optInt("hasnext");
        return result;
    }

    public class ChartletListResult {
        public List<ChartletInfo> chartlets;
        public int hasNext;
    }

    public class ChartletInfo {
        public int index;
        public String name;
        public String imageUrl;
    }
}
