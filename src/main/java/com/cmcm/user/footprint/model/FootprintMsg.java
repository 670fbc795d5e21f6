/*
 * Defines two paged POST requests for footprint lists: one for the current user and one for a
 * track ID. Each request stores its paging values, set through setters before the body is built,
 * and builds a URL-encoded form body from them. Each parses a status-200 reply whose "data" array
 * becomes a list of business objects passed to setResultObject. Both return 1 on status 200 and 2
 * otherwise. Only 200 replies that contain a "data" array set a result.
 */
package com.cmcm.user.footprint.model;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.footprint.presenter.bo.SelfFootprintBO;
import com.cmcm.user.footprint.presenter.bo.StarFootprintBO;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户访客
 */
public class FootprintMsg {

    /**
     * 查询当前用户足迹列表的msg
     */
    public static class SelfFootprintMsg extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * Stays 0 unless setPageIndex is called before the body is built.
         */
        private int pageIndex;

        private int pageSize;

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.SELF_FOOTPRINT_SERVER_ADDRESS;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            // The uid comes from AccountManager at build time; for example, uid 123, index 2 and
            // size 20 give "uid=123&page_index=2&page_size=20".
            StringBuilder builder = new StringBuilder();
            try {
                builder
                        .append("uid=" + java.net.URLEncoder.encode(AccountManager.getInstance().getUid(), "UTF-8"))
                        .append("&page_index=" + java.net.URLEncoder.encode("" + pageIndex, "UTF-8"))
                        .append("&page_size=" + java.net.URLEncoder.encode("" + pageSize, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // UTF-8 is a charset every Java platform must support, so this branch returns an
                // empty body only if encoding nonetheless fails.
                return "";
            }
            return builder.toString().trim();
        }

        @Override
        public int onRawResultContent(String result) {
            try {
                JSONObject object = new JSONObject(result);
                int nStatus = object.optInt("status");
                // Any status other than 200 falls through and returns 2.
                if (nStatus == 200) {
                    //成功
                    JSONArray jsonArray = object.optJSONArray("data");
                    if (jsonArray != null) {
                        ArrayList<SelfFootprintBO> selfFootprintBOs = new ArrayList<SelfFootprintBO>();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // Each array element is cast to a JSONObject; fields missing from an
                            // entry get optString's empty string or optInt/optLong's 0.
                            JSONObject entry = (JSONObject) jsonArray.get(i);
                            SelfFootprintBO selfFootprintBO = new SelfFootprintBO();
                            selfFootprintBO.uid = entry.optString("uid");
                            selfFootprintBO.name = entry.optString("name");
                            selfFootprintBO.logo = entry.optString("logo");
                            selfFootprintBO.sex = entry.optInt("sex");
                            selfFootprintBO.level = entry.optInt("level");
                            selfFootprintBO.relation = entry.optInt("relation");
                            selfFootprintBO.time = entry.optLong("time");
                            selfFootprintBOs.add(selfFootprintBO);
                        }

                        // The result is the list of entries; an empty array gives an empty list.
                        setResultObject(selfFootprintBOs);
                        return 1;
                    }

                    // A 200 reply with no "data" array still reports success but sets no result.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * 查询「星」足迹的msg
     */
    public static class StarFootprintMsg extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * Must be set before the body is built, because URLEncoder.encode throws a
         * NullPointerException for a null string.
         */
        private String trackId;

        private int pageIndex;

        private int pageSize;

        public void setTrackId(String trackId) {
            this.trackId = trackId;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.STAR_FOOTPRINT_SERVER_ADDRESS;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder builder = new StringBuilder();
            try {
                // The body has the same layout as the self request, with trackId in place of uid:
                // "trackId=...&page_index=...&page_size=...".
                builder
                        .append("trackId=" + java.net.URLEncoder.encode(trackId, "UTF-8"))
                        .append("&page_index=" + java.net.URLEncoder.encode("" + pageIndex, "UTF-8"))
                        .append("&page_size=" + java.net.URLEncoder.encode("" + pageSize, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return builder.toString().trim();
        }

        @Override
        public int onRawResultContent(String result) {
            try {
                JSONObject object = new JSONObject(result);
                int nStatus = object.optInt("status");
                if (nStatus == 200) {
                    //成功
                    JSONArray jsonArray = object.optJSONArray("data");
                    if (jsonArray != null) {
                        ArrayList<StarFootprintBO> starFootprintBOs = new ArrayList<StarFootprintBO>();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject entry = (JSONObject) jsonArray.get(i);
                            StarFootprintBO starFootprintBO = new StarFootprintBO();
                            starFootprintBO.uid = entry.optString("uid");
                            starFootprintBO.name = entry.optString("name");
                            starFootprintBO.logo = entry.optString("logo");
                            // The server keys activeType and isLive are in camelCase, while the
                            // verification flag is read from "is_verified".
                            starFootprintBO.activeType = entry.optInt("activeType");
                            starFootprintBO.level = entry.optInt("level");
                            starFootprintBO.isLive = entry.optInt("isLive");
                            starFootprintBO.isVerified = entry.optInt("is_verified");
                            starFootprintBO.time = entry.optLong("time");
                            starFootprintBOs.add(starFootprintBO);
                        }

                        // Sets the result and reports success once every entry has been converted.
                        setResultObject(starFootprintBOs);
                        return 1;
                    }

                    // A 200 reply with no "data" array reports success without setting a result.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returned for a status other than 200 or when parsing throws a JSONException.
            return 2;
        }
    }
}
