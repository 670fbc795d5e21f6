/*
 * Carries one video's data through the app. fromJson fills it from a server JSON object, copy and
 * clone make shallow duplicates, and writeToParcel, the Parcel constructor and CREATOR pass it
 * between Android components. Many server values arrive as int codes or raw strings, and code
 * reads them through small helpers such as isTopVideo, isRankGame or parseTagModels rather than
 * directly. Identity rests on videoId alone, so equals and hashCode treat two records of the same
 * video as equal even when their counters differ, which matters in sets and map keys.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cm.common.util.StringUtil;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.kewlplayer.quality.VideoQualityUrl;
import com.cmcm.shorts.R;
import com.cmcm.user.hostTag.model.TagModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDataInfo implements Parcelable {
    /**
     * 跳舞视频
     */
    public static final String BELONG_TYPE_BODY_DANCE = "bodydance";
    public int videoTime;
    public int playCount;
    public int watchLivePerson;
    public int likeNum;
    public int commentCount;
    public int shareNum;
    public boolean isLiked;
    /**
     * isStatusDefault tests 0 and isStatusLive tests 1, so any other status makes both false.
     */
    public int status;// 视频状态（流）
    /**
     * Raw value of the required "istop" key; read it through isTopVideo, where only 1 counts as
     * top.
     */
    private int isTop;
    public int user_verify_type;//用户认证类型
    public int shopType;
    /**
     * Int code read by isSeller(), where only 1 means true; fromJson never sets it, so it comes
     * only from direct assignment, copy or the Parcel.
     */
    public int isSeller;
    public int shopMsgInterval;
    public String productId;
    public String mActorSex;

    public int activity_type;
    public String activity_id = "";
    public String activity_name = "";

    public String videosrc_lq = ""; //点播低清晰度视频的地址

    /**
     * Filled from the nested "tg_info" object in fromJson; each keeps "" when that object or its
     * key is missing, and hasTgAndroidUrl tests the Android one.
     */
    public String tg_icon = "";
    public String tg_ios_url = "";
    public String tg_android_url = "";
    public String tg_entry_desc = "";

    // 用户等级
    public long mUserLevel;

    public String mArea;
    public String mCountryCode;

    /**
     * im系统类型值为1：为原系统，im值为2：为新系统
     */
    public int mIMType;

    public String distance;
    public int hasSendCastleGift;
    public int isParticipant;
    public String rankgame_id; // 竞赛id

    public int isOfficalLive = 0;
    public String idscore;
    public int shareuv;
    /**
     * Starts at 2 for a plain new object, but fromJson overwrites it with optInt, which yields 0
     * when "gscreen" is absent.
     */
    public int gscreen = 2;
    public double lat;
    public double lnt;

    /**
     * Raw JSON array text from the "impression" key, which parseTagModels parses on demand into
     * name and colour pairs.
     */
    public String tagmodels;

    public boolean hasTwoText;
    public String flag;
    /**
     * Together with isInsVideo, this decides in getQualityUrl whether autoSelect is set; fromJson
     * sets neither.
     */
    public boolean isShortVideo;
    public String hotLabelIcon;
    public int hotValue;
    public boolean isInsVideo;
    public boolean isUploadVideoFlag;

    public String subtitle = "";
    //视频配乐跳舞的音乐名称
    public String mDanceMusicName = "";

    public String detailText = "";
    public String rid = "";
    public int is_vidcon;

    /**
     * Not the same as videoId, which fromJson fills from the "vid" key; this field only travels
     * through the Parcel.
     */
    public String vid = "";
    /** Channel and extra data that go with this video's impression report. */
    public String tracerType;
    public String tracerExtra;

    public String activity_option_id = "";
    public String activity_option_name = "";
    public String activity_option_select = "";

    /**
     * Written with Java serialization in writeToParcel, and copy() shares it rather than
     * duplicating it.
     */
    public GatherMusicBean musicBean; //采音配乐bean

    public int shareType;
    /**
     * 是否是答题卡直播
     * 0为无答题卡，1为有答题
     */
    public int trivia = 0;
    public int triviaLife = 0;
    public boolean jumpDownTime = true;

    public int roomstate;
    /**
     * Filled from the required "vid" key in fromJson; other creators may leave it null, which
     * equals and hashCode accept but isSameVideo does not.
     */
    public String videoId;
    public String userId;
    public String title;
    public String iconUrl;// normal size icon
    public String captureUrl;//video截图
    public String uface;
    public String shareVideoLocalPath;//下载到本地的分享文件
    public String coverPath;
    /**
     * Source for isLocal and for the High entry of getQualityUrl.
     */
    public String videosrc;// 视频播放地址
    public String msgUrl;// 评论服务地址链接
    public String addr;
    public String uname;
    public String shareUrl;// 分享出去以后的链接
    public long startTick;
    public String shopIconUrl;
    public String shopDirectUrl;
    public String shopEntryDec;

    public String smallCover;
    public String topic;
    public String topicId;

    public long mUserExp;
    public long mUserExpForNextLevel;

    public String sid;
    public int longvideo;
    public int vtype;
    public int pos;//播放的视频在列表中的位置

    /**
     * Builds a new list on each call from the tagmodels text. Each array element must be an object
     * with "tag_name" and "tag_color"; for example [{"tag_name":"a","tag_color":"b"}] yields one
     * TagModel named a with colour b. Empty text gives an empty list. A JSON error stops the loop
     * but keeps the entries already added, so a bad third element still returns the first two.
     */
    public final List<TagModel> parseTagModels() {
        List<TagModel> tagModelList = new ArrayList<TagModel>();
        String tagModelsStr = tagmodels;
        if (!StringUtil.isEmpty(tagModelsStr)) {
            try {
                JSONArray jsonArray = new JSONArray(tagModelsStr);
                TagModel tagModel;
                JSONObject jsonObject;
                String tagName;
                String tagColor;
                for (int i = 0; i < jsonArray.length(); i++) {
                    tagModel = new TagModel();

                    jsonObject = jsonArray.getJSONObject(i);
                    tagName = jsonObject.getString("tag_name");
                    tagColor = jsonObject.getString("tag_color");
                    tagModel.tagColor = tagColor;
                    tagModel.tagName = tagName;

                    tagModelList.add(tagModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tagModelList;
    }

    public final boolean isTrivia() {
        return trivia == 1;
    }

    public final boolean isTopVideo() {
        return isTop == 1;
    }

    public final boolean isStatusDefault() {
        return status == 0;
    }

    public final boolean isStatusLive() {
        return status == 1;
    }

    /**
     * A video played from a file on this device rather than from a server.
     */
    public final boolean isLocal() {
        // Any non-null source not starting with "http" counts as local: a source beginning "https"
        // is remote, "/sdcard/v.mp4" is local, and even "" is local, while a null source is not.
        return videosrc != null && !videosrc.startsWith("http");
    }

    public final boolean isSeller() {
        return isSeller == 1;
    }

    /**
     * Only code 2 matches; fromJson uses 1 when "chatSystem" is absent, so a missing key reads as
     * the original system.
     */
    public final boolean isChatSystemTwo() {
        return mIMType == 2;
    }

    public final boolean hasTgAndroidUrl() {
        return !TextUtils.isEmpty(tg_android_url);
    }

    public int isRelation;

    public String belongToType; // 扩展类型分类

    public VideoDataInfo() {

    }

    /**
     * Returns null instead of throwing when parsing fails. The get reads are required: if any of
     * vid, userid, title, vtime, videosource, videocapture, videolength, gzip_msgfile, playnumber,
     * watchnumber, likenum, addr, shareurl, sharenum, status or istop is missing or cannot be
     * converted, a JSONException ends parsing, so callers must check the result for null.
     */
    public static VideoDataInfo fromJson(JSONObject resp) {
        VideoDataInfo info = new VideoDataInfo();
        try {
            info.videoId = resp.getString("vid");
            info.userId = resp.getString("userid");
            info.title = resp.getString("title");
            info.startTick = resp.getLong("vtime");
            info.videosrc = resp.getString("videosource");
            info.captureUrl = resp.getString("videocapture");
            info.videoTime = resp.getInt("videolength");
            info.msgUrl = resp.getString("gzip_msgfile");
            info.playCount = resp.getInt("playnumber");
            info.watchLivePerson = resp.getInt("watchnumber");
            info.likeNum = resp.getInt("likenum");
            info.addr = resp.getString("addr");
            info.shareUrl = resp.getString("shareurl");
            info.shareNum = resp.getInt("sharenum");
            info.status = resp.getInt("status");
            info.isTop = resp.getInt("istop");
            // From here on the reads are optional: optString gives "", and optInt and optLong give
            // 0, when a key is missing, unless a default is passed.
            info.uname = resp.optString("uname");
            info.uface = resp.optString("uface");
            info.user_verify_type = resp.optInt("is_verified");
            info.mActorSex = resp.optString("sex");
            info.roomstate = resp.optInt("roomstate");

            info.shopType = resp.optInt("shopType");
            info.shopIconUrl = resp.optString("shopIcon");
            info.shopDirectUrl = resp.optString("shop_app_android_url");
            info.shopMsgInterval = resp.optInt("shopMsgInterval");
            info.shopEntryDec = resp.optString("shopEntryDec");

            info.mUserLevel = resp.optLong("level");
            info.mUserExp = resp.optLong("cur_exp");
            info.mUserExpForNextLevel = resp.optLong("next_exp");
            info.mArea = resp.optString("area");
            info.mCountryCode = resp.optString("countryCode");

            info.smallCover = resp.optString("smallcover", "");
            info.topic = resp.optString("topic", "");
            // topicid falls back to "0", not "", so an absent topic id is never empty.
            info.topicId = resp.optString("topicid", "0");
            info.mIMType = resp.optInt("chatSystem", 1);
            info.distance = resp.optString("distance", "");
            info.hasSendCastleGift = resp.optInt("hasSendCastleGift");
            info.flag = resp.optString("liveflag");

            // optDouble with no default yields NaN, not 0, when the key is missing or not numeric.
            info.lat = resp.optDouble("lat");
            info.lnt = resp.optDouble("lnt");

            // The has() checks leave defaults alone when a key is absent, so isParticipant stays 0
            // and rankgame_id and hotLabelIcon stay null instead of becoming "".
            if (resp.has("isParticipant")) {
                info.isParticipant = resp.optInt("isParticipant");
            }
            if (resp.has("rankgame_id")) {
                info.rankgame_id = resp.optString("rankgame_id");
            }
            JSONObject tagInfo = resp.optJSONObject("tg_info");
            if (tagInfo != null) {
                info.tg_icon = tagInfo.optString("tg_icon", "");
                info.tg_ios_url = tagInfo.optString("tg_ios_url", "");
                info.tg_android_url = tagInfo.optString("tg_android_url", "");
                info.tg_entry_desc = tagInfo.optString("tg_entry_desc", "");
            }
            info.isOfficalLive = resp.optInt("isOfficalLive");
            info.idscore = resp.optString("idscore", "");
            info.shareuv = resp.optInt("shareuv");
            info.gscreen = resp.optInt("gscreen");
            info.vtype = resp.optInt("vtype");
            // Without "impression", tagmodels stays null, and parseTagModels then passes that null
            // to StringUtil.isEmpty.
            if (resp.has("impression")) {
                info.tagmodels = resp.optString("impression", "");
            }
            info.is_vidcon = resp.optInt("is_vidcon");
            if (resp.has("hot_label_new")) {
                info.hotLabelIcon = resp.optString("hot_label_new");
            }
            // Reset to "" on every parse, so a freshly parsed record offers only the High url in
            // getQualityUrl.
            info.videosrc_lq = "";
            info.trivia = resp.optInt("trivia");

            return info;

        } catch (JSONException e) {
            // Any JSONException here comes from a required read; the half-filled record is dropped
            // and the method returns null below.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Splits a second count into hours, minutes and seconds, each padded to two digits: 3725 gives
     * 01:02:05. Hours do not wrap at 24, so 90000 gives 25:00:00, and Locale.US keeps Western
     * digits whatever the device locale.
     */
    public static String formatDuration(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = (seconds % 3600) % 60;
        String strDuration = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        return strDuration;
    }

    /**
     * A null, empty or whitespace-only title is replaced by the nickname followed by the
     * video_title string resource; a non-blank title comes back untrimmed. A null nickname is
     * joined as the text "null", as Java string concatenation does.
     */
    public static String getTitleOrDefault(Context context, String title, String userNick) {
        if (title == null || title.trim().equals("")) {
            title = userNick + context.getString(R.string.video_title);
        }
        return title;
    }

    /**
     * Unlike equals, this dereferences v2 and v2.videoId, so it throws NullPointerException when
     * either is null; this object's own videoId may be null.
     */
    public final boolean isSameVideo(VideoDataInfo v2) {
        return v2.videoId.equals(videoId);
    }

    /**
     * Shallow copy: strings and musicBean are shared references, and only the fields assigned
     * below carry over, while the rest keep their constructor defaults. A field that must survive
     * copy() or clone() has to be added here as well as to the Parcel methods.
     */
    public final VideoDataInfo copy() {
        VideoDataInfo dest = new VideoDataInfo();
        dest.videoId = videoId;
        dest.userId = userId;
        dest.title = title;
        dest.iconUrl = iconUrl;
        dest.captureUrl = captureUrl;
        dest.coverPath = coverPath;
        dest.videosrc = videosrc;
        dest.startTick = startTick;
        dest.videoTime = videoTime;
        dest.msgUrl = msgUrl;
        dest.playCount = playCount;
        dest.watchLivePerson = watchLivePerson;
        dest.likeNum = likeNum;
        dest.commentCount = commentCount;
        dest.addr = addr;
        dest.shareUrl = shareUrl;
        dest.shareNum = shareNum;
        dest.isLiked = isLiked;
        dest.status = status;
        dest.isTop = isTop;

        dest.uname = uname;
        dest.uface = uface;
        dest.user_verify_type = user_verify_type;
        dest.shopType = shopType;

        dest.shopIconUrl = shopIconUrl;
        dest.shopDirectUrl = shopDirectUrl;
        dest.isSeller = isSeller;
        dest.productId = productId;

        dest.mActorSex = mActorSex;
        dest.belongToType = belongToType;

        dest.roomstate = roomstate;
        dest.shopMsgInterval = shopMsgInterval;
        dest.shopEntryDec = shopEntryDec;
        dest.mUserLevel = mUserLevel;
        dest.mUserExp = mUserExp;
        dest.mUserExpForNextLevel = mUserExpForNextLevel;

        dest.mArea = mArea;
        dest.mCountryCode = mCountryCode;
        dest.smallCover = smallCover;
        dest.topic = topic;
        dest.topicId = topicId;
        dest.mIMType = mIMType;

        dest.tg_icon = tg_icon;
        dest.tg_ios_url = tg_ios_url;
        dest.tg_android_url = tg_android_url;
        dest.tg_entry_desc = tg_entry_desc;

        dest.distance = distance;
        dest.hasSendCastleGift = hasSendCastleGift;
        dest.isParticipant = isParticipant;
        dest.rankgame_id = rankgame_id;
        dest.isOfficalLive = isOfficalLive;
        dest.idscore = idscore;
        dest.shareuv = shareuv;
        dest.gscreen = gscreen;
        dest.vtype = vtype;
        dest.isShortVideo = isShortVideo;
        dest.hasTwoText = hasTwoText;
        dest.flag = flag;
        dest.lat = lat;
        dest.lnt = lnt;
        dest.tagmodels = tagmodels;
        dest.hotLabelIcon = hotLabelIcon;
        dest.hotValue = hotValue;
        dest.isInsVideo = isInsVideo;
        dest.isUploadVideoFlag = isUploadVideoFlag;

        dest.activity_type = activity_type;
        dest.activity_id = activity_id;
        dest.activity_name = activity_name;
        dest.videosrc_lq = videosrc_lq;
        dest.musicBean = musicBean;

        dest.isRelation = isRelation;
        dest.shareType = shareType;
        dest.longvideo = longvideo;
        dest.sid = sid;
        return dest;
    }

    @Override
    public int hashCode() {
        // A null videoId hashes to 0, consistent with equals, where two records with null ids are
        // equal.
        if (videoId == null) {
            return 0;
        }
        return videoId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null and accepts subclasses; TextUtils.equals also counts two null
        // ids as equal.
        if (obj instanceof VideoDataInfo) {
            VideoDataInfo v2 = (VideoDataInfo) obj;
            return TextUtils.equals(v2.videoId, videoId);
        } else {
            return false;
        }
    }

    /**
     * Matches the exact strings "3" through "6" only, so "7", "03" or " 3" give false, as do null
     * and "" through the emptiness check.
     */
    public final boolean isRankGame() {
        if (!TextUtils.isEmpty(rankgame_id)) {// 竞赛 id 为 3 到 6
            if (rankgame_id.equals("3")) {
                return true;
            } else if (rankgame_id.equals("4")) {
                return true;
            } else if (rankgame_id.equals("5")) {
                return true;
            } else if (rankgame_id.equals("6")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when both sources are empty; otherwise it returns a VideoQualityUrl holding the
     * High entry from videosrc, the Low entry from videosrc_lq, or both, with High added first. A
     * record from fromJson with a non-empty "videosource" gives a single High entry. autoSelect is
     * on only for short videos that are not Ins videos.
     */
    public final VideoQualityUrl getQualityUrl() {
        VideoQualityUrl urls = null;
        boolean hasHighLevelUrl = !TextUtils.isEmpty(videosrc);
        boolean hasLowLevelUrl = !TextUtils.isEmpty(videosrc_lq);
        if (hasHighLevelUrl || hasLowLevelUrl) {
            urls = new VideoQualityUrl();
            if (hasHighLevelUrl) {
                urls.addUrl(videosrc, VideoQualityUrl.QualityLevel.High);
            }
            if (hasLowLevelUrl) {
                urls.addUrl(videosrc_lq, VideoQualityUrl.QualityLevel.Low);
            }
            urls.autoSelect = isShortVideo && !isInsVideo;
        }
        return urls;
    }

    /**
     * Delegates to copy() instead of Object.clone, so the declared exception is never thrown here
     * and the same fields are duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    /**
     * The write order is the wire format: the Parcel constructor reads the same fields in this
     * exact sequence with matching types. A field added, removed or moved here must change there
     * at the same spot, or every later read shifts. Booleans go as one byte, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.videoTime);
        dest.writeInt(this.playCount);
        dest.writeInt(this.watchLivePerson);
        dest.writeInt(this.likeNum);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.shareNum);
        dest.writeByte(this.isLiked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.status);
        dest.writeInt(this.isTop);
        dest.writeInt(this.user_verify_type);
        dest.writeInt(this.isSeller);
        dest.writeInt(this.shopType);
        dest.writeInt(this.shopMsgInterval);
        dest.writeString(this.belongToType);
        dest.writeString(this.mActorSex);
        dest.writeString(this.videoId);
        dest.writeString(this.userId);
        dest.writeString(this.title);
        dest.writeString(this.iconUrl);
        dest.writeString(this.captureUrl);
        dest.writeString(this.shareVideoLocalPath);
        dest.writeString(this.coverPath);
        dest.writeString(this.videosrc);
        dest.writeString(this.videosrc_lq);
        dest.writeString(this.addr);
        dest.writeString(this.shareUrl);
        dest.writeString(this.uname);
        dest.writeString(this.uface);
        dest.writeString(this.productId);
        dest.writeString(this.msgUrl);
        dest.writeString(this.shopEntryDec);
        dest.writeString(this.shopIconUrl);
        dest.writeString(this.shopDirectUrl);
        dest.writeString(this.smallCover);
        dest.writeInt(this.roomstate);
        dest.writeLong(this.startTick);
        dest.writeLong(this.mUserLevel);
        dest.writeLong(this.mUserExp);
        dest.writeLong(this.mUserExpForNextLevel);
        dest.writeString(this.mArea);
        dest.writeString(this.mCountryCode);
        dest.writeString(this.topic);
        dest.writeString(this.topicId);
        dest.writeInt(this.mIMType);
        dest.writeString(this.distance);
        dest.writeString(this.tg_icon);
        dest.writeString(this.tg_ios_url);
        dest.writeString(this.tg_android_url);
        dest.writeString(this.tg_entry_desc);
        dest.writeInt(this.hasSendCastleGift);
        dest.writeInt(this.isParticipant);
        dest.writeString(this.rankgame_id);
        dest.writeInt(this.isOfficalLive);
        dest.writeString(this.idscore);
        dest.writeInt(this.shareuv);
        dest.writeInt(this.gscreen);
        dest.writeInt(this.vtype);
        dest.writeByte(this.isShortVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasTwoText ? (byte) 1 : (byte) 0);
        dest.writeString(this.flag);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lnt);
        dest.writeString(this.tagmodels);
        dest.writeInt(this.is_vidcon);
        dest.writeInt(this.isRelation);
        dest.writeString(this.hotLabelIcon);
        dest.writeInt(this.hotValue);
        dest.writeByte(this.isInsVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isUploadVideoFlag ? (byte) 1 : (byte) 0);

        dest.writeString(this.subtitle);
        dest.writeString(this.detailText);
        dest.writeString(this.rid);
        dest.writeString(this.vid);

        dest.writeString(this.activity_id);
        dest.writeString(this.activity_name);
        dest.writeString(this.activity_option_id);
        dest.writeString(this.activity_option_name);
        dest.writeString(this.activity_option_select);

        dest.writeInt(this.activity_type);
        dest.writeString(this.mDanceMusicName);
        // Java serialization inside the Parcel; a null bean is written and read back as null.
        dest.writeSerializable(this.musicBean);
        dest.writeInt(this.shareType);
        dest.writeInt(this.trivia);
        dest.writeInt(this.triviaLife);
        dest.writeByte(jumpDownTime ? (byte) 1 : 0);
        dest.writeInt(this.pos);
        dest.writeInt(this.longvideo);
        dest.writeString(this.sid);

    }

    /**
     * Mirror of writeToParcel, called by CREATOR; any non-zero byte reads as true. Fields that
     * writeToParcel skips, such as tracerType and tracerExtra, come back null.
     */
    protected VideoDataInfo(Parcel in) {
        this.videoTime = in.readInt();
        this.playCount = in.readInt();
        this.watchLivePerson = in.readInt();
        this.likeNum = in.readInt();
        this.commentCount = in.readInt();
        this.shareNum = in.readInt();
        this.isLiked = in.readByte() != 0;
        this.status = in.readInt();
        this.isTop = in.readInt();
        this.user_verify_type = in.readInt();
        this.isSeller = in.readInt();
        this.shopType = in.readInt();
        this.shopMsgInterval = in.readInt();
        this.belongToType = in.readString();
        this.mActorSex = in.readString();
        this.videoId = in.readString();
        this.userId = in.readString();
        this.title = in.readString();
        this.iconUrl = in.readString();
        this.captureUrl = in.readString();
        this.shareVideoLocalPath = in.readString();
        this.coverPath = in.readString();
        this.videosrc = in.readString();
        this.videosrc_lq = in.readString();
        this.addr = in.readString();
        this.shareUrl = in.readString();
        this.uname = in.readString();
        this.uface = in.readString();
        this.productId = in.readString();
        this.msgUrl = in.readString();
        this.shopEntryDec = in.readString();
        this.shopIconUrl = in.readString();
        this.shopDirectUrl = in.readString();
        this.smallCover = in.readString();

        this.roomstate = in.readInt();
        this.startTick = in.readLong();
        this.mUserLevel = in.readLong();
        this.mUserExp = in.readLong();
        this.mUserExpForNextLevel = in.readLong();
        this.mArea = in.readString();
        this.mCountryCode = in.readString();
        this.topic = in.readString();
        this.topicId = in.readString();
        this.mIMType = in.readInt();
        this.distance = in.readString();
        this.tg_icon = in.readString();
        this.tg_ios_url = in.readString();
        this.tg_android_url = in.readString();
        this.tg_entry_desc = in.readString();
        this.hasSendCastleGift = in.readInt();
        this.isParticipant = in.readInt();
        this.rankgame_id = in.readString();
        this.isOfficalLive = in.readInt();
        this.idscore = in.readString();
        this.shareuv = in.readInt();
        this.gscreen = in.readInt();
        this.vtype = in.readInt();
        this.isShortVideo = in.readByte() != 0;
        this.hasTwoText = in.readByte() != 0;
        this.flag = in.readString();
        this.lat = in.readDouble();
        this.lnt = in.readDouble();
        this.tagmodels = in.readString();
        this.is_vidcon = in.readInt();
        this.isRelation = in.readInt();
        this.hotLabelIcon = in.readString();
        this.hotValue = in.readInt();
        this.isInsVideo = in.readByte() != 0;
        this.isUploadVideoFlag = in.readByte() != 0;

        this.subtitle = in.readString();
        this.detailText = in.readString();
        this.rid = in.readString();
        this.vid = in.readString();

        this.activity_id = in.readString();
        this.activity_name = in.readString();
        this.activity_option_id = in.readString();
        this.activity_option_name = in.readString();
        this.activity_option_select = in.readString();

        this.activity_type = in.readInt();
        this.mDanceMusicName = in.readString();
        this.musicBean = (GatherMusicBean) in.readSerializable();
        this.shareType = in.readInt();
        this.trivia = in.readInt();
        this.triviaLife = in.readInt();
        this.jumpDownTime = in.readByte() != 0;
        this.pos = in.readInt();
        this.longvideo = in.readInt();
        this.sid = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling; newArray only allocates,
     * leaving every slot null.
     */
    public static final Parcelable.Creator<VideoDataInfo> CREATOR = new Parcelable.Creator<VideoDataInfo>() {
        public VideoDataInfo createFromParcel(Parcel source) {
            return new VideoDataInfo(source);
        }

        public VideoDataInfo[] newArray(int size) {
            return new VideoDataInfo[size];
        }
    };

}
