package com.cmcm.dynamic.presenter.bo;

import org.json.JSONObject;

/**
 * One gift notice on a short video: who sent it (c), the video (d), what was sent and whether it
 * was thanked (e), and the sender's tag (h). The field names are the ones the callers read.
 */
public class NoticeGiftBo {

    /** The sender. */
    public Sender c;
    /** The video the gift was sent on. */
    public Video d;
    /** The gifts and the thank-you state. */
    public Gift e;
    /** The sender's tag. */
    public Tag h;

    public static class Sender {
        /** uid */
        public String a;
        /** nickname */
        public String b;
        /** face url */
        public String c;
        /** level */
        public int d;
        /** sex */
        public int e;
        /** verified type */
        public int f;
    }

    public static class Video {
        /** video id */
        public String a;
        /** gift record id */
        public String f;
        /** the video's cover */
        public Cover h;
    }

    public static class Cover {
        /** cover url */
        public String d;
    }

    public static class Gift {
        /** gold gifts: value added */
        public int b;
        /** gold gifts: count */
        public int c;
        /** star gifts: value added */
        public int d;
        /** star gifts: count */
        public int e;
        /** time sent */
        public long f;
        /** 1 once the sender was thanked */
        public int g;
        /** star gift icon url */
        public String h;
        /** gold gift icon url */
        public String i;
        /** whether a tap on thanks may start a thank-you */
        public boolean j;
    }

    public static class Tag {
        /** age */
        public int c;
    }

    public static NoticeGiftBo fromJson(JSONObject data) {
        NoticeGiftBo bo = new NoticeGiftBo();
        JSONObject from = data.optJSONObject("from");
        if (from == null) {
            from = new JSONObject();
        }
        Sender sender = new Sender();
        sender.a = from.optString("uid");
        sender.b = from.optString("nickname");
        sender.c = from.optString("face");
        sender.d = from.optInt("level");
        sender.e = from.optInt("sex");
        sender.f = from.optInt("is_verified");
        bo.c = sender;

        JSONObject video = data.optJSONObject("video");
        if (video == null) {
            video = new JSONObject();
        }
        Video v = new Video();
        v.a = video.optString("vid");
        v.f = video.optString("gift_id");
        Cover cover = new Cover();
        cover.d = video.optString("cover");
        v.h = cover;
        bo.d = v;

        Gift gift = new Gift();
        gift.b = data.optInt("gold_value");
        gift.c = data.optInt("gold_count");
        gift.d = data.optInt("star_value");
        gift.e = data.optInt("star_count");
        gift.f = data.optLong("time");
        gift.g = data.optInt("thanked");
        gift.h = data.optString("star_icon");
        gift.i = data.optString("gold_icon");
        gift.j = true;
        bo.e = gift;

        JSONObject tagJson = data.optJSONObject("tag");
        Tag tag = new Tag();
        tag.c = tagJson != null ? tagJson.optInt("age") : 0;
        bo.h = tag;
        return bo;
    }
}
