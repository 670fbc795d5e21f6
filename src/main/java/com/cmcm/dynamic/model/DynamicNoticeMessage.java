/*
 * Builds GET requests for the feed notice lists and the notice counters. Each JSON reply is parsed
 * into NoticePresenter.NoticeResult for the lists or MomentEntryMsgBO for the entry summary and
 * counts. Every class passes false to the base constructor, sets the callback, calls build() and
 * returns null from getPostTextParam, so any parameters travel in the query map from
 * getGetTextParam. The handlers return 1 only after setting a result object, and 2 otherwise,
 * including on a JSONException.
 */
package com.cmcm.dynamic.model;

import com.cmcm.dynamic.presenter.NoticePresenter;
import com.cmcm.dynamic.presenter.bo.FeedNoticeBo;
import com.cmcm.dynamic.presenter.bo.NoticeGiftBo;
import com.cmcm.letter.view.BO.MomentEntryMsgBO;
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

/**
 * 评论，消息列表
 */

public class DynamicNoticeMessage {
    /**
     * Lists the notices for a target user, 20 per page.
     */
    public static class FeedNoticeListMessage extends SessionManager.BaseSessionHttpMsg2 {
        private int page;
        private String targetUserId;

        public FeedNoticeListMessage(String targetUserId, int page, AsyncActionCallback callback) {
            super(false);
            this.targetUserId = targetUserId;
            this.page = page;
            setCallback(callback);
            build();
        }

        @Override
        public String getPostTextParam() {
            return null;
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.feedNoticeListUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            // The query is tuid, page and limit, with the limit of 20 hard-coded.
            Map<String, String> args = new HashMap<>();
            args.put("tuid", targetUserId);
            args.put("page", "" + page);
            args.put("limit", 20 + "");
            return args;
        }

        @Override
        public int onRawResultContent(String jsonResult) {
            try {
                JSONObject result = new JSONObject(jsonResult);
                int status = result.optInt("status");
                NoticePresenter.NoticeResult noticeResult = new NoticePresenter.NoticeResult();
                List<FeedNoticeBo> noticeList = new ArrayList<>();
                if (status == 200) {
                    JSONArray listArray = result.optJSONObject("data").optJSONArray("list");
                    // The data field named next is what gets stored as the unread count.
                    int unreadCount = result.optJSONObject("data").optInt("next");
                    // A 200 reply without a list array returns 2 and sets nothing. An empty array
                    // still returns 1 with an empty feedNotices list.
                    if (listArray != null) {
                        for (int i = 0; i < listArray.length(); i++) {
                            FeedNoticeBo feedNoticeBo = FeedNoticeBo.fromJson(listArray.optJSONObject(i));
                            noticeList.add(feedNoticeBo);
                        }
                        noticeResult.feedNotices = noticeList;
                        noticeResult.unreadCount = unreadCount;
                        setResultObject(noticeResult);
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * Lists notices filtered by a type string, 10 per page. The type also decides how each list
     * entry is parsed.
     */
    public static class FeedNoticeListMessage2 extends SessionManager.BaseSessionHttpMsg2 {
        private String type;
        private int page;
        private int limit;


        public FeedNoticeListMessage2(String type, int page, AsyncActionCallback callback) {
            super(false);
            this.type = type;
            this.page = page;
            this.limit = 10;
            setCallback(callback);
            build();
        }


        @Override
        public String getPostTextParam() {
            return null;
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.noticeListByTypeUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            Map<String, String> args = new HashMap<>();
            // type is passed through unchanged as the query value.
            args.put("type", type);
            args.put("page", "" + page);
            args.put("limit", "" + limit);
            return args;
        }

        @Override
        public int onRawResultContent(String jsonResult) {
            try {
                JSONObject result = new JSONObject(jsonResult);
                int status = result.optInt("status");
                NoticePresenter.NoticeResult noticeResult = new NoticePresenter.NoticeResult();
                List<FeedNoticeBo> noticeList = new ArrayList<>();
                // A type other than comment, like, short_video_gift or atuser, or a missing list,
                // falls through to 2 even with status 200.
                if (status == 200) {
                    JSONArray listArray = result.optJSONObject("data").optJSONArray("list");
                    int unreadCount = result.optJSONObject("data").optInt("next");
                    // Type matching ignores case, so "Like" takes this branch. Comment and like
                    // entries become FeedNoticeBo items in feedNotices.
                    if (listArray != null && ("comment".equalsIgnoreCase(type) || "like".equalsIgnoreCase(type))) {
                        for (int i = 0; i < listArray.length(); i++) {
                            FeedNoticeBo feedNoticeBo = FeedNoticeBo.fromJson(listArray.optJSONObject(i));
                            noticeList.add(feedNoticeBo);
                        }
                        noticeResult.feedNotices = noticeList;
                        noticeResult.unreadCount = unreadCount;
                        setResultObject(noticeResult);
                        return 1;
                    } else if (listArray != null && "short_video_gift".equalsIgnoreCase(type)) {
                        // short_video_gift entries are parsed with NoticeGiftBo into giftNotices,
                        // and feedNotices is left unset.
                        List<NoticeGiftBo> gifts = new ArrayList<>();
                        for (int i = 0; i < listArray.length(); i++) {
                            NoticeGiftBo noticeGiftBo = NoticeGiftBo.fromJson(listArray.optJSONObject(i));
                            gifts.add(noticeGiftBo);
                        }
                        noticeResult.giftNotices = gifts;
                        noticeResult.unreadCount = unreadCount;
                        setResultObject(noticeResult);
                        return 1;
                    } else if (listArray != null && "atuser".equalsIgnoreCase(type)) {
                        // atuser entries are parsed the same way as comment and like entries.
                        for (int i = 0; i < listArray.length(); i++) {
                            FeedNoticeBo feedNoticeBo = FeedNoticeBo.fromJson(listArray.optJSONObject(i));
                            noticeList.add(feedNoticeBo);
                        }
                        noticeResult.feedNotices = noticeList;
                        noticeResult.unreadCount = unreadCount;
                        setResultObject(noticeResult);
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * Fetches the moment entry summary, collecting the names listed under data.user.
     */
    public static class DynamicNoticeMsg extends SessionManager.BaseSessionHttpMsg2 {

        public DynamicNoticeMsg(AsyncActionCallback callback) {
            super(false);
            setCallback(callback);
            build();
        }

        @Override
        public String getPostTextParam() {
            return null;
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.dynamicNoticeUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String jsonResult) {
            try {
                JSONObject result = new JSONObject(jsonResult);
                int status = result.optInt("status");
                if (status == 200) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        MomentEntryMsgBO momentEntryMsgBO = new MomentEntryMsgBO();
                        JSONArray listArray = data.optJSONArray("user");
                        // When the user array is missing or empty, userNames is not assigned, yet
                        // the result object is still set and 1 is returned.
                        if (listArray  != null && listArray.length() != 0) {
                            ArrayList<String> userNames = new ArrayList<>();
                            for (int i = 0; i < listArray.length(); i++) {
                                // Each array element must be a JSON object; a missing name gives
                                // an empty string from optString. Names keep server order.
                                String name = listArray.optJSONObject(i).optString("name");
                                userNames.add(name);
                            }
                            momentEntryMsgBO.userNames = userNames;
                        }
                        setResultObject(momentEntryMsgBO);
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * Fetches the total and unread notice counters.
     */
    public static class DynamicNoticeMsg2 extends SessionManager.BaseSessionHttpMsg2 {

        public DynamicNoticeMsg2(AsyncActionCallback callback) {
            super(false);
            setCallback(callback);
            build();
        }

        @Override
        public String getPostTextParam() {
            return null;
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.noticeCountUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String jsonResult) {
            try {
                JSONObject result = new JSONObject(jsonResult);
                int status = result.optInt("status");
                if (status == 200) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        JSONObject total = data.optJSONObject("total");
                        JSONObject unRead = data.optJSONObject("unread");
                        // Both the total and the unread objects are required; if either is
                        // missing, the handler returns 2.
                        if (total != null && unRead != null) {
                            MomentEntryMsgBO momentEntryMsgBO = new MomentEntryMsgBO();
                            // optLong yields 0 for a missing key, so absent counters read as zero.
                            momentEntryMsgBO.totalComment = total.optLong("comment");
                            momentEntryMsgBO.totalLike = total.optLong("like");
                            momentEntryMsgBO.totalGift = total.optLong("gift");

                            momentEntryMsgBO.unreadComment = unRead.optLong("comment");
                            momentEntryMsgBO.unreadLike = unRead.optLong("like");
                            momentEntryMsgBO.unreadGift = unRead.optLong("gift");
                            // The unread object also carries majority and atuser counters, which
                            // have no total counterpart here.
                            momentEntryMsgBO.unreadMajority = unRead.optLong("majority");
                            momentEntryMsgBO.unreadAtUser = unRead.optLong("atuser");
                            setResultObject(momentEntryMsgBO);
                            return 1;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }
}
