/*
 * Models one feed entry: who posted it, its media URLs, counters, PK and vote data, operation
 * settings, tags and attached activities. It crosses process and screen boundaries through one
 * hand-written Parcel layout. equals and hashCode depend only on feedId, so a feed is identified
 * by its id. fillVideoDataInfo and updateFromVideo copy the same 23 fields to and from a
 * VideoDataInfo, so video screens can edit a feed and write the result back.
 */
package com.cmcm.dynamic.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.util.TagMatcher;

import java.util.ArrayList;
import java.util.List;

public class FeedBO implements Parcelable {

    public static final String FEED_STYLE_IMAGE = "image";
    public static final String FEED_STYLE_VIDEO = "video";

    public static final String BELONG_TYPE_BODY_DANCE = "bodydance";

    /**
     * Each constant carries a string val, but parceling stores only the ordinal. Reordering the
     * constants changes what a parceled int means.
     */
    public enum FeedType {
        INS_IMAGE("IMG"),
        INS_VIDEO("VIDEO"),
        REPLAY("REPLAY"),
        SHORT_VIDEO("SHORT_VIDEO"),

        COMMENT("COMMENT");


        FeedType(String val) {
            this.val = val;
        }

        public String val;
    }

    /**
     * May be null. writeToParcel encodes null as -1 and the constructor turns -1 back into null.
     */
    public FeedType type;
    /**
     * The only field equals and hashCode use. Changing it changes the object's identity.
     */
    public String feedId = ""; // updates ID
    public String userId = ""; // 发该动态的用户ID
    public String userAvatarUrl = ""; // 发该动态的用户头像地址 
    public String userName = ""; // 发该动态的用户的昵称 

    public int userVerifyInfo; // 用户认证相关信息
    public int userGender; // 用户性别
    public int userLevel; // 该动态的用户等级 
    public String battleId = ""; // pk赛id
    public String battleName = ""; // pk赛名字 
    public String battleImage1 = ""; // pk赛图片1
    public String battleImage2 = ""; // pk赛图片2
    public String excellentImage1 = "";// 优质图片地址1
    public String excellentImage2 = "";// 优质图片地址2
    public String excellentWebp1 = "";// webp地址1
    public String excellentWebp2 = "";// webp地址2
    public String battleGold = ""; // 该pk赛的金币数量
    public String battleCount = ""; // pk赛的总赛事数
    public String activityId = ""; // 投票id
    public String activityName = ""; // 投票主题
    public String activityOptionName = "";// 投票项名称
    public String activityOptionId = ""; // 投票项Id
    public String activityOptionSelect = ""; // 投票选项选择
    public String belongToId = ""; // 所属的直播/视频录像id
    /**
     * Compared with BELONG_TYPE_BODY_DANCE by isBodyDance.
     */
    public String belongToType = "";
    public int activityType; // 活动动态类型
    public int battleType; // 活动视频的类型
    public long oriTime; // 动态生成的原始时间 Timestamp
    public long publishTime;// 发表动态时间 Timestamp
    public long browseCount; // 动态浏览量
    public long likeCount; // 动态点赞数
    public long commentCount; // 评论数
    public boolean isLiked; // 当前用户是否点赞
    public boolean isAddComment;// 是否可以评论
    /**
     * Not initialized, so it is null until it is set or read from a parcel.
     */
    public List<LikeBO> topLikeBOs; // 点赞详细信息
    public List<CommentBO> topCommentBOs; // 评论详细信息
    /**
     * Starts non-null, but a parcel round trip of a null value restores null. hasGatherMusic
     * checks for that.
     */
    public GatherMusicBean gatherMusicBean = new GatherMusicBean(); // 动态音乐信息
    public String communityId = "";
    public String coumunityLevel = "";
    public String communityTitle = "";
    public String reportActId = "";

    /**
     * Starts at -1, unlike the other int fields, which start at 0.
     */
    public int mAdSubType = -1;
    public String mAdCommunityId = "";

    public String resourceId = ""; // 该动态对应直播房间Id 或录制的视频Id
    public String c = ""; // the feed's "c" value as the server sends it
    public String d = ""; // the feed's "d" value as the server sends it
    public String titleHint = ""; // 动态文本提示
    public String feedCoverUrl = ""; // 动态封面图片url
    public String feedPlaybackUrl = ""; // 动态播放地址url
    public String feedPlaybackUrlLQ = ""; // 动态低质量播放地址url
    public String feedShareUrl = ""; // 动态分享的视频地址
    public long feedPlaybackDuration; // 动态播放视频时长
    public long feedWatchNum; // 动态视频观看数量
    private boolean isOnline; // 该房间用户是否在线
    public List<TagMatcher.Tag> nameTagList; // 用户昵称列表

    public String shortVideoAnimaUrl = ""; // 小视频动图地址
    /**
     * Parceled as a string list. After a round trip it can be null if null was written.
     */
    public List<String> shortLocalVideoCoverPaths = new ArrayList<>(); // 小视频本地封面路径

    public int width;// 封面图宽
    public int height;// 封面图高

    public String operateCountryCode = ""; // 运营国家码
    public String operateUrl = ""; // 运营URL
    public String operateSource = ""; // 运营入口
    public String operateAnimation = "";// 动画url
    public String operateType = ""; // 运营类型
    public String operateStyle = ""; // 运营样式
    public int operateWidth;// 动画配置宽
    public int operateHeight;// 动画配置高

    public int shareNum; // 分享总数
    public int isRelation; // 个人跟用户本身是否关注

    public String operateIndex = "";

    public String feedStyle = ""; // 图片、视频动态类型标签
    public int count;

    public String shortVideoTag = ""; // 小视频标签
    /**
     * Private with no accessor here. Only the parcel round trip reads or writes it.
     */
    private String musicId;// 音乐Id

    public String extra1 = "";
    public String extra2 = "";

    public String rid = ""; // 用户动态关联Rid

    public boolean isSample = false;

    public int share; // 分享数
    public int isCommentAllowed; // 是否允许评论

    //为了区分feed是否为上传的视频
    public boolean isUploadVideo;
    public List<FollowNameTag> followNameTags; //关注用户昵称tag
    public List<TagMatcher.Tag> tagList; //标签列表
    /**
     * Searched in list order by getTriviaActivity and getMillionDanceActivity.
     */
    public List<ActivityBO> activityBOS;
    public int longvideo; //是否为长视频


    public int mPermissionType = 0;
    public String mTitle = "";

    public FeedBO() {

    }

    public final String getFeedId() {
        return feedId;
    }

    public final long getLikeCount() {
        return likeCount;
    }

    public final void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public final long getCommentCount() {
        return commentCount;
    }

    public final void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public final boolean isLiked() {
        return isLiked;
    }

    public final void setLiked(boolean liked) {
        isLiked = liked;
    }

    /**
     * Returns the field itself, so callers that change the list change this feed.
     */
    public final List<LikeBO> getTopLikeBOs() {
        return topLikeBOs;
    }

    public final List<CommentBO> getTopCommentBOs() {
        return topCommentBOs;
    }

    /**
     * Calls equals on the constant, so a null belongToType gives false instead of throwing.
     */
    public final boolean isBodyDance() {
        return BELONG_TYPE_BODY_DANCE.equals(belongToType);
    }

    public final boolean hasGatherMusic() {
        return gatherMusicBean != null;
    }

    /**
     * Returns null if the list is null or empty, or if no element has type 10. Otherwise it
     * returns the first match, so later entries of the same type are never returned. Elements must
     * be non-null.
     */
    public final ActivityBO getTriviaActivity() {
        if (activityBOS == null || activityBOS.isEmpty()) {
            return null;
        }
        for (ActivityBO activityBO : activityBOS) {
            if (activityBO.type == ActivityBO.TRIVIA) {
                return activityBO;
            }
        }
        return null;
    }

    /**
     * Works like getTriviaActivity but matches type 7. If the list holds types [10, 7, 7], it
     * returns the element at index 1.
     */
    public final ActivityBO getMillionDanceActivity() {
        if (activityBOS == null || activityBOS.isEmpty()) {
            return null;
        }
        for (ActivityBO activityBO : activityBOS) {
            if (activityBO.type == ActivityBO.MILLION_DANCE) {
                return activityBO;
            }
        }
        return null;
    }

    /**
     * Two feeds are equal exactly when their feedIds match. TextUtils.equals treats two null ids
     * as equal, so any two feeds with null ids compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FeedBO)) {
            return false;
        }
        FeedBO o = (FeedBO) obj;
        return TextUtils.equals(this.feedId, o.feedId);
    }

    /**
     * Matches equals: equal feedIds give equal hashes, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return feedId != null ? feedId.hashCode() : 0;
    }

    /**
     * Reads every field in the exact order writeToParcel writes it. Adding a field means inserting
     * a read and a write at the same position. A mismatch shifts every later value into the wrong
     * field.
     */
    protected FeedBO(Parcel in) {
        int tmpType = in.readInt();
        // -1 stands for null. Any other value indexes values(), so 3 becomes SHORT_VIDEO.
        type = tmpType == -1 ? null : FeedType.values()[tmpType];
        feedId = in.readString();
        userId = in.readString();
        userAvatarUrl = in.readString();
        userName = in.readString();
        battleId = in.readString();
        battleName = in.readString();
        battleImage1 = in.readString();
        battleImage2 = in.readString();
        excellentImage1 = in.readString();
        excellentImage2 = in.readString();
        excellentWebp1 = in.readString();
        excellentWebp2 = in.readString();
        battleGold = in.readString();
        battleCount = in.readString();
        activityId = in.readString();
        activityName = in.readString();
        activityOptionName = in.readString();
        activityOptionId = in.readString();
        activityOptionSelect = in.readString();
        belongToId = in.readString();
        belongToType = in.readString();
        activityType = in.readInt();
        battleType = in.readInt();
        userVerifyInfo = in.readInt();
        userGender = in.readInt();
        userLevel = in.readInt();
        oriTime = in.readLong();
        publishTime = in.readLong();
        browseCount = in.readLong();
        likeCount = in.readLong();
        commentCount = in.readLong();
        isLiked = in.readByte() != 0;
        isAddComment = in.readByte() != 0;
        // Returns null when a null list was written, so these lists are not guaranteed non-null
        // after parceling.
        topLikeBOs = in.createTypedArrayList(LikeBO.CREATOR);
        topCommentBOs = in.createTypedArrayList(CommentBO.CREATOR);
        // Uses Java serialization, so the parcel holds a serialized copy, and a null written here
        // comes back as null.
        gatherMusicBean = (GatherMusicBean) in.readSerializable();
        resourceId = in.readString();
        c = in.readString();
        d = in.readString();
        titleHint = in.readString();
        feedCoverUrl = in.readString();
        feedPlaybackUrl = in.readString();
        feedShareUrl = in.readString();
        feedPlaybackDuration = in.readLong();
        feedWatchNum = in.readLong();
        isOnline = in.readByte() != 0;
        shortVideoAnimaUrl = in.readString();
        shortLocalVideoCoverPaths = in.createStringArrayList();
        width = in.readInt();
        height = in.readInt();
        operateCountryCode = in.readString();
        operateUrl = in.readString();
        operateSource = in.readString();
        operateAnimation = in.readString();
        operateType = in.readString();
        operateStyle = in.readString();
        operateWidth = in.readInt();
        operateHeight = in.readInt();
        shareNum = in.readInt();
        isRelation = in.readInt();
        operateIndex = in.readString();
        feedStyle = in.readString();
        count = in.readInt();
        shortVideoTag = in.readString();
        extra1 = in.readString();
        extra2 = in.readString();
        rid = in.readString();
        isSample = in.readByte() != 0;
        followNameTags = in.createTypedArrayList(FollowNameTag.CREATOR);
        tagList = in.createTypedArrayList(TagMatcher.Tag.CREATOR);
        nameTagList = in.createTypedArrayList(TagMatcher.Tag.CREATOR);
        isUploadVideo = in.readByte() != 0;
        share = in.readInt();
        isCommentAllowed = in.readInt();
        feedPlaybackUrlLQ = in.readString();
        musicId = in.readString();
        communityId = in.readString();
        coumunityLevel = in.readString();
        communityTitle = in.readString();
        reportActId = in.readString();
        mAdSubType = in.readInt();
        mAdCommunityId = in.readString();
        mTitle = in.readString();
        mPermissionType = in.readInt();
        // Each ActivityBO parcels only type, img and content. Its Gson-only data is not part of
        // the layout.
        activityBOS = in.createTypedArrayList(ActivityBO.CREATOR);
        longvideo = in.readInt();
    }

    /**
     * Must stay in step with the parcel constructor. Types, sizes and order line up one to one,
     * for example writeLong here with readLong there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes -1 for a null type, so the constructor can tell null apart from INS_IMAGE,
        // ordinal 0.
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeString(feedId);
        dest.writeString(userId);
        dest.writeString(userAvatarUrl);
        dest.writeString(userName);
        dest.writeString(battleId);
        dest.writeString(battleName);
        dest.writeString(battleImage1);
        dest.writeString(battleImage2);
        dest.writeString(excellentImage1);
        dest.writeString(excellentImage2);
        dest.writeString(excellentWebp1);
        dest.writeString(excellentWebp2);
        dest.writeString(battleGold);
        dest.writeString(battleCount);
        dest.writeString(activityId);
        dest.writeString(activityName);
        dest.writeString(activityOptionName);
        dest.writeString(activityOptionId);
        dest.writeString(activityOptionSelect);
        dest.writeString(belongToId);
        dest.writeString(belongToType);
        dest.writeInt(activityType);
        dest.writeInt(battleType);
        dest.writeInt(userVerifyInfo);
        dest.writeInt(userGender);
        dest.writeInt(userLevel);
        dest.writeLong(oriTime);
        dest.writeLong(publishTime);
        dest.writeLong(browseCount);
        dest.writeLong(likeCount);
        dest.writeLong(commentCount);
        // Booleans take one byte each, 1 for true and 0 for false.
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeByte((byte) (isAddComment ? 1 : 0));
        dest.writeTypedList(topLikeBOs);
        dest.writeTypedList(topCommentBOs);
        // GatherMusicBean has to be Serializable for this call to compile.
        dest.writeSerializable(gatherMusicBean);
        dest.writeString(resourceId);
        dest.writeString(c);
        dest.writeString(d);
        dest.writeString(titleHint);
        dest.writeString(feedCoverUrl);
        dest.writeString(feedPlaybackUrl);
        dest.writeString(feedShareUrl);
        dest.writeLong(feedPlaybackDuration);
        dest.writeLong(feedWatchNum);
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeString(shortVideoAnimaUrl);
        dest.writeStringList(shortLocalVideoCoverPaths);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(operateCountryCode);
        dest.writeString(operateUrl);
        dest.writeString(operateSource);
        dest.writeString(operateAnimation);
        dest.writeString(operateType);
        dest.writeString(operateStyle);
        dest.writeInt(operateWidth);
        dest.writeInt(operateHeight);
        dest.writeInt(shareNum);
        dest.writeInt(isRelation);
        dest.writeString(operateIndex);
        dest.writeString(feedStyle);
        dest.writeInt(count);
        dest.writeString(shortVideoTag);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(rid);
        dest.writeByte((byte) (isSample ? 1 : 0));
        dest.writeTypedList(followNameTags);
        dest.writeTypedList(tagList);
        dest.writeTypedList(nameTagList);
        dest.writeByte((byte) (isUploadVideo ? 1 : 0));
        dest.writeInt(share);
        dest.writeInt(isCommentAllowed);
        dest.writeString(feedPlaybackUrlLQ);
        dest.writeString(musicId);
        dest.writeString(communityId);
        dest.writeString(coumunityLevel);
        dest.writeString(communityTitle);
        dest.writeString(reportActId);
        dest.writeInt(mAdSubType);
        dest.writeString(mAdCommunityId);
        dest.writeString(mTitle);
        dest.writeInt(mPermissionType);
        dest.writeTypedList(activityBOS);
        dest.writeInt(longvideo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeedBO> CREATOR = new Creator<FeedBO>() {
        @Override
        public FeedBO createFromParcel(Parcel in) {
            return new FeedBO(in);
        }

        @Override
        public FeedBO[] newArray(int size) {
            return new FeedBO[size];
        }
    };

    /**
     * The reverse of fillVideoDataInfo: takes the same fields back from info, after the video was
     * edited.
     */
    public final void updateFromVideo(VideoDataInfo info) {
        // Overwrites feedId, which changes equals and hashCode. Call it only on a feed that is not
        // being held in a hash-based collection.
        activityId = info.activity_id;
        activityName = info.activity_name;
        activityOptionId = info.activity_option_id;
        activityOptionName = info.activity_option_name;
        activityOptionSelect = info.activity_option_select;
        activityType = info.activity_type;
        // subtitle maps back to extra1 and detailText to extra2, the reverse of the mapping in
        // fillVideoDataInfo.
        extra1 = info.subtitle;
        extra2 = info.detailText;
        feedCoverUrl = info.captureUrl;
        feedId = info.videoId;
        feedPlaybackUrl = info.videosrc;
        feedPlaybackUrlLQ = info.videosrc_lq;
        feedShareUrl = info.shareUrl;
        oriTime = info.startTick;
        rid = info.rid;
        titleHint = info.title;
        userAvatarUrl = info.uface;
        userId = info.userId;
        // The cast narrows info.mUserLevel to int, while fillVideoDataInfo assigns the int back
        // without a cast.
        userLevel = (int) info.mUserLevel;
        userName = info.uname;
        userVerifyInfo = info.user_verify_type;
        longvideo = info.longvideo;
        resourceId = info.sid;
    }

    /**
     * Copies 23 feed fields onto the given info. Fields it does not name, such as likeCount or
     * type, leave info as they were.
     */
    public final void fillVideoDataInfo(VideoDataInfo info) {
        info.activity_id = activityId;
        info.activity_name = activityName;
        info.activity_option_id = activityOptionId;
        info.activity_option_name = activityOptionName;
        info.activity_option_select = activityOptionSelect;
        info.activity_type = activityType;
        // extra1 feeds subtitle and extra2 feeds detailText. updateFromVideo depends on this same
        // pairing.
        info.subtitle = extra1;
        info.detailText = extra2;
        info.captureUrl = feedCoverUrl;
        info.videoId = feedId;
        info.videosrc = feedPlaybackUrl;
        info.videosrc_lq = feedPlaybackUrlLQ;
        info.shareUrl = feedShareUrl;
        info.startTick = oriTime;
        info.rid = rid;
        info.title = titleHint;
        info.uface = userAvatarUrl;
        info.userId = userId;
        info.mUserLevel = userLevel;
        info.uname = userName;
        info.user_verify_type = userVerifyInfo;
        info.longvideo = longvideo;
        info.sid = resourceId;
    }

    /**
     * Returns a new VideoDataInfo whose only fields set from the feed are those fillVideoDataInfo
     * copies. The rest keep VideoDataInfo's defaults.
     */
    public final VideoDataInfo toVideoDataInfo() {
        VideoDataInfo dataInfo = new VideoDataInfo();
        fillVideoDataInfo(dataInfo);
        return dataInfo;
    }

    /**
     * A name and uid pair, kept in followNameTags and parceled as name first, then uid.
     */
    public static class FollowNameTag implements Parcelable {

        public String name;
        public String uid;

        public FollowNameTag() {
        }

        /**
         * The parameters come in the order uid, name, which is the reverse of the field and parcel
         * order.
         */
        public FollowNameTag(String uid, String name) {
            this.name = name;
            this.uid = uid;
        }

        /**
         * Reads name, then uid, matching writeToParcel.
         */
        protected FollowNameTag(Parcel in) {
            name = in.readString();
            uid = in.readString();
        }

        /**
         * Compares name and uid, with nulls allowed on either side. Two tags equal each other only
         * when both fields match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FollowNameTag)) {
                return false;
            }

            FollowNameTag that = (FollowNameTag) o;

            if (name != null ? !name.equals(that.name) : that.name != null) {
                return false;
            }
            return uid != null ? uid.equals(that.uid) : that.uid == null;

        }

        /**
         * Combines the field hashes as 31 * name hash + uid hash, with null counted as 0. For
         * example, name null and uid "a" gives 31*0 + 97 = 97.
         */
        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (uid != null ? uid.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(uid);
        }

        public static final Creator<FollowNameTag> CREATOR = new Creator<FollowNameTag>() {
            @Override
            public FollowNameTag createFromParcel(Parcel in) {
                return new FollowNameTag(in);
            }

            @Override
            public FollowNameTag[] newArray(int size) {
                return new FollowNameTag[size];
            }
        };
    }
}
