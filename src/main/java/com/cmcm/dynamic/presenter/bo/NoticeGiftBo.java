package com.cmcm.dynamic.presenter.bo;

import org.json.JSONObject;

/**
 * One gift notice on a short video: who sent it, the video, what was sent and whether it was
 * thanked, and the sender's tag.
 */
public class NoticeGiftBo {

    /** The sender. */
    public Sender sender;
    /** The video the gift was sent on. */
    public Video video;
    /** The gifts and the thank-you state. */
    public Gift gift;
    /** The sender's tag. */
    public Tag tag;

    public static class Sender {
        /** uid */
        public String uid;
        /** nickname */
        public String nickname;
        /** face url */
        public String face;
        /** level */
        public int level;
        /** sex */
        public int sex;
        /** verified type */
        public int verifiedType;
    }

    public static class Video {
        /** video id */
        public String vid;
        /** gift record id */
        public String giftId;
        /** the video's cover */
        public Cover cover;
    }

    public static class Cover {
        /** cover url */
        public String url;
    }

    public static class Gift {
        /** gold gifts: value added */
        public int goldValue;
        /** gold gifts: count */
        public int goldCount;
        /** star gifts: value added */
        public int starValue;
        /** star gifts: count */
        public int starCount;
        /** time sent */
        public long time;
        /** 1 once the sender was thanked */
        public int thanked;
        /** star gift icon url */
        public String starIcon;
        /** gold gift icon url */
        public String goldIcon;
        /** whether a tap on thanks may start a thank-you */
        public boolean canThank;
    }

    public static class Tag {
        /** age */
        public int age;
    }

    public static NoticeGiftBo fromJson(JSONObject data) {
        NoticeGiftBo bo = new NoticeGiftBo();
        JSONObject from = data.optJSONObject("from");
        if (from == null) {
            from = new JSONObject();
        }
        Sender sender = new Sender();
        sender.uid = from.optString("uid");
        sender.nickname = from.optString("nickname");
        sender.face = from.optString("face");
        sender.level = from.optInt("level");
        sender.sex = from.optInt("sex");
        sender.verifiedType = from.optInt("is_verified");
        bo.sender = sender;

        JSONObject video = data.optJSONObject("video");
        if (video == null) {
            video = new JSONObject();
        }
        Video v = new Video();
        v.vid = video.optString("vid");
        v.giftId = video.optString("gift_id");
        Cover cover = new Cover();
        cover.url = video.optString("cover");
        v.cover = cover;
        bo.video = v;

        Gift gift = new Gift();
        gift.goldValue = data.optInt("gold_value");
        gift.goldCount = data.optInt("gold_count");
        gift.starValue = data.optInt("star_value");
        gift.starCount = data.optInt("star_count");
        gift.time = data.optLong("time");
        gift.thanked = data.optInt("thanked");
        gift.starIcon = data.optString("star_icon");
        gift.goldIcon = data.optString("gold_icon");
        gift.canThank = true;
        bo.gift = gift;

        JSONObject tagJson = data.optJSONObject("tag");
        Tag tag = new Tag();
        tag.age = tagJson != null ? tagJson.optInt("age") : 0;
        bo.tag = tag;
        return bo;
    }
}
