/*
 * Builds two session HTTP requests for feed likes, each a subclass of
 * SessionManager.BaseSessionHttpMsg2. One fetches a page of users who liked a feed; the other adds
 * a like. Each constructor stores its arguments, registers the callback and calls build() last.
 * The overrides supply a base URL from ServerAddressUtils, no GET parameters and a form-encoded
 * POST body. The raw JSON reply goes to onRawResultContent, which stores a parsed result with
 * setResultObject and returns 1 on success and 2 on failure. Adding a like also returns 4 when the
 * reply status is 400.
 */
package com.cmcm.dynamic.model;

import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.dynamic.presenter.bo.LikeConfig;
import com.cmcm.pullnew.bean.ReportBean;
import com.cmcm.pullnew.util.TaskReportUtil;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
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

public class LikeMessage {

    /**
     * Requests one page of likers for a feed; on success the result object is a LikeConfig holding
     * the total count and the parsed likers.
     */
    public static class LikeListMsg extends SessionManager.BaseSessionHttpMsg2 {
        private int page;
        private String feedId;
        private String sessionId;
        private long time;
        private FeedBO.FeedType feedType;

        public LikeListMsg(int page, String feedId, String sessionId, long time, FeedBO.FeedType type, AsyncActionCallback callback) {
            super(true);
            this.feedId = feedId;
            this.sessionId = sessionId;
            this.time = time;
            this.feedType = type;
            this.page = page;
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {

            return ServerAddressUtils.likeListUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder builder = new StringBuilder();
            try {
                // Each value is URL-encoded as UTF-8 and each pair starts with '&', so the body
                // begins with one, e.g. "...&time=1500&type=...&page=2" for time 1500 and page 2;
                // sessionId, feedId and feedType must be non-null or this throws.
                builder.append("&sid=" + URLEncoder.encode(sessionId, "UTF-8"))
                        .append("&feed_id=" + URLEncoder.encode(feedId, "UTF-8"))
                        .append("&time=" + URLEncoder.encode("" + time, "UTF-8"))
                        .append("&type=" + URLEncoder.encode("" + feedType.val, "UTF-8"))
                        .append("&page=" + URLEncoder.encode("" + page, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return builder.toString().trim();
        }

        @Override
        public int onRawResultContent(String s) {
            try {
                JSONObject object = new JSONObject(s);
                // Only status 200 counts as success; any other status, or text that is not a JSON
                // object, yields 2.
                int code = object.optInt("status");
                if (code == 200) {
                    JSONObject dataObject = object.optJSONObject("data");
                    if (dataObject != null) {
                        LikeConfig likeConfig = new LikeConfig();
                        likeConfig.count = dataObject.optLong("total");
                        JSONArray likeArray = dataObject.optJSONArray("list");
                        if (likeArray != null) {
                            List<LikeBO> likeBOList = new ArrayList<>();
                            for (int i = 0; i < likeArray.length(); i++) {
                                JSONObject likeObject = likeArray.optJSONObject(i);
                                if (likeObject != null) {
                                    LikeBO likeBO = MessageUtil.parseLike(likeObject);
                                    // Inserting at index 0 reverses the server order, so a list
                                    // [a, b, c] becomes [c, b, a]; elements that are not JSON
                                    // objects are skipped.
                                    likeBOList.add(0, likeBO);
                                }
                            }
                            // Without a "list" array, likeBOs keeps its LikeConfig default while
                            // count is still set from "total", which is 0 when absent.
                            likeConfig.likeBOs = likeBOList;
                        }
                        this.setResultObject(likeConfig);
                        return 1;
                    }
                    // A 200 reply without a "data" object still returns 1 but sets no result
                    // object, so callers must handle a missing result.
                    return 1;
                } else {
                    return 2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }
        }


    }

    public static class AddLikeMessage extends SessionManager.BaseSessionHttpMsg2 {
        private String feedId;
        private String sessionId;
        private FeedBO.FeedType feedType;
        private int objectType;

        public AddLikeMessage(String feedId, String sessionId, FeedBO.FeedType feedType, int objectType, AsyncActionCallback callback) {
            super(true);
            this.sessionId = sessionId;
            this.feedId = feedId;
            this.feedType = feedType;
            this.objectType = objectType;
            this.setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.addLikeUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder builder = new StringBuilder();
            try {
                builder.append("&sid=" + URLEncoder.encode(sessionId, "UTF-8"));
                builder.append("&did=" + URLEncoder.encode(Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()), "UTF-8"));
                builder.append("&feed_id=" + URLEncoder.encode(feedId, "UTF-8"));
                builder.append("&otype=" + URLEncoder.encode("" + objectType, "UTF-8"));
                // A null feedType is sent as an empty type value instead of failing, unlike
                // LikeListMsg.
                String type = feedType == null ? "" : "" + feedType.val;
                builder.append("&type=" + URLEncoder.encode(type, "UTF-8"));

                // buildReportParams takes the session id; element 0 of its result is sent as t and
                // element 1 as sign.
                String[] reportParams = TaskReportUtil.INSTANCE.buildReportParams(sessionId);
                builder.append("&t=" + URLEncoder.encode(reportParams[0], "UTF-8"));
                builder.append("&sign=" + URLEncoder.encode(reportParams[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return builder.toString().trim();
        }

        @Override
        public int onRawResultContent(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.optInt("status");
                if (code == 200) {
                    // The key is first searched for anywhere in the raw text; getInt then needs it
                    // at the top level as a number, otherwise the JSONException ends in code 2.
                    if (s.contains("isrepeat")) {
                        int isrepeat = jsonObject.getInt("isrepeat");
                        if (isrepeat == 1) {
                            // Toast.show needs a Looper thread, so showing the repeat notice is
                            // posted through MainThreadHandler.
                            MainThreadHandler.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BloodEyeApplication.getInstance(), BloodEyeApplication.getInstance().getString(R.string.repeat_like), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    // getJSONObject throws when "data" is missing or not an object, which leads to
                    // code 2.
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data != null) {
                        int task_status = data.optInt("task_status");
                        String task_type_id = data.optString("task_type_id");
                        String task_toast = data.optString("task_toast");
                        // task_status defaults to 0 and the two task strings to "" when absent;
                        // the last two ReportBean arguments are always empty here.
                        setResultObject(new ReportBean(task_status, task_type_id, task_toast, "", ""));
                        return 1;
                    }
                } else if (code == 400) {
                    // Status 400 is the only non-200 status with its own code.
                    return 4;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }
}
