/*
 * Builds HTTP requests for short video uploads and background music on top of the session message
 * base class. Each nested message keeps its inputs in fields, registers the callback and calls
 * build() in its constructor. It then supplies a URL and a form-encoded POST body, and turns the
 * raw JSON reply into a result object. A reply whose status is not 200, or that throws
 * JSONException, returns 2; success paths return 1, mostly after storing a result through
 * setResultObject. The token messages yield TokenBO objects, VidInfoMsg posts the video's metadata
 * and gets back a FeedBO, and BgmMsg requests pages of music.
 */
package com.cmcm.shortvideo.model;

import android.text.TextUtils;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shortvideo.presenter.ShortVidInfo;
import com.cmcm.shortvideo.presenter.TokenBO;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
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

/**
 * 短视频协议消息类
 */

public class ShortVidMsg {
    /**
     * 获取Token
     */
    public static final class GetTokenMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Values sent as the filetype field.
         */
        public final static String FILE_TYPE_VID = "mp4";
        public final static String FILE_TYPE_IMG = "jpg";

        private String mOldVid = "";
        private String mFileType = "";
        private int mType;

        /**
         * vid may be empty, and the vid field is then left out of the body; with type 1 and
         * FILE_TYPE_VID the body starts type=1&filetype=mp4.
         */
        public GetTokenMsg(String vid, int type, String fileType, AsyncActionCallback callback) {
            super(true);
            this.mOldVid = vid;
            this.mType = type;
            this.mFileType = fileType;
            setCallback(callback);
            build();
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.GET_TOKEN_URL;
        }

        @Override
        public final String getPostTextParam() {
            StringBuilder builder = new StringBuilder();
            try {
                builder.append("type="
                        + URLEncoder.encode("" + mType, "UTF-8"));

                builder.append("&filetype="
                        + URLEncoder.encode("" + mFileType, "UTF-8")
                );
                if (!TextUtils.isEmpty(mOldVid)) {
                    builder.append("&vid="
                            + URLEncoder.encode(mOldVid, "UTF-8"));
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure sends an empty body rather than a partial one.
                return "";
            }

            return builder.toString().trim();
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }

        /**
         * Parses the reply and, on success, stores a TokenBO holding token and vid from the data
         * object; missing keys become empty strings.
         */
        @Override
        public final int onRawResultContent(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // A missing status reads as 0 and so also returns 2.
                if (json.optInt("status") != 200) {
                    return 2;
                }
                JSONObject dataObj = json.optJSONObject("data");

                // Status 200 without a data object still returns 1 but stores no result, so the
                // callback has to cope with no TokenBO.
                if (dataObj != null) {
                    TokenBO bo = new TokenBO();
                    bo.token = dataObj.optString("token");
                    bo.vid = dataObj.optString("vid");
                    setResultObject(bo);
                    return 1;
                }
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * 获取Token v2
     */
    public static final class GetTokenV2Msg extends SessionManager.BaseSessionHttpMsg2 {
        private int mPlatform;
        private int mType;
        private String mFileType = "";
        private String mOldVid = "";

        /**
         * Same inputs as GetTokenMsg plus the platform, sent first as service: for example
         * service=2&type=1&filetype=jpg, followed by &vid= only when vid is non-empty.
         */
        public GetTokenV2Msg(int platform, int type, String fileType, String vid, AsyncActionCallback callback) {
            super(true);
            this.mPlatform = platform;
            this.mType = type;
            this.mFileType = fileType;
            this.mOldVid = vid;
            setCallback(callback);
            build();
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.GET_TOKEN_V2_URL;
        }

        @Override
        public final String getPostTextParam() {
            StringBuilder builder = new StringBuilder();
            try {
                builder.append("service="
                        + URLEncoder.encode("" + mPlatform, "UTF-8"));

                builder.append("&type="
                        + URLEncoder.encode("" + mType, "UTF-8"));

                builder.append("&filetype="
                        + URLEncoder.encode("" + mFileType, "UTF-8")
                );
                if (!TextUtils.isEmpty(mOldVid)) {
                    builder.append("&vid="
                            + URLEncoder.encode("" + mOldVid, "UTF-8"));
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }

            return builder.toString().trim();
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public final int onRawResultContent(String result) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("status") != 200) {
                    return 2;
                }
                // Fixed result slots: 0 image, 1 video, 2 titlecover, 3 musiccover, 4 newvideo, 5
                // newimage; slots 0 and 1 stay null when the reply lacks that object.
                TokenBO[] boList = new TokenBO[6];
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) {
                    JSONObject imageObj = dataObj.optJSONObject("image");
                    if (imageObj != null) {
                        TokenBO imageBo = new TokenBO();
                        imageBo.token = imageObj.optString("token");
                        imageBo.vid = imageObj.optString("vid");
                        imageBo.url = imageObj.optString("url");
                        imageBo.type = "image";
                        boList[0] = imageBo;
                    }

                    JSONObject videoObj = dataObj.optJSONObject("video");
                    if (videoObj != null) {
                        TokenBO videoBo = new TokenBO();
                        videoBo.token = videoObj.optString("token");
                        videoBo.vid = videoObj.optString("vid");
                        videoBo.url = videoObj.optString("url");
                        videoBo.type = "video";
                        boList[1] = videoBo;
                    }
                    // getString throws when titlecover or musiccover is missing; the catch then
                    // makes the call return 2 even though the status was 200.
                    String title = dataObj.getString("titlecover");
                    TokenBO titleBo = new TokenBO();
                    titleBo.url = title;
                    titleBo.type = "titlecover";
                    boList[2] = titleBo;

                    String music = dataObj.getString("musiccover");
                    TokenBO musicBo = new TokenBO();
                    musicBo.url = music;
                    musicBo.type = "musiccover";
                    boList[3] = musicBo;

                    String newVideo = dataObj.optString("newvideo");
                    if (newVideo != null) {
                        TokenBO newVideoBo = new TokenBO();
                        newVideoBo.url = newVideo;
                        newVideoBo.type = "newvideo";
                        boList[4] = newVideoBo;
                    }

                    String newImage = dataObj.optString("newimage");
                    if (newImage != null) {
                        TokenBO newImageBo = new TokenBO();
                        newImageBo.url = newImage;
                        newImageBo.type = "newimage";
                        boList[5] = newImageBo;
                    }

                    // The array is stored as the result even when some of its slots are null.
                    setResultObject(boList);
                    return 1;
                }
                // Status 200 without a data object returns 1 and stores no result.
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * Posts the metadata of an uploaded video (title, tags, mentioned users, vid, URLs, size,
     * dimensions, duration and flags) and turns the reply into a FeedBO.
     */
    public static final class VidInfoMsg extends SessionManager.BaseSessionHttpMsg2 {
        private int mType;
        private ShortVidInfo mVidInfo = null;

        /**
         * info must be non-null, because getPostTextParam reads its fields without a check.
         */
        public VidInfoMsg(int type, ShortVidInfo info, AsyncActionCallback callback) {
            super(true);
            this.mType = type;
            this.mVidInfo = info;
            setCallback(callback);
            build();
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.VID_INFO_URL;
        }

        @Override
        public final String getPostTextParam() {
            StringBuilder builder = new StringBuilder();
            try {
            	// Duration is clamped to at least 1: 0 or -5 is sent as 1, while 30 stays 30.
            	int duration = 1;
                if (mVidInfo.duration <= 0) {
                    duration = 1;
                }else{
                	duration=mVidInfo.duration;
                }

                // Fields go out in a fixed order, each URL-encoded as UTF-8, so a title such as
                // a&b is sent as a%26b and cannot split the body.
                builder.append("type="
                        + URLEncoder.encode("" + mType, "UTF-8"));

                // 标题
                builder.append("&title="
                        + URLEncoder.encode(mVidInfo.title, "UTF-8"));

                // 标签
                builder.append("&tag_id="
                        + URLEncoder.encode(mVidInfo.tag_id, "UTF-8"));

                // 标签名
                builder.append("&tag_name="
                        + URLEncoder.encode(mVidInfo.reportFeature(), "UTF-8"));

                //@好友id
                builder.append("&at_user="
                        + URLEncoder.encode(mVidInfo.getNameTagsJson(), "UTF-8"));

                // VID
                builder.append("&vid="
                        + URLEncoder.encode("" + mVidInfo.vid, "UTF-8"));

                // 视频url
                builder.append("&video_url="
                        + URLEncoder.encode("" + mVidInfo.vidUrl, "UTF-8"));

                // 封面url
                builder.append("&image_url="
                        + URLEncoder.encode("" + mVidInfo.coverUrl, "UTF-8"));

                //视频大小
                builder.append("&filesize="
                        + URLEncoder.encode("" + mVidInfo.vidFileSize, "UTF-8"));

                //视频宽度
                builder.append("&width="
                        + URLEncoder.encode("" + mVidInfo.width, "UTF-8"));

                //视频高度
                builder.append("&height="
                        + URLEncoder.encode("" + mVidInfo.height, "UTF-8"));


                // Sends the clamped duration, not the raw mVidInfo.duration.
                builder.append("&duration="
                        + URLEncoder.encode(String.valueOf(duration), "UTF-8"));

                builder.append("&cut_time="
                        + URLEncoder.encode("" + mVidInfo.cut_time, "UTF-8"));

                builder.append("&material="
                        + URLEncoder.encode("" + mVidInfo.material, "UTF-8"));

                // The isDuet flag goes out as "1" or "0".
                String duet = "0";
                if (mVidInfo.isDuet) {
                    duet = "1";
                }
                builder.append("&duet="
                        + URLEncoder.encode(duet, "UTF-8"));
                // Fields from bean are optional, and each one is added only when it is non-empty.
                if (mVidInfo.bean != null) {

                    if (!android.text.TextUtils.isEmpty(mVidInfo.bean.battleId)) {
                        builder.append("&tid="
                                + URLEncoder.encode(mVidInfo.bean.battleId, "UTF-8"));
                    }

                    if (!android.text.TextUtils.isEmpty(mVidInfo.bean.topicId)) {
                        builder.append("&option_id="
                                + URLEncoder.encode(mVidInfo.bean.topicId, "UTF-8"));
                    }

                  // belongTo is sent verbatim only when it parses as JSON, its text contains "id",
                  // and its id value is non-empty; a parse error or a missing id throws into the
                  // inner catch and just leaves belongto out.
                  if (!android.text.TextUtils.isEmpty(mVidInfo.bean.belongTo)) {
                        try {
                            JSONObject json = new JSONObject(mVidInfo.bean.belongTo);
                            if (mVidInfo.bean.belongTo.contains("id")) {
                                String verId = json.getString("id");
                                if (verId != null && !verId.isEmpty()) {
                                    builder.append("&belongto="
                                            + URLEncoder.encode(mVidInfo.bean.belongTo, "UTF-8"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!android.text.TextUtils.isEmpty(mVidInfo.bean.gatherMusic)) {
                        builder.append("&music="
                                + URLEncoder.encode(mVidInfo.bean.gatherMusic, "UTF-8"));
                    }
                }

                // musiccover is always sent empty; import is 2 for a local video and 1 otherwise.
                builder.append("&titlecover=" + URLEncoder.encode(mVidInfo.mTitleUrl, "UTF-8"))
                        .append("&musiccover=" + URLEncoder.encode("", "UTF-8"))
                        .append("&import="
                                + URLEncoder.encode(mVidInfo.isLocalVideo ? "2" : "1", "UTF-8"))
                        .append("&community="
                                + URLEncoder.encode(mVidInfo.community, "UTF-8"))
                        .append("&privacy="
                                + URLEncoder.encode("" + mVidInfo.permissionType, "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }

            return builder.toString().trim();
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public final int onRawResultContent(String result) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("status") != 200) {
                    return 2;
                }
                JSONObject dataObject = json.optJSONObject("data");
                // Unlike the token messages, status 200 without a data object returns 2 here.
                if (dataObject != null) {
                    // The FeedBO is always typed SHORT_VIDEO; feed_id, url and video_source fill
                    // the feed id, cover URL and playback URL, each empty if absent.
                    FeedBO feedBO = new FeedBO();
                    feedBO.type = FeedBO.FeedType.SHORT_VIDEO;
                    feedBO.feedId = dataObject.optString("feed_id");
                    feedBO.feedCoverUrl = dataObject.optString("url");
                    feedBO.feedPlaybackUrl =  dataObject.optString("video_source");
                    setResultObject(feedBO);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * Requests one page of background music; from decides whether the raw reply or a parsed BgmBO
     * list is handed back.
     */
    public static final class BgmMsg extends SessionManager.BaseSessionHttpMsg2 {
        private int pageCount = 1;
        private int pageSize = 10;
        private int type = 0;
        private int from = 0;

        /**
         * The argument order differs from the field order: type comes first, from comes last, and
         * curPage is stored as pageCount.
         */
        public BgmMsg(int type, int curPage, int pageSize, AsyncActionCallback callback, int from) {
            super(true);
            this.pageCount = curPage;
            this.pageSize = pageSize;
            this.type = type;
            this.from = from;

            setCallback(callback);
            build();
        }

        @Override
        public final String getBaseUrl() {
            // Type 0 selects BGM_URL; any other value, not only 1, uses ALT_BGM_URL.
            String url = ServerAddressUtils.ALT_BGM_URL;
            if (type == 0) {
                url = ServerAddressUtils.BGM_URL;
            } else if (type == 1) {
                url = ServerAddressUtils.ALT_BGM_URL;
            }
            return url;
        }

        @Override
        public final String getPostTextParam() {
            // For curPage 2 and pageSize 10 the body is page=2&pagesize=10.
            StringBuilder builder = new StringBuilder();
            try {
                // 第几页
                builder.append("page="
                        + URLEncoder.encode("" + pageCount, "UTF-8"));

                // 每页条数
                builder.append("&pagesize="
                        + URLEncoder.encode("" + pageSize, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return builder.toString().trim();
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public final int onRawResultContent(String result) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("status") != 200) {
                    return 2;
                }
                // With from == 1 the whole JSON string is stored unparsed, and the caller reads
                // it.
                if (from == 1) {
                    setResultObject(result);
                    return 1;
                } else {
                    // Any other from value parses data.list into BgmBO entries; status 200 without
                    // data returns 2.
                    JSONObject dataObject = json.optJSONObject("data");
                    if (dataObject != null) {
                        JSONArray jsonArray = dataObject.optJSONArray("list");
                        List<BgmBO> list = new ArrayList<>();
                        // A missing or empty list still returns 1 with an empty list as the
                        // result.
                        if (jsonArray != null && jsonArray.length() != 0) {
                            BgmBO bo;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                // Array entries that are not objects are skipped, so the list can
                                // be shorter than the array.
                                if (obj != null) {
                                    bo = new BgmBO();
                                    bo.sortOrder = obj.optInt("index");
                                    bo.name = obj.optString("name");
                                    bo.fileUrl = obj.optString("voice");
                                    bo.artist = obj.optString("author");
                                    bo.album = obj.optString("image");
                                    bo.lyricUrl = obj.optString("link");
                                    bo.duration = obj.optString("length");
                                    bo.thumbnailUrl = obj.optString("musicId");
                                    list.add(bo);
                                }
                            }
                        }

                        // hasnext is written to the static BgmBO.instanceCount, which all callers
                        // share, so the last parsed page sets it.
                        BgmBO.instanceCount = dataObject.optInt("hasnext");
                        setResultObject(list);
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }


}
