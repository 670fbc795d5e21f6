/*
 * Turns one notice JSON object into a FeedNoticeBo with nested user, content and tag holders.
 * fromJson reads the sender from "from", the text from either the feed or the comment depending on
 * notice type, the optional parent user, and the feed id, uid, time and type from "feed". It then
 * fills content from one of two feed sub-objects, chosen by feed type. The three nested classes
 * are plain field holders, filled here only by fromJson.
 */
package com.cmcm.dynamic.presenter.bo;

import org.json.JSONObject;

public class FeedNoticeBo {

    public String userId;

    public NoticeUserBo user;
    public long time;
    public String type;
    public String feedType;

    public String text;

    public String parentNickname;
    public String parentUserId;

    public String feedId;
    public ContentBo content;

    public NoticeTagBo tag;

    private long addTime;

    public static FeedNoticeBo fromJson(JSONObject data) {
        FeedNoticeBo bo = new FeedNoticeBo();
        // The "from" and "feed" objects are dereferenced below without null checks, so the input
        // is expected to carry both.
        JSONObject jsonObjectFrom = data.optJSONObject("from");
        JSONObject jsonObjectFeed = data.optJSONObject("feed");
        JSONObject jsonObjectTag = data.optJSONObject("tag");
        NoticeUserBo user = new NoticeUserBo();
        user.faceUrl = jsonObjectFrom.optString("face");
        user.level = jsonObjectFrom.optInt("level");
        user.uid = jsonObjectFrom.optString("uid");
        user.nickname = jsonObjectFrom.optString("nickname");
        user.verified = jsonObjectFrom.optInt("is_verified");
        user.sex = jsonObjectFrom.optInt("sex");

        bo.user = user;
        bo.time = data.optLong("time");

        bo.type = data.optString("type");
        JSONObject jsonObjectComment;
        // An ATUSER notice takes its text from the feed's own "text"; every other type reads
        // "content" from the "comment" object instead.
        if (data.optString("type").equals("ATUSER")) {
            bo.text = jsonObjectFeed.optString("text");
        } else {
            jsonObjectComment = data.optJSONObject("comment");
            bo.text = jsonObjectComment.optString("content");
        }

        JSONObject jsonObjectParent = data.optJSONObject("parent");
        // A missing parent is replaced by an empty object, so the two parent fields get
        // optString's empty-string default rather than staying null.
        if (jsonObjectParent == null) {
            jsonObjectParent = new JSONObject();
        }
        bo.parentNickname = jsonObjectParent.optString("nickname");
        bo.parentUserId = jsonObjectParent.optString("uid");

        bo.feedId = jsonObjectFeed.optString("feed_id");
        bo.userId = jsonObjectFeed.optString("uid");
        bo.addTime = jsonObjectFeed.optLong("add_time");


        bo.feedType = jsonObjectFeed.optString("type");

        ContentBo content = new ContentBo();
        // For a REPLAY feed the content comes from "replay_info". Otherwise it comes from "ext",
        // where "sid" fills vid, and title, videoLength and nickname keep their defaults.
        if (bo.feedType.equals("REPLAY")) {
            JSONObject jsonObjectReplayInfo = jsonObjectFeed.optJSONObject("replay_info");
            content.vid = jsonObjectReplayInfo.optString("vid");
            content.videoLength = jsonObjectReplayInfo.optLong("videolength");
            content.title = jsonObjectReplayInfo.optString("title");
            content.url = jsonObjectReplayInfo.optString("smallcover");
            content.nickname = jsonObjectReplayInfo.optString("nickname");
        } else {
            JSONObject ext = jsonObjectFeed.optJSONObject("ext");
            content.vid = ext.optString("sid");
            content.url = ext.optString("url");
            content.videoSource = ext.optString("video_source");
        }
        bo.content = content;
        // When "tag" is absent, jsonObjectTag is null and the first call throws. The exception is
        // caught, tag stays null, and the rest of bo is still returned.
        try {
            NoticeTagBo tagBo = new NoticeTagBo();
            tagBo.type = (jsonObjectTag.optInt("type"));
            tagBo.msg = (jsonObjectTag.optString("msg"));
            tagBo.age = (jsonObjectTag.optInt("age"));
            tagBo.country = (jsonObjectTag.optString("country"));
            bo.tag = tagBo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bo;
    }

    public static class NoticeTagBo {
        public int type;
        public String msg;
        public int age;
        public String country;
    }

    public static class NoticeUserBo {
        public String faceUrl;
        public int level;
        public String nickname;

        public String uid;
        public int verified;
        public int sex;
    }

    public static class ContentBo {
        public String vid;
        public String url;
        public String title;
        public long videoLength;
        public String nickname;
        public String videoSource;
    }
}
