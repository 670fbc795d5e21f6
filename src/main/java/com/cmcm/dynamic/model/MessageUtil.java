/*
 * Converts server JSON objects into the app's comment, liker and feed business objects. parseFeed
 * is the core: the "feed", "like", "comment" and "biz" parts of one wrapper object fill a single
 * FeedBO, with each comment delegated to parseComment. parseFeedSimple is parseFeed without the
 * user info that the short-video branch reads. parseUserVideoFeed builds a short-video FeedBO from
 * a different layout with "user" and "video" objects. All methods are static and keep no state,
 * and missing fields fall back to the org.json opt defaults of 0 or "".
 */
package com.cmcm.dynamic.model;

import android.text.TextUtils;

import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.bo.ActivityBO;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.user.login.presenter.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtil {


    /**
     * Returns null when CommentPresenter.getCommentType classifies the parsed comment as ERROR;
     * otherwise that type is stored on the result.
     */
    public static CommentBO parseComment(JSONObject commentObject) {
        CommentBO commentBO = new CommentBO();
        commentBO.commentId = commentObject.optString("comment_id");
        commentBO.userAvatarUrl = commentObject.optString("face");
        commentBO.userId = commentObject.optString("uid");
        commentBO.userName = commentObject.optString("nickname");
        commentBO.userLevel = commentObject.optInt("level");
        commentBO.userVerifyInfo = commentObject.optInt("is_verified");
        commentBO.atUserId = commentObject.optString("puid");
        commentBO.atUserName = commentObject.optString("parentname");
        commentBO.atUserLevel = commentObject.optInt("plevel");
        String commentContent = commentObject.optString("content");
        if (TextUtils.isEmpty(commentContent)) {
            commentContent = "";
        } else {
            // Non-empty content is trimmed, filtered by StringUtil.filterText, has each newline
            // turned into a space and is then formatted, in that order; e.g. " hi\nthere " becomes
            // "hi there" before the two StringUtil steps alter it.
            commentContent = commentContent.trim();
            commentContent = StringUtil.filterText(commentContent);
            commentContent = commentContent.replace('\n', ' ');
            commentContent = StringUtil.formatText(commentContent);
        }
        commentBO.content = commentContent;
        commentBO.publishTime = commentObject.optLong("pubtime");
        commentBO.likeCount = commentObject.optLong("like_num", 0);
        commentBO.hasLike = commentObject.optInt("is_like") == 1;
        CommentBO.CommentType type = CommentPresenter.getCommentType(commentBO);
        if (type == CommentBO.CommentType.ERROR) {
            return null;
        } else {
            commentBO.type = type;
        }
        return commentBO;
    }

    /**
     * Maps one liker object field by field; the time comes from "time", whereas the likers
     * embedded in a feed below read "pubtime".
     */
    public static LikeBO parseLike(JSONObject likeObject) {
        LikeBO likeBO = new LikeBO();
        likeBO.userId = likeObject.optString("uid");
        likeBO.userName = likeObject.optString("nickname");
        likeBO.userAvatarUrl = likeObject.optString("face");
        likeBO.publishTime = likeObject.optLong("time");
        likeBO.gender = likeObject.optInt("sex");
        likeBO.level = likeObject.optInt("level");
        likeBO.relationShip = likeObject.optInt("relation");
        likeBO.verifyInfo = likeObject.optInt("is_verified");
        return likeBO;
    }


    /**
     * With null userInfo the SHORT_VIDEO branch never sets longvideo.
     */
    public static FeedBO parseFeedSimple(JSONObject dataObject) {
        return parseFeed(dataObject, null);
    }

    public static FeedBO parseFeed(JSONObject dataObject, JSONObject userInfo) {
        FeedBO feedBO = new FeedBO();

        // Each part may be absent and is handled on its own, so a wrapper without "feed" still
        // yields a FeedBO with the top-level, like, comment and biz data.
        JSONObject feedObject = dataObject.optJSONObject("feed");
        JSONObject likeObject = dataObject.optJSONObject("like");
        JSONObject commentObject = dataObject.optJSONObject("comment");

        JSONArray bizArray = dataObject.optJSONArray("biz");

        feedBO.isCommentAllowed = dataObject.optInt("is_comment_allowed");

        feedBO.c = dataObject.optString("c");
        feedBO.d = dataObject.optString("d");

        feedBO.rid = dataObject.optString("rid");

        if (feedObject != null) {
            String style = feedObject.optString("style");
            // An empty or missing style becomes "video"; the style also gates the ads block
            // further down, which runs only for "image".
            if (TextUtils.isEmpty(style))
                style = "video";
            feedBO.feedStyle = style;

            feedBO.share = feedObject.optInt("share");
            feedBO.feedId = feedObject.optString("feed_id");
            feedBO.userId = feedObject.optString("uid");
            feedBO.userLevel = feedObject.optInt("level");
            feedBO.userName = feedObject.optString("nickname");
            feedBO.userAvatarUrl = feedObject.optString("face");
            feedBO.userGender = feedObject.optInt("sex");
            feedBO.titleHint = feedObject.optString("text");
            feedBO.resourceId = feedObject.optString("sid");
            feedBO.browseCount = feedObject.optLong("watchnumber");
            feedBO.userVerifyInfo = feedObject.optInt("is_verified");

            feedBO.oriTime = feedObject.optLong("ori_time");
            feedBO.publishTime = feedObject.optLong("add_time");
            feedBO.mPermissionType = feedObject.optInt("privacy");

            // The type string picks the branch; an unknown or missing type makes the method return
            // null, dropping everything parsed so far.
            String type = feedObject.optString("type");
            if (TextUtils.equals(type, "IMG")) {
                feedBO.type = FeedBO.FeedType.INS_IMAGE;
                // For images "path" is the cover picture, while the video types read "path" as the
                // playback URL and take the cover from "videocapture".
                feedBO.feedCoverUrl = feedObject.optString("path");
            } else if (TextUtils.equals(type, "VIDEO")) {
                feedBO.type = FeedBO.FeedType.INS_VIDEO;
                feedBO.feedPlaybackUrl = feedObject.optString("path");
                feedBO.feedCoverUrl = feedObject.optString("videocapture");
                feedBO.shortVideoAnimaUrl = feedObject.optString("videoanimation");
                feedBO.feedShareUrl = feedObject.optString("shareurl");
                // The feed id is appended as a query pair; e.g. share URL "x?v=1" with feed id
                // "42" gives "x?v=1&feedid=42", and a missing "shareurl" gives just "&feedid=42".
                feedBO.feedShareUrl = feedBO.feedShareUrl + "&feedid=" + feedBO.feedId;
                feedBO.feedWatchNum = feedObject.optLong("watchnumber");
                feedBO.feedPlaybackDuration = feedObject.optLong("videolength", 0);
            } else if (TextUtils.equals(type, "REPLAY")) {
                feedBO.type = FeedBO.FeedType.REPLAY;
                // REPLAY keeps the share URL exactly as sent, with no feed id appended.
                feedBO.feedPlaybackUrl = feedObject.optString("path");
                feedBO.feedShareUrl = feedObject.optString("shareurl");
                feedBO.feedCoverUrl = feedObject.optString("videocapture");
                feedBO.feedWatchNum = feedObject.optLong("watchnumber");
                feedBO.feedPlaybackDuration = feedObject.optLong("videolength", 0);
            } else if (TextUtils.equals(type, "SHORT_VIDEO")) {
                feedBO.type = FeedBO.FeedType.SHORT_VIDEO;
                // longvideo comes from userInfo.uservip.stat; if any level of that path is
                // missing, the field keeps its FeedBO default.
                if (userInfo != null) {
                    JSONObject uservipJsonObject = userInfo.optJSONObject("uservip");
                    if (uservipJsonObject != null) {
                        JSONObject statJson = uservipJsonObject.optJSONObject("stat");
                        if (statJson != null) {
                            feedBO.longvideo = statJson.optInt("longvideo");
                        }
                    }
                }
                feedBO.feedCoverUrl = feedObject.optString("videocapture");
                feedBO.shortVideoAnimaUrl = feedObject.optString("videoanimation");
                feedBO.feedPlaybackUrl = feedObject.optString("path");
                feedBO.feedPlaybackUrlLQ = feedObject.optString("path_low");
                feedBO.feedShareUrl = feedObject.optString("shareurl");
                feedBO.feedWatchNum = feedObject.optLong("watchnumber");
                feedBO.feedPlaybackDuration = feedObject.optLong("videolength", 0);
                feedBO.width = feedObject.optInt("width", 0);
                feedBO.height = feedObject.optInt("height", 0);
                // isNull is true both for a missing key and for an explicit JSON null, so
                // shortVideoTag is set only when a value is present.
                if (!feedObject.isNull("tag_name"))
                    feedBO.shortVideoTag = feedObject.optString("tag_name");
                JSONObject commununityObject = feedObject.optJSONObject("community");
                if (commununityObject != null) {
                    feedBO.communityId = commununityObject.optString("id");
                    feedBO.communityTitle = commununityObject.optString("title");
                    feedBO.coumunityLevel = commununityObject.optString("community_level");
                    feedBO.reportActId = commununityObject.optString("community_id");
                }

                /*parse at user*/
                String atUserJsonStr = feedObject.optString("at_user");
                JSONArray atUserArray = null;
                // at_user is read as a string and parsed as a JSON array; an empty string skips
                // the block, and a parse failure is printed and leaves followNameTags unset.
                if (!TextUtils.isEmpty(atUserJsonStr)) {
                    try {
                        atUserArray = new JSONArray(atUserJsonStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (atUserArray != null) {
                        List<FeedBO.FollowNameTag> followNameTags = new ArrayList<>();
                        for (int i = 0; i < atUserArray.length(); i++) {
                            try {
                                JSONObject object = atUserArray.getJSONObject(i);
                                if (object != null) {
                                    String atUserID = object.optString("uid");
                                    String atNickName = object.optString("name");
                                    // Only mentions with both a non-empty uid and a non-empty name
                                    // become tags; an element that fails to read is printed and
                                    // skipped without ending the loop.
                                    if (!TextUtils.isEmpty(atUserID) && !TextUtils.isEmpty(atNickName)) {
                                        followNameTags.add(new FeedBO.FollowNameTag(atUserID, atNickName));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        feedBO.followNameTags = followNameTags;
                    }
                }


                JSONObject musicObject = feedObject.optJSONObject("music");
                // musicObject is null when "music" is absent or not an object; whatever
                // fromJsonObject returns is stored as is.
                GatherMusicBean gatherMusicBean = GatherMusicBean.fromJsonObject(musicObject);
                feedBO.gatherMusicBean = gatherMusicBean;
                feedBO.isRelation = feedObject.optInt("is_relation");
                feedBO.shareNum = feedObject.optInt("share");
                JSONObject activityJsonObject = feedObject.optJSONObject("activity");
                if (activityJsonObject != null) {
                    feedBO.activityId = activityJsonObject.optString("id");
                    feedBO.activityName = activityJsonObject.optString("name");
                    feedBO.activityOptionId = activityJsonObject.optString("option_id");
                    feedBO.activityOptionName = activityJsonObject.optString("option_name");
                    feedBO.activityOptionSelect = activityJsonObject.optString("option_select");
                    feedBO.activityType = activityJsonObject.optInt("type");
                }

                JSONObject belongToJsonObject = feedObject.optJSONObject("belongto");
                if (belongToJsonObject != null) {
                    feedBO.belongToId = belongToJsonObject.optString("id");
                    feedBO.belongToType = belongToJsonObject.optString("type");
                }
                // The ads data is read only for short videos whose style is "image".
                if (TextUtils.equals("image", style)) {
                    // 在此处解析运营数据
                    JSONObject adsObject = feedObject.optJSONObject("ads");
                    if (adsObject != null) {
                        feedBO.operateCountryCode = adsObject.optString("country_code");
                        feedBO.operateUrl = adsObject.optString("url");
                        feedBO.operateSource = adsObject.optString("source");
                        feedBO.operateAnimation = adsObject.optString("animation");
                        feedBO.operateType = adsObject.optString("adtype");
                        feedBO.operateStyle = adsObject.optString("style");
                        // The ad size falls back to 720 by 720 when width or height is missing.
                        feedBO.operateWidth = adsObject.optInt("width", 720);
                        feedBO.operateHeight = adsObject.optInt("height", 720);
                        feedBO.operateIndex = adsObject.optString("index");

                        feedBO.mAdSubType = adsObject.optInt("ad_sub_type");
                        JSONObject jsonObject = adsObject.optJSONObject("ad_extern");
                        // Sub type 11 reads up to two WebP and two image URLs from ad_extern: an
                        // array of length 2 fills both slots, length 1 only the first, and any
                        // other length, such as 0 or 3, none.
                        if (feedBO.mAdSubType == 11 && jsonObject != null) {
                            JSONArray webp = jsonObject.optJSONArray("webp");
                            if (webp != null && webp.length() == 2) {
                                feedBO.excellentWebp1 = webp.optString(0);
                                feedBO.excellentWebp2 = webp.optString(1);
                            } else if (webp != null && webp.length() == 1) {
                                feedBO.excellentWebp1 = webp.optString(0);
                            }
                            JSONArray images = jsonObject.optJSONArray("images");
                            if (images != null && images.length() == 2) {
                                feedBO.excellentImage1 = images.optString(0);
                                feedBO.excellentImage2 = images.optString(1);
                            } else if (images != null && images.length() == 1) {
                                feedBO.excellentImage1 = images.optString(0);
                            }
                        }
                        if (jsonObject != null) {
                            feedBO.mAdCommunityId = jsonObject.optString("id");
                            // The ad_extern id replaces the feed id read earlier, so afterwards
                            // feedId and mAdCommunityId hold the same value.
                            feedBO.feedId = jsonObject.optString("id");
                            feedBO.battleType = jsonObject.optInt("type");
                            feedBO.mTitle = jsonObject.optString("title");
                        }
                        // battleType is the value read from ad_extern above; missing battle keys
                        // fall back to "test", "1", "0" and "0", and the images follow the same
                        // length 1 or 2 rule.
                        if (feedBO.mAdSubType == 8 && feedBO.battleType == 2) {
                            feedBO.battleName = jsonObject.optString("title", "test");
                            feedBO.battleId = jsonObject.optString("id", "1");
                            feedBO.battleCount = jsonObject.optString("count", "0");
                            feedBO.battleGold = jsonObject.optString("gold", "0");
                            JSONArray jsonArray = jsonObject.optJSONArray("images");
                            if (jsonArray != null && jsonArray.length() == 2) {
                                feedBO.battleImage1 = jsonArray.optString(0);
                                feedBO.battleImage2 = jsonArray.optString(1);
                            } else if (jsonArray != null && jsonArray.length() == 1) {
                                feedBO.battleImage1 = jsonArray.optString(0);
                            }
                        }
                    }
                }

            } else {
                return null;
            }
        }

        // Each embedded liker gets only uid, nickname, face, pubtime and is_verified, fewer fields
        // than parseLike; an element that is not an object makes getJSONObject throw and is
        // skipped.
        if (likeObject != null) {
            JSONArray likeArray = likeObject.optJSONArray("list");
            List<LikeBO> topLikeBOs = new ArrayList<>();
            for (int i = 0; likeArray != null && i < likeArray.length(); i++) {
                try {
                    JSONObject likeObjectSimple = likeArray.getJSONObject(i);
                    LikeBO likeBO = new LikeBO();
                    likeBO.userId = likeObjectSimple.optString("uid");
                    likeBO.userName = likeObjectSimple.optString("nickname");
                    likeBO.userAvatarUrl = likeObjectSimple.optString("face");
                    likeBO.publishTime = likeObjectSimple.optLong("pubtime");
                    likeBO.verifyInfo = likeObjectSimple.optInt("is_verified");
                    topLikeBOs.add(likeBO);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            feedBO.topLikeBOs = topLikeBOs;
            // likeCount is the server's "count", independent of how many entries topLikeBOs holds.
            feedBO.likeCount = likeObject.optLong("count");
            feedBO.isLiked = likeObject.optInt("is_like") == 1;
        }

        if (commentObject != null) {
            JSONArray commentArray = commentObject.optJSONArray("list");
            List<CommentBO> topCommentBOS = new ArrayList<>();
            for (int i = 0; commentArray != null && i < commentArray.length(); i++) {
                try {
                    JSONObject cObject = commentArray.getJSONObject(i);
                    // parseComment returns null for an ERROR-type comment, and that null is added
                    // as is, so readers of topCommentBOs must allow null entries.
                    CommentBO commentBO = parseComment(cObject);
                    topCommentBOS.add(commentBO);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            feedBO.topCommentBOs = topCommentBOS;
            // commentCount comes from the comment object's "count", not from the list size.
            feedBO.commentCount = commentObject.optLong("count");
        }


        // Only non-null results of ActivityBO.fromJson3 are kept; an element that is not an object
        // reaches fromJson3 as null.
        if (bizArray != null) { // biz:[]
            List<ActivityBO> activityBOS = new ArrayList<>();
            for (int i = 0; i < bizArray.length(); i++) {
                JSONObject object = bizArray.optJSONObject(i);
                ActivityBO bo = ActivityBO.fromJson3(object);
                if (bo != null) {
                    activityBOS.add(bo);
                }
            }
            feedBO.activityBOS = activityBOS;
        }
        return feedBO;
    }


    /**
     * Requires both "user" and "video" objects: optJSONObject returns null when either is absent,
     * and the next field read then throws NullPointerException.
     */
    public static FeedBO parseUserVideoFeed(JSONObject itemObject) {
        FeedBO feedBO = new FeedBO();

        JSONObject user = itemObject.optJSONObject("user");
        feedBO.userName = user.optString("nickname");
        feedBO.userId = user.optString("uid");
        feedBO.userAvatarUrl = user.optString("face");
        feedBO.userGender = user.optInt("sex");
        feedBO.userVerifyInfo = user.optInt("is_verified");
        feedBO.userLevel = user.optInt("level");

        JSONObject video = itemObject.optJSONObject("video");
        feedBO.resourceId = video.optString("vid");
        feedBO.feedId = video.optString("feed_id");
        feedBO.titleHint = video.optString("title");
        // Type and style are fixed rather than read from the reply, since this layout describes
        // only short videos.
        feedBO.type = FeedBO.FeedType.SHORT_VIDEO;
        feedBO.feedStyle = "video";
        feedBO.feedCoverUrl = video.optString("image_url");
        feedBO.shortVideoAnimaUrl = video.optString("videoanimation");
        feedBO.width = video.optInt("width");
        feedBO.height = video.optInt("height");
        feedBO.likeCount = video.optLong("like_num");
        feedBO.feedPlaybackDuration = video.optLong("duration");
        feedBO.commentCount = video.optInt("comment_num");
        feedBO.feedPlaybackUrl = video.optString("replay_url");
        // isSample is true when "status" is 0 or missing, and false for any other value.
        feedBO.isSample = video.optInt("status", 0) == 0;
        return feedBO;
    }
}
