/*
 * Holds a live video's stream URL, uid, nickname, face image, status, watch count and chat
 * setting, all parsed from JSON as strings.
 */
package com.cmcm.game.trivia.data;

import org.json.JSONObject;

public class VideoInfoBean {
    public String chatSystem;
    private String faceImg;
    public String liveUrl;

    private String nickname;

    private String status;
    private String uid;
    public String vid;
    public String watchNum;

    /**
     * jsonObject must not be null, and missing keys become empty strings. The stream URL is read
     * from dd_live_url, and watch_num stays text rather than a number.
     */
    public static VideoInfoBean parseJson(JSONObject jsonObject) {
        VideoInfoBean bean = new VideoInfoBean();
        bean.uid = jsonObject.optString("uid");
        bean.vid = jsonObject.optString("vid");
        bean.liveUrl = jsonObject.optString("dd_live_url");
        bean.nickname = jsonObject.optString("nickname");
        bean.faceImg = jsonObject.optString("face_img");
        bean.status = jsonObject.optString("status");
        bean.watchNum = jsonObject.optString("watch_num");
        bean.chatSystem = jsonObject.optString("chatSystem");
        return bean;
    }
}
