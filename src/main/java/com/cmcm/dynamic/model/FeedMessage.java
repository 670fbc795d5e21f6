/*
 * Builds the HTTP request messages for the feed endpoints and turns their JSON replies into FeedBO
 * objects or a shared Result holder. Each nested message class extends
 * SessionManager.BaseSessionHttpMsg2. Its constructor stores its arguments, calls setCallback and
 * then build(). It supplies the endpoint through getBaseUrl and the POST body through
 * getPostTextParam, and parses the reply in onRawResultContent. Some bodies are hand-built
 * URL-encoded strings; the list requests instead put their fields in a HashMap and return whatever
 * SignatureGen.sign makes of it. onRawResultContent hands any parsed object to setResultObject and
 * returns 1 when the reply is accepted, 2 otherwise, and 4 in FeedInfoMsg for status 400.
 */
package com.cmcm.dynamic.model;

import android.location.Location;
import android.text.TextUtils;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.LocationUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; it only groups the static nested message classes and Result, so each
 * message is created directly, for example new FeedMessage.ProfileFeedMsg(uid, 0, callback).
 */
public class FeedMessage {

    /**
     * feed directly with video.
     */
    public final static class FeedByVidMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Video id sent as the only body field; it must be non-null, because URLEncoder.encode
         * throws NullPointerException on null and only UnsupportedEncodingException is caught
         * below.
         */
        private String vid;

        /**
         * Fields are assigned first, then the callback, then the inherited build(); every message
         * class here keeps this order in its constructor.
         */
        public FeedByVidMsg(String vid, AsyncActionCallback callback) {
            super(true);
            this.vid = vid;

            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.URL_FEED_BY_VID;
        }

        @Override
        public String getPostTextParam() {
            //vid
            StringBuilder sParams = new StringBuilder();
            try {
                // The body is that one pair with a leading ampersand, for example vid "a b"
                // encodes to "&vid=a+b".
                sParams.append("&vid" + "=").append(URLEncoder.encode(vid, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure yields an empty body rather than a partly built one.
                return "";
            }
            return sParams.toString().trim();
        }

        @Override
        public Map<String, String> getGetTextParam() {
            // Returns null instead of a map; every input of this request travels in the POST body.
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult) {
            try {
                // Malformed JSON throws JSONException here, which falls through to the catch and
                // the return of 2.
                JSONObject root = new JSONObject(rawResult);
                int status = root.optInt("status");
                // optInt coerces numeric strings, so a reply with "status":"200" also passes; a
                // missing status becomes 0 and is rejected.
                if (status == 200) {
                    FeedBO feedBO = new FeedBO();
                    feedBO.feedId = root.optString("feed_id");
                    // optString gives "" for absent keys, so a 200 reply without url or
                    // video_source still yields a FeedBO with empty cover and playback fields.
                    feedBO.feedCoverUrl = root.optString("url");
                    feedBO.feedPlaybackUrl = root.optString("video_source");
                    // The type is set to SHORT_VIDEO regardless of the reply, since the reply
                    // carries no type field that is read here.
                    feedBO.type = FeedBO.FeedType.SHORT_VIDEO;
                    setResultObject(feedBO);
                    // Success only after the FeedBO is stored with setResultObject, so a caller
                    // that sees 1 also has the object.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached for any non-200 status and for unparsable text.
            return 2;
        }
    }

    /**
     * Shared holder for the paged list replies. FollowFeedMsg fills only feeds, ActivityFeedMsg
     * fills feeds, hasNext and coverUrl, and ProfileFeedMsg fills feeds, insExpire, count and
     * hasNext. No message here writes extra, extraMessage or label.
     */
    public static class Result {

        /**
         * Copied from data.insExpire by ProfileFeedMsg; 0 when the key is absent.
         */
        public int insExpire;
        /**
         * Starts as an empty list, never null, so callers can iterate even when a 200 reply had no
         * list.
         */
        public List<FeedBO> feeds = new ArrayList<>();
        /**
         * True only when data.hasnext parses to a number above 0.
         */
        public boolean hasNext;
        /**
         * Total taken from data.count in ProfileFeedMsg; the same value is also copied onto each
         * feed.
         */
        public int count;
        public Object extra;
        public String extraMessage;
        /**
         * Defaults to "" rather than null, like coverUrl.
         */
        public String label = "";
        /**
         * Set by ActivityFeedMsg to the first parsed feed's cover URL and left "" when that list
         * is empty.
         */
        public String coverUrl = "";
    }

    /**
     * Sends a video id with privacy fixed at 0 to URL_OPEN_FEED and accepts the reply only when
     * the server reports a ret of 1.
     */
    public final static class openFeedMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * May be null or empty; in that case the vid pair is left out of the body.
         */
        private String vid;

        public openFeedMsg(String vid, AsyncActionCallback callback) {
            super(true);
            this.vid = vid;

            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.URL_OPEN_FEED;
        }

        @Override
        public String getPostTextParam() {
            // 200 再判断
            //"privacy": "0",
            //"vid": "14891257866889861047",
            StringBuilder sParams = new StringBuilder();
            try {
                // Privacy is always the literal 0; no constructor argument changes it.
                sParams.append("privacy" + "=").append(URLEncoder.encode("0", "UTF-8"));
                // With vid "123" the body is "privacy=0&vid=123"; with an empty vid it is just
                // "privacy=0".
                if (!TextUtils.isEmpty(vid)) {
                    sParams.append("&vid" + "=").append(URLEncoder.encode(vid, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sParams.toString().trim();
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult) {
            try {
                JSONObject root = new JSONObject(rawResult);
                int status = root.optInt("status");
                JSONObject data = root.optJSONObject("data");
                // Both the 200 status and a data object are required; a 200 reply without data
                // returns 2.
                if (status == 200 && data != null) {
                    //"status":200,"data":{"ret":1,"msg":"ok"}}

                    int ret = data.optInt("ret");
                    // A missing ret reads as 0 and so fails, as does any value other than 1.
                    if (ret == 1) {
                        // 成功
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when status, data or ret do not match, and on JSON errors.
            return 2;
        }

    }

    /**
     * Sends uid, feed id and optional vid to URL_DELETE_FEED and treats any 200 status as success
     * without reading data.
     */
    public final static class DeleteFeedMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Must be non-null; it is encoded directly, so null makes URLEncoder.encode throw
         * NullPointerException.
         */
        private String uid;
        /**
         * Passed through string concatenation before encoding, so null is sent as the text "null"
         * rather than throwing.
         */
        private String feedId;
        private String vid;

        public DeleteFeedMsg(String uid, String feedId, String vid, AsyncActionCallback callback) {
            super(true);
            this.uid = uid;
            this.feedId = feedId;
            this.vid = vid;

            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.URL_DELETE_FEED;
        }

        @Override
        public String getPostTextParam() {
            // 200
            //"uid": "",
            //"feed_id": ""
            //"vid"
            StringBuilder sParams = new StringBuilder();
            try {
                // With uid "5", feedId "9" and vid "7" the body is "uid=5&feed_id=9&vid=7".
                sParams.append("uid" + "=").append(URLEncoder.encode(uid, "UTF-8"));
                sParams.append("&feed_id" + "=").append(URLEncoder.encode("" + feedId, "UTF-8"));
                // Empty or null vid drops the pair, leaving "uid=5&feed_id=9".
                if (!TextUtils.isEmpty(vid)) {
                    sParams.append("&vid" + "=").append(URLEncoder.encode(vid, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sParams.toString().trim();
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult) {
            try {
                JSONObject root = new JSONObject(rawResult);
                int status = root.optInt("status");
                // Only the status is checked; the reply body beyond it is ignored and no result
                // object is set.
                if (status == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }


    /**
     * Requests a page of the follow feed by start offset and collects the parsed items into a
     * Result.
     */
    public final static class FollowFeedMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * JSON text in the shape onRawResultContent reads: data.list holds items, each with feed,
         * like and comment objects, which are what MessageUtil.parseFeedSimple receives.
         */
        String sampleResponse = "{\n" +
                "    \"status\": \"200\",\n" +
                "    \"msg\": \"\",\n" +
                "    \"data\": {\n" +
                "        \"list\": [\n" +
                "            {\n" +
                "                \"feed\": {\n" +
                "                    \"feed_id\": \"148913248846514209923703698560\",\n" +
                "                    \"uid\": \"738131192624578560\",\n" +
                "                    \"text\": \"\",\n" +
                "                    \"type\": \"SHORT_VIDEO\",\n" +
                "                    \"add_time\": \"3449\",\n" +
                "                    \"is_del\": \"FALSE\",\n" +
                "                    \"vid\": \"14891312044018878604\",\n" +
                "                    \"path\": \"http://files.example/yolo-14891312044018878604--20170310153330.m3u8\",\n" +
                "                    \"sid\": \"14891312044018878604\",\n" +
                "                    \"videolength\": \"1238\",\n" +
                "                    \"videocapture\": \"http://images.example/big/app/0f0f70c7160cce7337c27942e4e06a9c_icon.jpeg\",\n" +
                "                    \"shareurl\": \"http://share.example/media/play/?videoid=14891312044018878604&area=A_US&countryCode=CN\",\n" +
                "                    \"watchnumber\": \"57\",\n" +
                "                    \"level\": \"11\",\n" +
                "                    \"nickname\": \"sample_user_1\",\n" +
                "                    \"face\": \"http://images.example/small/app/0f0f70c7160cce7337c27942e4e06a9c_icon.jpeg\",\n" +
                "                    \"sex\": \"1\",\n" +
                "                    \"is_verified\": \"3\"\n" +
                "                },\n" +
                "                \"like\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"is_like\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                },\n" +
                "                \"comment\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                }\n" +
                "            },\n" +
                "            {\n" +
                "                \"feed\": {\n" +
                "                    \"feed_id\": \"148905692311401309929175122480\",\n" +
                "                    \"uid\": \"733501884165652480\",\n" +
                "                    \"text\": \"ddhshzvbx休闲鞋韩版潮男装韩版修身休闲潮男装韩版修身休闲潮\",\n" +
                "                    \"type\": \"SHORT_VIDEO\",\n" +
                "                    \"add_time\": \"79014\",\n" +
                "                    \"is_del\": \"FALSE\",\n" +
                "                    \"vid\": \"14890446635682805556\",\n" +
                "                    \"path\": \"http://files.example/yolo-14890446635682805556--20170309172000.m3u8\",\n" +
                "                    \"sid\": \"14890446635682805556\",\n" +
                "                    \"videolength\": \"5718\",\n" +
                "                    \"videocapture\": \"http://images.example/big/app/cover-f7ae67514e84970eba03387a1e5fdedb_icon.jpeg\",\n" +
                "                    \"shareurl\": \"http://share.example/media/play/?videoid=14890446635682805556&area=A_US&countryCode=CN\",\n" +
                "                    \"watchnumber\": \"325\",\n" +
                "                    \"level\": \"97\",\n" +
                "                    \"nickname\": \"sample_user_2\",\n" +
                "                    \"face\": \"http://images.example/small/app/7ae23c6e38200150594d42e9fe3449fc_icon.jpeg\",\n" +
                "                    \"sex\": \"0\",\n" +
                "                    \"is_verified\": \"3\"\n" +
                "                },\n" +
                "                \"like\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"is_like\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                },\n" +
                "                \"comment\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                }\n" +
                "            },\n" +
                "            {\n" +
                "                \"feed\": {\n" +
                "                    \"feed_id\": \"148904709531605609921186700592\",\n" +
                "                    \"uid\": \"810614269678190592\",\n" +
                "                    \"text\": \"\",\n" +
                "                    \"type\": \"SHORT_VIDEO\",\n" +
                "                    \"add_time\": \"88842\",\n" +
                "                    \"is_del\": \"FALSE\",\n" +
                "                    \"vid\": \"14890451712089527085\",\n" +
                "                    \"path\": \"http://files.example/yolo-14890451712089527085--20170309153938.m3u8\",\n" +
                "                    \"sid\": \"14890451712089527085\",\n" +
                "                    \"videolength\": \"1917\",\n" +
                "                    \"videocapture\": \"http://images.example/big/app/cover-6d7a089568fef6281f6b9112a7aa5b54_icon.jpeg\",\n" +
                "                    \"shareurl\": \"http://share.example/media/play/?videoid=14890451712089527085&area=A_US&countryCode=US\",\n" +
                "                    \"watchnumber\": \"67\",\n" +
                "                    \"level\": \"50\",\n" +
                "                    \"nickname\": \"sample_user_3\",\n" +
                "                    \"face\": \"http://images.example/small/app/2b635acfadee39c8aa4e8be76f0a10ca_icon.jpeg\",\n" +
                "                    \"sex\": \"1\",\n" +
                "                    \"is_verified\": \"8\"\n" +
                "                },\n" +
                "                \"like\": {\n" +
                "                    \"count\": \"1\",\n" +
                "                    \"is_like\": \"0\",\n" +
                "                    \"list\": [\n" +
                "                        {\n" +
                "                            \"pubtime\": \"1489125021\",\n" +
                "                            \"nickname\": \"sample_user_4\",\n" +
                "                            \"face\": \"http://images.example/small/app/054d9a21dc2586ed1ad38f271e723719_icon.jpeg\",\n" +
                "                            \"is_verified\": \"0\",\n" +
                "                            \"uid\": \"808048898488008704\"\n" +
                "                        }\n" +
                "                    ]\n" +
                "                },\n" +
                "                \"comment\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                }\n" +
                "            }\n" +
                "        ]\n" +
                "    }\n" +
                "}";

        /**
         * Target user id; put into the map as is, so null stays a null map value.
         */
        private String uid;
        /**
         * Fixed at 20 in the constructor, one less than the 21 used by the activity and profile
         * messages.
         */
        private int limit;
        /**
         * Offset passed by the caller, sent as its decimal text, for example 40 becomes "40".
         */
        private int start;
        /**
         * Fixed at 10 and sent under the key commentNum.
         */
        private int commentNum;

        public FollowFeedMsg(String uid, int start, AsyncActionCallback callback) {
            super(true);
            this.uid = uid;
            this.start = start;
            this.limit = 20;
            this.commentNum = 10;

            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.URL_FOLLOW_FEED;
        }

        @Override
        public String getPostTextParam() {
            // 摘取所需要内容：
            HashMap<String, String> params = new HashMap<>();
            // Numbers become strings through concatenation with "", for example start 0 gives "0".
            params.put("uid", uid);
            params.put("start", start + "");
            params.put("limit", limit + "");
            params.put("commentNum", commentNum + "");

            // lat and lon are added only when a last known location exists; otherwise the keys are
            // absent rather than empty.
            Location location = LocationUtil.getInstance().getLastLocation();
            if (location != null) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                params.put("lat", String.valueOf(lat));
                params.put("lon", String.valueOf(lon));
            }

            // "pid": "7",
            // "posid":"7004"

            params.put("pid", "7");
            // Fixed values; pid is the same for all three list requests while posid differs (7004
            // here, 7003 for the activity feed, 7005 for the profile feed).
            params.put("posid", "7004");
            // The body is whatever SignatureGen.sign returns for the whole map, so every key must
            // be in the map before this call.
            String s = SignatureGen.sign(params);
            return s;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult) {
            try {
                JSONObject root = new JSONObject(rawResult);
                int status = root.optInt("status");
                // On 200 the reply counts as success even if data is missing or the list is empty.
                if (status == 200) {
                    Result result = new Result();
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        // A missing or non-array list leaves feeds empty instead of failing.
                        JSONArray rawFeedArr = data.optJSONArray("list");
                        List<FeedBO> feeds = new ArrayList<>();
                        if (rawFeedArr != null) {

                            for (int i = 0; i < rawFeedArr.length(); i++) {
                                JSONObject rawItem = rawFeedArr.optJSONObject(i);
                                if (rawItem != null) {
                                    // Non-object entries and items the parser returns as null are
                                    // skipped, so feeds can be shorter than the list; three items
                                    // with one unparsable give two feeds.
                                    FeedBO feed = MessageUtil.parseFeedSimple(rawItem);
                                    if (feed != null) {
                                        feeds.add(feed);
                                    }
                                }
                            }
                        }
                        // The parsed items are copied into the Result's own list, which keeps its
                        // original instance.
                        result.feeds.addAll(feeds);
                        setResultObject(result);
                        return 1;
                    }
                    // A 200 reply without data returns 1 but never calls setResultObject, so no
                    // Result is stored.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached for non-200 status and JSON errors.
            return 2;
        }
    }

    /**
     * Requests one page of an activity's feed by id and page number and fills a Result with feeds,
     * a next-page flag and a cover URL.
     */
    public final static class ActivityFeedMsg extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * Identifier sent under the key id; it is not URL-encoded here, since the map goes to
         * SignatureGen.sign.
         */
        private String id;
        private int limit;
        private int page;
        private int commentNum;

        public ActivityFeedMsg(String id, int page, AsyncActionCallback callback) {
            super(true);
            this.id = id;
            this.page = page;
            // Set to 21 with commentNum 10, like the profile message.
            this.limit = 21;
            this.commentNum = 10;

            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.URL_ACTIVITY_FEED;
        }

        @Override
        public String getPostTextParam() {

            // 摘取所需要内容：
            HashMap<String, String> params = new HashMap<>();
            // Pages by page number, not by a start offset as the follow and profile requests do.
            params.put("id", id);
            params.put("page", page + "");
            // "posid":"7003"
            Location location = LocationUtil.getInstance().getLastLocation();
            if (location != null) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                params.put("lat", String.valueOf(lat));
                params.put("lon", String.valueOf(lon));
            }

            params.put("pid", "7");
            params.put("posid", "7003");
            String s = SignatureGen.sign(params);
            return s;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult) {
            try {
                JSONObject root = new JSONObject(rawResult);
                // The explicit default of 0 behaves like plain optInt: a missing status fails the
                // 200 check.
                int status = root.optInt("status", 0);
                if (status == 200) {

                    Result result = new Result();
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        // hasnext is read as a number, so "1" or 1 gives true and a missing key or
                        // 0 gives false.
                        int hasNext = data.optInt("hasnext");
                        boolean bIsHasNext = hasNext > 0;
                        JSONArray rawFeedArr = data.optJSONArray("list");
                        List<FeedBO> feeds = new ArrayList<>();
                        if (rawFeedArr != null) {

                            for (int i = 0; i < rawFeedArr.length(); i++) {
                                JSONObject rawItem = rawFeedArr.optJSONObject(i);
                                if (rawItem != null) {
                                    // Same filtering as the follow feed: non-object entries and
                                    // unparsable items are dropped.
                                    FeedBO feed = MessageUtil.parseFeedSimple(rawItem);
                                    if (feed != null) {
                                        feeds.add(feed);
                                    }
                                }
                            }
                        }
                        result.hasNext = bIsHasNext;
                        // The cover is the first surviving feed's feedCoverUrl; with no feeds
                        // coverUrl stays "".
                        if (feeds.size() > 0) {
                            result.coverUrl = feeds.get(0).feedCoverUrl;
                        }
                        result.feeds.addAll(feeds);
                        setResultObject(result);
                        return 1;
                    }
                    // A 200 reply without data still returns 1 with no Result stored.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached on non-200 status or malformed JSON.
            return 2;
        }
    }

    /**
     * Requests a user's profile feed by start offset; the body gets location and posid only for
     * users other than the signed-in one, and the reply also yields insExpire and count.
     */
    public final static class ProfileFeedMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * JSON text in the reply shape parsed below, with insExpire beside the list inside data.
         */
        String sampleResponse = "{\n" +
                "  \"status\": \"200\",\n" +
                "  \"msg\": \"\",\n" +
                "  \"data\": {\n" +
                "    \"insExpire\": \"0\",\n" +
                "    \"list\": [\n" +
                "    {\n" +
                "                \"feed\": {\n" +
                "                    \"feed_id\": \"148913248846514209923703698560\",\n" +
                "                    \"uid\": \"738131192624578560\",\n" +
                "                    \"text\": \"\",\n" +
                "                    \"type\": \"SHORT_VIDEO\",\n" +
                "                    \"add_time\": \"3449\",\n" +
                "                    \"is_del\": \"FALSE\",\n" +
                "                    \"vid\": \"14891312044018878604\",\n" +
                "                    \"path\": \"http://files.example/yolo-14891312044018878604--20170310153330.m3u8\",\n" +
                "                    \"sid\": \"14891312044018878604\",\n" +
                "                    \"videolength\": \"1238\",\n" +
                "                    \"videocapture\": \"http://images.example/big/app/0f0f70c7160cce7337c27942e4e06a9c_icon.jpeg\",\n" +
                "                    \"shareurl\": \"http://share.example/media/play/?videoid=14891312044018878604&area=A_US&countryCode=CN\",\n" +
                "                    \"watchnumber\": \"57\",\n" +
                "                    \"level\": \"11\",\n" +
                "                    \"nickname\": \"sample_user_1\",\n" +
                "                    \"face\": \"http://images.example/small/app/0f0f70c7160cce7337c27942e4e06a9c_icon.jpeg\",\n" +
                "                    \"sex\": \"1\",\n" +
                "                    \"is_verified\": \"3\"\n" +
                "                },\n" +
                "                \"like\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"is_like\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                },\n" +
                "                \"comment\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                }\n" +
                "            },\n" +
                "            {\n" +
                "                \"feed\": {\n" +
                "                    \"feed_id\": \"148905692311401309929175122480\",\n" +
                "                    \"uid\": \"733501884165652480\",\n" +
                "                    \"text\": \"ddhshzvbx休闲鞋韩版潮男装韩版修身休闲潮男装韩版修身休闲潮\",\n" +
                "                    \"type\": \"SHORT_VIDEO\",\n" +
                "                    \"add_time\": \"79014\",\n" +
                "                    \"is_del\": \"FALSE\",\n" +
                "                    \"vid\": \"14890446635682805556\",\n" +
                "                    \"path\": \"http://files.example/yolo-14890446635682805556--20170309172000.m3u8\",\n" +
                "                    \"sid\": \"14890446635682805556\",\n" +
                "                    \"videolength\": \"5718\",\n" +
                "                    \"videocapture\": \"http://images.example/big/app/cover-f7ae67514e84970eba03387a1e5fdedb_icon.jpeg\",\n" +
                "                    \"shareurl\": \"http://share.example/media/play/?videoid=14890446635682805556&area=A_US&countryCode=CN\",\n" +
                "                    \"watchnumber\": \"325\",\n" +
                "                    \"level\": \"97\",\n" +
                "                    \"nickname\": \"sample_user_2\",\n" +
                "                    \"face\": \"http://images.example/small/app/7ae23c6e38200150594d42e9fe3449fc_icon.jpeg\",\n" +
                "                    \"sex\": \"0\",\n" +
                "                    \"is_verified\": \"3\"\n" +
                "                },\n" +
                "                \"like\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"is_like\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                },\n" +
                "                \"comment\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                }\n" +
                "            },\n" +
                "            {\n" +
                "                \"feed\": {\n" +
                "                    \"feed_id\": \"148904709531605609921186700592\",\n" +
                "                    \"uid\": \"810614269678190592\",\n" +
                "                    \"text\": \"\",\n" +
                "                    \"type\": \"SHORT_VIDEO\",\n" +
                "                    \"add_time\": \"88842\",\n" +
                "                    \"is_del\": \"FALSE\",\n" +
                "                    \"vid\": \"14890451712089527085\",\n" +
                "                    \"path\": \"http://files.example/yolo-14890451712089527085--20170309153938.m3u8\",\n" +
                "                    \"sid\": \"14890451712089527085\",\n" +
                "                    \"videolength\": \"1917\",\n" +
                "                    \"videocapture\": \"http://images.example/big/app/cover-6d7a089568fef6281f6b9112a7aa5b54_icon.jpeg\",\n" +
                "                    \"shareurl\": \"http://share.example/media/play/?videoid=14890451712089527085&area=A_US&countryCode=US\",\n" +
                "                    \"watchnumber\": \"67\",\n" +
                "                    \"level\": \"50\",\n" +
                "                    \"nickname\": \"sample_user_3\",\n" +
                "                    \"face\": \"http://images.example/small/app/2b635acfadee39c8aa4e8be76f0a10ca_icon.jpeg\",\n" +
                "                    \"sex\": \"1\",\n" +
                "                    \"is_verified\": \"8\"\n" +
                "                },\n" +
                "                \"like\": {\n" +
                "                    \"count\": \"1\",\n" +
                "                    \"is_like\": \"0\",\n" +
                "                    \"list\": [\n" +
                "                        {\n" +
                "                            \"pubtime\": \"1489125021\",\n" +
                "                            \"nickname\": \"sample_user_4\",\n" +
                "                            \"face\": \"http://images.example/small/app/054d9a21dc2586ed1ad38f271e723719_icon.jpeg\",\n" +
                "                            \"is_verified\": \"0\",\n" +
                "                            \"uid\": \"808048898488008704\"\n" +
                "                        }\n" +
                "                    ]\n" +
                "                },\n" +
                "                \"comment\": {\n" +
                "                    \"count\": \"0\",\n" +
                "                    \"list\": []\n" +
                "                }\n" +
                "            }\n" +
                "    ]\n" +
                "  }\n" +
                "}";

        private String uid;
        private int limit;
        private int start;
        private int commentNum;

        /**
         * The limit is fixed at 21 and commentNum at 10, whatever start is.
         */
        public ProfileFeedMsg(String uid, int start, AsyncActionCallback callback) {
            super(true);
            this.uid = uid;
            this.start = start;
            this.limit = 21;
            this.commentNum = 10;

            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.URL_PROFILE_FEED;
        }

        @Override
        public String getPostTextParam() {
            // 摘取所需要内容：
            HashMap<String, String> params = new HashMap<>();
            // Any exception while filling the map, including from AccountManager or LocationUtil,
            // is printed and the map built so far is still signed.
            try {


                // uid, start, limit and commentNum are put in first, so they are present even if
                // the later lookup throws.
                params.put("uid", uid);
                params.put("start", start + "");
                params.put("limit", limit + "");
                params.put("commentNum", commentNum + "");
                // location and position ids are only sent for other users' profiles
                if (uid != null && !uid.equals(AccountManager.getInstance().getUid())) {
                    // Only for another user's profile: a null uid or the account's own uid skips
                    // location, pid and posid entirely.
                    Location location = LocationUtil.getInstance().getLastLocation();
                    if (location != null) {
                        double lat = location.getLatitude();
                        double lon = location.getLongitude();
                        params.put("lat", String.valueOf(lat));
                        params.put("lon", String.valueOf(lon));
                    }

                    params.put("pid", "7");
                    // posid 7005 is only ever added together with pid here.
                    params.put("posid", "7005");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Signing runs after the try block, so a request body is produced even when map
            // filling stopped early.
            String s = SignatureGen.sign(params);
            return s;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult) {
            try {
                JSONObject root = new JSONObject(rawResult);
                int status = root.optInt("status", 0);
                if (status == 200) {

                    Result result = new Result();
                    JSONObject data = root.optJSONObject("data");

                    if (data != null) {
                        // insExpire, count and hasnext each read as 0 when absent, which makes
                        // hasNext false.
                        int iInsExp = data.optInt("insExpire");
                        int iCount = data.optInt("count");
                        int hasNext = data.optInt("hasnext");
                        boolean bIsHasNext = hasNext > 0;
                        JSONArray rawFeedArr = data.optJSONArray("list");
                        List<FeedBO> feeds = new ArrayList<>();
                        if (rawFeedArr != null) {

                            for (int i = 0; i < rawFeedArr.length(); i++) {
                                JSONObject rawItem = rawFeedArr.optJSONObject(i);
                                if (rawItem != null) {
                                    FeedBO feed = MessageUtil.parseFeedSimple(rawItem);
                                    if (feed != null) {
                                        // Every feed receives the reply's overall count, so with
                                        // count 35 and three items each FeedBO has count 35.
                                        feed.count = iCount;
                                        feeds.add(feed);
                                    }
                                }
                            }
                        }
                        // These values are set only when data exists; otherwise the reply returns
                        // 1 without a stored Result.
                        result.insExpire = iInsExp;
                        result.count = iCount;
                        result.hasNext = bIsHasNext;
                        result.feeds.addAll(feeds);
                        setResultObject(result);
                        return 1;
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached for non-200 status and JSON errors.
            return 2;
        }
    }

    /**
     * Fetches the details of one feed and parses them with MessageUtil.parseFeed, which unlike the
     * list requests also receives the surrounding data object.
     */
    public final static class FeedInfoMsg extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * Must be non-null; unlike the other three fields it is encoded without string
         * concatenation, so null throws NullPointerException.
         */
        private String uid;
        private String sid;
        private String feedId;
        private String type;

        public FeedInfoMsg(String uid, String sid, String feedId, String type, AsyncActionCallback callback) {
            super(true);
            this.uid = uid;
            this.sid = sid;
            this.feedId = feedId;
            this.type = type;

            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.URL_FEED_INFO;
        }

        @Override
        public String getPostTextParam() {
            // uid | 用户id
            // sid | 秒拍标识 -- vid
            // feed_id | id
            // type | 类型 --- SHORT_VIDEO
            StringBuilder sParams = new StringBuilder();
            try {
                // With uid "1", sid "2", feedId "3" and type "SHORT_VIDEO" the body is
                // "uid=1&sid=2&feed_id=3&type=SHORT_VIDEO".
                sParams.append("uid" + "=").append(URLEncoder.encode(uid, "UTF-8"));
                // sid, feedId and type are concatenated with "", so a null becomes the text
                // "null".
                sParams.append("&sid" + "=").append(URLEncoder.encode("" + sid, "UTF-8"));
                sParams.append("&feed_id" + "=").append(URLEncoder.encode("" + feedId, "UTF-8"));
                sParams.append("&type" + "=").append(URLEncoder.encode("" + type, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sParams.toString().trim();
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult) {
            try {
                JSONObject root = new JSONObject(rawResult);
                int status = root.optInt("status");
                if (status == 200) {
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        // Here list is a single object, not an array as in the paged replies.
                        JSONObject rawItem = data.optJSONObject("list");
                        if (rawItem != null) {
                            // Whatever parseFeed returns, including a possible null, is stored as
                            // the result.
                            FeedBO feedBO = MessageUtil.parseFeed(rawItem, data);
                            setResultObject(feedBO);
                            return 1;
                        }
                    }
                    // A 200 reply without data or list returns 1 with no FeedBO stored.
                    return 1;
                } else if (status == 400) {
                    // feed unavailable
                    return 4;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Any status other than 200 or 400, and malformed JSON, return 2.
            return 2;
        }
    }
}
