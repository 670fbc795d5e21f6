/*
 * Holds one user's account and profile data and moves it between the server's JSON, an in-app JSON
 * string, Android parcels and plain copies. fromJson unwraps a response into data.user (or data
 * alone), hands user_info to fromUserJson for the scalar fields, then fills counts, posters, split
 * lists and money fields; toJsonObject writes the same nested shape back. The Parcel constructor
 * and writeToParcel read and write fields in one fixed order, so the two must change together.
 * Static helpers decode four-character flag strings, pair follow-type codes, choose gender, level
 * and verified icons, and map loginType.value to login-source and tracer codes.
 */
package com.cmcm.user.account;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alterel.base.crash.MyCrashHandler;
import com.cm.common.common.BaseUtils;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.util.AccountUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Data Model
 * 
 */
public class AccountInfo implements Parcelable {
    /**
     * Shared by every instance and appended to the crash report that reportAccount raises for an
     * unknown login type; whatever last assigned it is what gets reported.
     */
    public static String saveUserResp = "";

    /**
     * Starts at 100, which reportAccount maps to tracer code 4; fromUserJson overwrites the value
     * with "reg_type", or 0 when that key is absent, and toJsonObject writes it back under the
     * same key. copy() duplicates it through loginType.copy(), so it must not be null there.
     */
    public ILoginRunner.LOGIN_TYPE loginType = new ILoginRunner.LOGIN_TYPE(100);

    /** server assign */
    public String uid = "";

    /** user nick name */
    public String nickName = "";

    /** user head image url */
    public String headImgUrl = "";

    /**
     * Filled from "big_face" (empty when absent) and written back under that key by toJsonObject.
     */
    public String bigHeadImgUrl = "";

    /** user sign */
    public String sign = "";

    /**
     * fromUserJson fills it from the "mobile" key.
     */
    public String mPhone = "";

    /**
     * Serialized into JSON and the parcel like any other field; reportAccount blanks it only on
     * the copy it puts into a crash report, never on the account itself.
     */
    public String mPassword = "";

    /**
     * Read from and written to "follow_num" inside user_info.
     */
    public int mFollowCount = 0;

    /** user money */
    public double money = 0;

    /** user currency */
    public double currency = 0;

    /**
     * Read with optDouble and a default of 0, so a missing or non-numeric value leaves zero.
     */
    public double exchange = 0;

    /** user email */
    public String email = "";

    /** 认证信息 */
    public String verified_info = "";

    /**
     * Filled from "suggest_name"; copied and parceled, but toJsonObject does not write it.
     */
    public String suggestName = "";

    /**
     * Defaults to 2 both here and in fromUserJson; only the value CODE_VERIFIED_VERIFIED (21)
     * counts as verified for getVerifiedIcon, isOfficialVerified and isVerified.
     */
    public int is_verified = 2;

    /**
     * Kept as a string, unlike is_verified, and stored under the same key name in JSON.
     */
    public String star_is_verified = "0";

    /**
     * Read from "msgnum" with a default of 0.
     */
    public int msgnum = 0;

    /** 点赞数 */
    public String praises = "";

    /** 新 token 刷新码 */
    public String mRefreshCode = "";
    
    /**
     * Like mPassword and mRefreshCode, it is cleared on the copy that reportAccount sends with a
     * crash report.
     */
    public String mLoginOrRegisterCode = "";

    /** user birthday */
    public String birthday = "";

    /** user gender */
    public String gender = "-1";

    /** user follower */
    public int follower;

    /** user following */
    public int following;

    /** user country */
    public String mCountry = "";

    /** registTime */
    public String regTime = "";

    /** isActivate */
    public boolean isActivate;

    /** follow Type */
    public int followType = 0;

    /** fans have been't apply */
    public int isApplyFollow = 0;

    /**
     * Not set by fromJson or fromUserJson; it travels only through copy() and the parcel.
     */
    public String rawMsg;

    /** invenToken */
    public String innerToken = "";

    /**
     * Travels only through the parcel, as does innerToken; neither the JSON form nor copy()
     * carries it.
     */
    public String innerTokenExt = "";

    /** user level */
    public long mUserLevel;

    /** user total exp from server */
    public long mUserExp;

    /** user exp for next level from server */
    public long mUserExpForNextLevel;

    /** user exp for current level */
    public long mStartExpForCurrentLevel;

    /** 该用户是否被登陆用户屏蔽 */
    public int blockState = 0;

    /**
     * Carried by copy() and the parcel, but fromUserJson does not set it and toJsonObject does not
     * write it.
     */
    public boolean isFollow;

    /** 地区的国家编码 */
    public String countryCode;

    /** 封图 */
    public String bigCover;

    /** 封图 */
    public String cover;

    /**
     * Filled from "big_game_cover" and written back under that key.
     */
    public String gameBigCover;

    /**
     * Filled from "game_cover", empty when absent.
     */
    public String gameCover;

    /**
     * Read from "new_is_seller", 0 when absent.
     */
    public int isNewSeller = 0;

    /**
     * Read from "isbindthird", 0 when absent.
     */
    public int isBindThird = 0;

    /** 管理员 */
    public int isAdmin = 0;

    /** 被官方站内封 */
    public int isForbidByAdmin = 0;

    /** 官方认证 */
    public int starInfo = 0;

    /** 直播状态 */
    public boolean isLiving = false;
    
    /* 游戏直播状态 */
    public int game_live;
    
    /**渠道类型**/
    public int selchannel;

    /**
     * A flag string in which index i holds '1' when that prerogative is held;
     * hasGuardianPrerogative reads index 0, so "1000" means guardian and "" (the fromUserJson
     * default) means none.
     */
    public String prerogativeStr;

    /** star 签到 */
    public int checkStatus = 0;

    /** 录像数 */
    public int count;

    /** 直播数 */
    public int livesCount;

    /** 回放数 */
    public int replayCount;

    /** 好友数 */
    public int friendCount;

    /** 盈利数 */
    public int earningsCount;

    /**
     * When fromUserJson is called with from == 1 it holds the server's "qilei"; otherwise it is
     * derived as mUserLevel XOR crc32(uid), so XOR-ing it again with the same CRC gives the level
     * back.
     */
    public long mLevelCheckSum;

    /** 类似vip */
    public int isVip;
    
    /**
     * Holds VIP_GET_GOLD or VIP_NO_GOLD, read from "hasDailyCoin" with VIP_NO_GOLD as the default.
     */
    public int isHasDailyGold;
    
    /**
     * Read from "gold" in user_info, 0 when absent.
     */
    public int gold;

    /**
     * These four come from user_info keys of the same names and are written back under them.
     */
    public String anchor_level_name;
    public int anchor_level;
    public int is_open;
    public int is_exchange;
    

    /**
     * Compared by the static isLiving(int); the boolean field isLiving is a separate value.
     */
    public static final int IS_LIVING = 1;

    public static final int IS_NOT_LIVING = 0;

    /**
     * isVip() is true only for VIP; fromUserJson falls back to NOT_VIP when "isVIP" is absent.
     */
    public static final int NOT_VIP = 0;

    public static final int VIP = 1;
    
    /**
     * The two values of isHasDailyGold.
     */
    public static final int VIP_GET_GOLD = 1;
    
    public static final int VIP_NO_GOLD = 0;
    
    public int access_count_total;  //累计播放次数
    
    public int access_count_add;  //新增播放次数

    public static final int IS_MYSELF = 2;

    public static final int HAS_BLOCKED = 1;

    public static final int HAS_NOT_BLOCKED = 0;

    /**
     * Follow-relation codes kept in followType; toggleFollowType and getOppositeFollowType pair 01
     * with 04 and 02 with 03.
     */
    public static final int FOLLOW_TYPE_01 = 50001;

    public static final int FOLLOW_TYPE_02 = 50003;

    public static final int FOLLOW_TYPE_03 = 50008;

    public static final int FOLLOW_TYPE_04 = 50009;
    
    /**
     * Not handled by toggleFollowType or getOppositeFollowType, which both turn it into
     * FOLLOW_TYPE_04.
     */
    public static final int FOLLOW_TYPE_05 = 65532;

    /**
     * Values of blockState; fromUserJson uses BSTATE_BLOCK_UNKNOWN when "blockState" is missing.
     */
    public static final int BSTATE_BLOCK = 2;

    public static final int BSTATE_UNBLOCK = 1;

    public static final int BSTATE_BLOCK_UNKNOWN = 0;

    public static final int IS_ADMIN = 1;

    public static final int IS_NOT_ADMIN = 0;

    /**
     * Matched by isAdminForbidden against isForbidByAdmin-style values.
     */
    public static final int ADMIN_FORBID = 1;

    public static final int ADMIN_UN_FORBID = 0;

    /**
     * starInfo equals this for isStar to return true.
     */
    public static final int IS_STAR = 1;

    /**
     * The only is_verified value treated as verified; 0 is the plain value.
     */
    public static final int CODE_VERIFIED_VERIFIED = 21;

    public static final int CODE_VERIFIED_NORMAL = 0;

    /**
     * Static but not final, and returned by getVerifiedIcon for every unverified code, so any
     * assignment to it changes what all callers receive.
     */
    public static int VERIFIED_IMG_NONE = -1;

    /**
     * Style selectors for getGenderIcon; GENDER_WHITE (2) has no branch of its own there and gets
     * the default man or woman drawable.
     */
    public static final int GENDER_RED = 1;

    public static final int GENDER_WHITE = 2;

    public static final int GENDER_WHITE_BIG = 3;

    public static final int GENDER_ANCHOR_DIALOG = 4;

    public static final int GENDER_ANCHOR = 5;

    public static final int IV_NO_VERIFIED = 0;

    public static final int IV_FB_VERIFIED = 1;

    public static final int IV_NO_SURE = 2;

    public static final int IV_BACKGROUND_VERIFIED = 3;

    public static final int IV_BACKGROUND_HEADER = 4;

    public static final int IV_BACKGROUND_RETNET = 5;

    public static final int IV_BACKGROUND_TALENT = 6;

    public static final int IV_BACKGROUND_STAR = 7;

    public static final int IV_RICH_COMMON = 8;

    public static final int IV_BIGRICH_COMMON = 9;

    public static final int IV_DIAMOND = 10;
    
    public static final int IV_GAMEER = 11;

    public static final int PREROGATIVE_NULL = -1;

    public static final int PREROGATIVE_GUARDIN = 1;

    public static final int PREROGATIVE_WEEK_REWARD = 2;

    public static final int PREROGATIVE_DAY_REWARD = 3;

    public static final int PREROGATIVE_CHAT_MESSAGE = 4;

    public static final int PREROGATIVE_FIRST_GIFT = 5;

    public static final int BIG_HEAD_SIZE = 720;

    public static final int FORMAL_HEAD_SIZE = 200;
    
    /**
     * Read from the user object, not from user_info; 1 means creator for isMusicCreator.
     */
    public int is_music_creator;

    public boolean isMusicCreator() {
        return is_music_creator == 1;
    }

    /**
     * Returns a drawable resource id only for code 21; every other code gives VERIFIED_IMG_NONE
     * (-1), so a caller must check for -1 before using the result as a resource.
     */
    public static int getVerifiedIcon(int isVerified) {
        return isVerified == CODE_VERIFIED_VERIFIED ? R.mipmap.icon_cheez_verified : VERIFIED_IMG_NONE;
    }

    /**
     * True for the official verification code, the one that shows the verified icon.
     */
    public static boolean isOfficialVerified(int isVerified) {
        return isVerified == CODE_VERIFIED_VERIFIED;
    }

    /**
     * Compares the int field isVip (the method shares its name) with VIP, so any value other than
     * 1 reads as not VIP.
     */
    public boolean isVip() {
        return isVip == AccountInfo.VIP;
    }

    /**
     * Rebuilds an account from a parcel by reading each field in exactly the order writeToParcel
     * writes it; adding, removing or reordering a field on one side without the other shifts every
     * later read onto the wrong data.
     */
    protected AccountInfo(Parcel in) {
        // loginType is itself Parcelable, so it is read with its own class loader before any plain
        // field.
        loginType = in.readParcelable(ILoginRunner.LOGIN_TYPE.class.getClassLoader());
        uid = in.readString();
        nickName = in.readString();
        headImgUrl = in.readString();
        bigHeadImgUrl = in.readString();
        sign = in.readString();
        mPhone = in.readString();
        mPassword = in.readString();
        mCountry = in.readString();
        gender = in.readString();
        mFollowCount = in.readInt();
        following = in.readInt();
        follower = in.readInt();
        count = in.readInt();
        livesCount = in.readInt();
        replayCount = in.readInt();
        gold = in.readInt();
        money = in.readDouble();
        currency = in.readDouble();
        exchange = in.readDouble();
        email = in.readString();
        is_verified = in.readInt();
        star_is_verified = in.readString();
        msgnum = in.readInt();
        praises = in.readString();
        mRefreshCode = in.readString();
        mLoginOrRegisterCode = in.readString();
        birthday = in.readString();
        verified_info = in.readString();
        suggestName = in.readString();
        regTime = in.readString();
        // Booleans are carried as one byte, 1 for true and 0 for false, mirroring writeToParcel.
        isActivate = in.readByte() != 0;
        followType = in.readInt();
        isApplyFollow = in.readInt();
        rawMsg = in.readString();
        innerToken = in.readString();
        innerTokenExt = in.readString();
        mUserLevel = in.readLong();
        mUserExp = in.readLong();
        mUserExpForNextLevel = in.readLong();
        mStartExpForCurrentLevel = in.readLong();
        blockState = in.readInt();
        isFollow = in.readByte() != 0;
        countryCode = in.readString();
        bigCover = in.readString();
        cover = in.readString();
        gameBigCover = in.readString();
        gameCover = in.readString();
        isNewSeller = in.readInt();
        isBindThird = in.readInt();
        isAdmin = in.readInt();
        isForbidByAdmin = in.readInt();
        isLiving = in.readByte() != 0;
        starInfo = in.readInt();
        checkStatus = in.readInt();
        mLevelCheckSum = in.readLong();
        isVip = in.readInt();
        isHasDailyGold = in.readInt();
        anchor_level_name = in.readString();
        anchor_level = in.readInt();
		is_open = in.readInt();
		is_exchange = in.readInt();
        game_live = in.readInt();
        selchannel = in.readInt();
        prerogativeStr = in.readString();
        friendCount = in.readInt();
        // Rebuilds PosterItem entries through their CREATOR, matching the writeTypedList call on
        // the write side.
        mPosterList = in.createTypedArrayList(PosterItem.CREATOR);
        mInterestsList = in.createStringArrayList();
        mWorkExpList = in.createStringArrayList();
        mSchoolExpList = in.createStringArrayList();
        isHideLocation = in.readByte() != 0;
        isHideInterest = in.readByte() != 0;
        isHideBirthday = in.readByte() != 0;
        isHideSchool = in.readByte() != 0;
        isHideWork = in.readByte() != 0;
        work = in.readString();
        school = in.readString();
        short_id = in.readString();
        age = in.readString();
        get_form_profile = in.readByte() != 0;
        data_from = in.readInt();
        country = in.readString();
        city = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        star = in.readInt();
        thirdname = in.readString();
        earningsCount = in.readInt();
        shareUrl = in.readString();
        access_count_total = in.readInt();
        access_count_add = in.readInt();
        show_daily_dot = in.readInt();
        is_show_profile_code = in.readInt();
        longvideo = in.readInt();
        money_voucher = in.readString();
        money_total = in.readString();
        is_music_creator = in.readInt();
    }
    
    /**
     * Picks a source code from two flag strings with a fixed priority: w index 0, 1, 2, then m
     * index 1, then w index 3. For example w = "0100" gives 2 whatever m holds, while w = "" and m
     * = "0100" gives 4. Both empty, or no matching flag, gives -1.
     */
    public static int getLoginSource(String mRegisterType, String wRegisterType) {
    	if (TextUtils.isEmpty(mRegisterType) && TextUtils.isEmpty(wRegisterType)) {
    		return -1;
    	} else if (isFlagSet(wRegisterType, 0)) {
    		return 1;
    	} else if (isFlagSet(wRegisterType, 1)) {
    		return 2;
    	} else if (isFlagSet(wRegisterType, 2)) {
    		return 3;
    	} else if (isFlagSet(mRegisterType, 1)) {
    		return 4;
    	} else if (isFlagSet(wRegisterType, 3)) {
    		return 5;
    	} else {
    		return -1;
    	}
    }
    
    /**
     * True only when the character at flagIndex is '1'; an empty string or an index at or past the
     * end gives false. flagIndex must not be negative, because a negative index passes the length
     * test and then indexes the array.
     */
    public static boolean isFlagSet(String registeType, int flagIndex) {
    	if (TextUtils.isEmpty(registeType)) {
    		return false;
    	}
    	
    	char[] chars = registeType.toCharArray();
    	if (chars != null && flagIndex < chars.length && chars[flagIndex] == '1') {
    		return true;
    	}
    	
    	return false;
    }

    /**
     * The badge code of a chat message's sender: flagType when that flag is set in flags, else -1
     * (no badge).
     */
    public static int parseFlagCode(String flags, int flagType) {
        // For example parseFlagCode("0010", 2) returns 2, and parseFlagCode("0010", 1) returns -1.
        return isFlagSet(flags, flagType) ? flagType : -1;
    }
    
    /**
     * Sets the fourth character to '1' when the input has exactly four characters, so "1000"
     * becomes "1001". Any other input, including null or "10", yields "0000" and drops the
     * original flags.
     */
    public static String withLastFlagSet(String registeType) {
    	String flag = "0000";
    	if (!TextUtils.isEmpty(registeType) && registeType.length() == 4) {
    		char[] chars = registeType.toCharArray();
    		chars[3] = '1';
    		flag = new String(chars);
    	}
    	
    	return flag;
    }
    
    /**
     * Replaces the first character with flag when the input has exactly four characters, so
     * ("0011", '1') gives "1011". Any other length gives "0000", whatever flag is passed.
     */
    public static String withFirstFlag(String registerType, char flag) {
    	String flags = "0000";
    	if (!TextUtils.isEmpty(registerType) && registerType.length() == 4) {
    		char[] chars = registerType.toCharArray();
    		chars[0] = flag;
    		flags = new String(chars);
    	}
    	
    	return flags;
    }

    /**
     * Decide has prerogative which titled Guardian.
     * 
     * @return has prerogative which titled Guardian.
     */
    public final boolean hasGuardianPrerogative() {
        // An empty or null prerogativeStr makes isFlagSet return false, so accounts without the
        // "prerogative" key never count as guardians.
        return isFlagSet(prerogativeStr, 0);
    }

    /**
     * Leaves every field at its declared default; fromUserJson starts from this and overwrites
     * what the JSON supplies.
     */
    public AccountInfo() {
    }

    /**
     * Builds {status, data: {user: {user_info, count_info, ...}}}, the same nesting fromJson
     * unwraps. Returns null when any put throws JSONException, for instance when money, currency
     * or exchange is NaN or infinite, since org.json rejects such doubles.
     */
    private JSONObject toJsonObject() {
        JSONObject rootObj = new JSONObject();
        try {
            // A status of "0" is written as a string, not a number.
            rootObj.put("status", "0");

            JSONObject dataObj = new JSONObject();
            JSONObject userObj = new JSONObject();
            JSONObject userInfoObj = new JSONObject();
            userInfoObj.put("uid", uid);
            userInfoObj.put("nickname", nickName);
            userInfoObj.put("face", headImgUrl);
            userInfoObj.put("big_face", bigHeadImgUrl);
            userInfoObj.put("praise", praises);
            userInfoObj.put("gold", gold);
            userInfoObj.put("money", money);
            userInfoObj.put("sex", gender);
            // Only the numeric value of loginType is stored; fromUserJson puts it back into a
            // fresh LOGIN_TYPE with the same key.
            userInfoObj.put("reg_type", loginType.value);
            userInfoObj.put("currency", currency);
            userInfoObj.put("exchange", exchange);
            userInfoObj.put("email", email);
            userInfoObj.put("is_verified", is_verified);
            userInfoObj.put("msgnum", msgnum);
            userInfoObj.put("birthday", birthday);
            userInfoObj.put("mRefreshCode", mRefreshCode);
            userInfoObj.put("mLoginOrRegisterCode", mLoginOrRegisterCode);
            userInfoObj.put("mPhone", mPhone);
            userInfoObj.put("mPassword", mPassword);
            userInfoObj.put("mCountry", mCountry);
            userInfoObj.put("verified_info", verified_info);
            // Stored as "is_relation", the first key fromUserJson tries before falling back to
            // "relation".
            userInfoObj.put("is_relation", followType);
            userInfoObj.put("is_apply_follow", isApplyFollow);
            userInfoObj.put("follow_num", mFollowCount);
            userInfoObj.put("reg_time", regTime);
            userInfoObj.put("is_activate", isActivate);
            userInfoObj.put("level", mUserLevel);
            userInfoObj.put("cur_exp", mUserExp);
            userInfoObj.put("next_exp", mUserExpForNextLevel);
            userInfoObj.put("level_start_exp", mStartExpForCurrentLevel);
            userInfoObj.put("blockState", blockState);
            userInfoObj.put("countryCode", countryCode);
            userInfoObj.put("big_cover", bigCover);
            userInfoObj.put("cover", cover);
            userInfoObj.put("big_game_cover", gameBigCover);
            userInfoObj.put("game_cover", gameCover);
            userInfoObj.put("new_is_seller", isNewSeller);
            userInfoObj.put("isbindthird", isBindThird);
            userInfoObj.put("isAdmin", isAdmin);
            userInfoObj.put("forbid_admin", isForbidByAdmin);
            userInfoObj.put("is_star", starInfo);
            userInfoObj.put("isigned", checkStatus);
            userInfoObj.put("star_is_verified", star_is_verified);
            // fromUserJson reads this key back only when called with from == 1; for other sources
            // it recomputes the checksum from level and uid.
            userInfoObj.put("qilei", mLevelCheckSum);
            userInfoObj.put("isVIP", isVip);
            userInfoObj.put("hasDailyCoin", isHasDailyGold);
            userInfoObj.put("anchor_level_name", anchor_level_name);
            userInfoObj.put("anchor_level", anchor_level);
            userInfoObj.put("is_open", is_open);
			userInfoObj.put("is_exchange", is_exchange);
            userInfoObj.put("prerogative", prerogativeStr);
            userInfoObj.put("game_live", game_live);
            userInfoObj.put("selchannel", selchannel);
            userInfoObj.put("short_id",short_id);
            userInfoObj.put("star",star);
            userInfoObj.put("share_url",shareUrl);

            // Counts go in a sibling object, because fromJson reads follower_count and
            // following_count from count_info, not from user_info.
            userObj.put("user_info", userInfoObj);
            JSONObject countInfo = new JSONObject();
            countInfo.put("following_count", following);
            countInfo.put("follower_count", follower);
            countInfo.put("ad_num", count);
            countInfo.put("live_count", livesCount);
            countInfo.put("replay_count", replayCount);
            countInfo.put("friends_count", friendCount);
            countInfo.put("earnings_count", earningsCount);
			countInfo.put("access_count_total", access_count_total);
			countInfo.put("access_count_add", access_count_add);
            userObj.put("count_info", countInfo);
            // These sit directly on the user object, which is where fromJson looks for them; it
            // does not find them inside user_info.
            userObj.put("show_daily_dot", show_daily_dot);
            userObj.put("c_code",c_code);
            userObj.put("dividend_money",dividend_money);
            userObj.put("dividend_shareurl",dividend_shareurl);
            userObj.put("dividend_wechat",dividend_wechat);
            userObj.put("slip_id",slip_id);
            userObj.put("slipPercent",slipPercent);
            dataObj.put("user", userObj);
            rootObj.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return rootObj;
    }

    /**
     * Returns null rather than throwing when the object could not be built, so callers must handle
     * a null string.
     */
    public final String toJsonString() {
        JSONObject obj = toJsonObject();
        return obj != null ? obj.toString() : null;
    }

    /**
     * Delegates to copy() and never calls super.clone(), so the declared
     * CloneNotSupportedException is not thrown.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Copies field by field into a fresh instance. Strings and primitives are shared or duplicated
     * as values, loginType is duplicated through its own copy(), and the four ArrayList fields are
     * assigned by reference, so adding to a list on the copy also changes the original.
     */
    public final AccountInfo copy() {
        AccountInfo cloneInfo = new AccountInfo();
        // Throws NullPointerException when loginType is null, before any other field is copied.
        cloneInfo.loginType = loginType.copy();
        cloneInfo.uid = uid;
        cloneInfo.nickName = nickName;
        cloneInfo.suggestName = suggestName;
        cloneInfo.headImgUrl = headImgUrl;
        cloneInfo.rawMsg = rawMsg;
        cloneInfo.gender = gender;
        cloneInfo.follower = follower;
        cloneInfo.following = following;
        cloneInfo.count = count;
        cloneInfo.livesCount = livesCount;
        cloneInfo.replayCount = replayCount;
        cloneInfo.praises = praises;
        cloneInfo.gold = gold;
        cloneInfo.money = money;
        cloneInfo.bigHeadImgUrl = bigHeadImgUrl;
        cloneInfo.currency = currency;
        cloneInfo.exchange = exchange;
        cloneInfo.email = email;
        cloneInfo.is_verified = is_verified;
        cloneInfo.msgnum = msgnum;
        cloneInfo.birthday = birthday;
        cloneInfo.mRefreshCode = mRefreshCode;
        cloneInfo.mLoginOrRegisterCode = mLoginOrRegisterCode;
        cloneInfo.mPhone = mPhone;
        cloneInfo.mPassword = mPassword;
        cloneInfo.mCountry = mCountry;
        cloneInfo.verified_info = verified_info;
        cloneInfo.followType = followType;
        cloneInfo.isApplyFollow = isApplyFollow;
        cloneInfo.mFollowCount = mFollowCount;
        cloneInfo.sign = sign;
        cloneInfo.regTime = regTime;
        cloneInfo.isActivate = isActivate;
        cloneInfo.mUserLevel = mUserLevel;
        cloneInfo.mUserExp = mUserExp;
        cloneInfo.mUserExpForNextLevel = mUserExpForNextLevel;
        cloneInfo.mStartExpForCurrentLevel = mStartExpForCurrentLevel;
        cloneInfo.blockState = blockState;
        cloneInfo.countryCode = countryCode;
        cloneInfo.isFollow = isFollow;
        cloneInfo.bigCover = bigCover;
        cloneInfo.cover = cover;
        cloneInfo.gameBigCover = gameBigCover;
        cloneInfo.gameCover = gameCover;
        cloneInfo.isNewSeller = isNewSeller;
        cloneInfo.isBindThird = isBindThird;
        cloneInfo.isAdmin = isAdmin;
        cloneInfo.isForbidByAdmin = isForbidByAdmin;
        cloneInfo.starInfo = starInfo;
        cloneInfo.checkStatus = checkStatus;
        cloneInfo.star_is_verified = star_is_verified;
        cloneInfo.mLevelCheckSum = mLevelCheckSum;
        cloneInfo.isVip = isVip;
        cloneInfo.isHasDailyGold = isHasDailyGold;
        cloneInfo.anchor_level_name = anchor_level_name;
        cloneInfo.anchor_level = anchor_level;
        cloneInfo.is_open = is_open;
		cloneInfo.is_exchange = is_exchange;
        cloneInfo.prerogativeStr = prerogativeStr;
        cloneInfo.game_live = game_live;
        cloneInfo.selchannel = selchannel;
        cloneInfo.friendCount = friendCount;
        cloneInfo.access_count_total = access_count_total;
        cloneInfo.access_count_add = access_count_add;
        cloneInfo.show_daily_dot = show_daily_dot;
        cloneInfo.is_show_profile_code = is_show_profile_code;
        cloneInfo.longvideo = longvideo;
        cloneInfo.money_voucher = money_voucher;
        cloneInfo.money_total = money_total;
        // The same list instances end up in both objects.
        cloneInfo.mPosterList = mPosterList;
        cloneInfo.mInterestsList = mInterestsList;
        cloneInfo.mWorkExpList = mWorkExpList;
        cloneInfo.mSchoolExpList = mSchoolExpList;
        cloneInfo.isHideLocation = isHideLocation;
        cloneInfo.isHideBirthday = isHideBirthday;
        cloneInfo.isHideInterest = isHideInterest;
        cloneInfo.isHideSchool = isHideSchool;
        cloneInfo.isHideWork = isHideWork;
        cloneInfo.work = work;
        cloneInfo.school = school;
        cloneInfo.short_id = short_id;
        cloneInfo.age = age;
        cloneInfo.get_form_profile = get_form_profile;
        cloneInfo.country = country;
        cloneInfo.city = city;
        cloneInfo.latitude = latitude;
        cloneInfo.longitude = longitude;
        cloneInfo.star = star;
        cloneInfo.thirdname = thirdname;
        cloneInfo.data_from = data_from;
        cloneInfo.earningsCount = earningsCount;
        cloneInfo.shareUrl = shareUrl;
        cloneInfo.is_music_creator = is_music_creator;
        cloneInfo.c_code = c_code;
        cloneInfo.dividend_money = dividend_money;
        cloneInfo.dividend_shareurl = dividend_shareurl;
        cloneInfo.dividend_wechat = dividend_wechat;
        cloneInfo.slip_id = slip_id;
        cloneInfo.slipPercent = slipPercent;
        return cloneInfo;
    }

    /**
     * Parses a server response into an account, or returns null for empty input, a missing
     * required object or key, or a null result from fromUserJson. user_info and count_info are
     * looked up under data.user when that object exists and under data otherwise. count_info must
     * hold follower_count and following_count, because getInt throws without them. The from code
     * is passed straight to fromUserJson.
     */
    public static AccountInfo fromJson(String jsonData, int from) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(jsonData);
            JSONObject dataObj = json.getJSONObject("data");
            JSONObject userObj = dataObj.optJSONObject("user");
            JSONObject uservipObj = dataObj.optJSONObject("uservip");
            if (userObj!=null) {
                // optLong gives 0 when "time" is absent, so any response carrying a user object
                // overwrites the shared currentTime, possibly with 0.
                Long time = userObj.optLong("time");
                GuideDataManager.getInstance().currentTime = time;
            }
            // A response without data.user must carry user_info directly under data; otherwise
            // getJSONObject throws and the method returns null.
            JSONObject userInfoObj = userObj == null ? dataObj.getJSONObject("user_info")
                                            : userObj.getJSONObject("user_info");
            final AccountInfo account = fromUserJson(userInfoObj, from);

            if (account != null) {
                JSONObject countInfo = userObj == null ? dataObj.getJSONObject("count_info")
                                               : userObj.getJSONObject("count_info");
                account.follower = countInfo.getInt("follower_count");
                account.following = countInfo.getInt("following_count");
                account.count = countInfo.optInt("ad_num");
                // Prefers "video_count" and falls back to "live_count": {"live_count": 5} gives 5,
                // and {"video_count": 3, "live_count": 5} gives 3.
                account.livesCount = countInfo.optInt("video_count", countInfo.optInt("live_count"));
                account.replayCount = countInfo.optInt("replay_count");
                account.friendCount = countInfo.optInt("friends_count");
                account.earningsCount = countInfo.optInt("earnings_count");
                account.access_count_add = countInfo.optInt("access_count_add");
                account.access_count_total = countInfo.optInt("access_count_total");
                JSONArray posterList = userObj == null ? dataObj.optJSONArray("poster")
                                               : userObj.optJSONArray("poster");
                account.mPosterList = parsePosterList(posterList);
                // These lists are comma-separated strings inside user_info, not JSON arrays.
                account.mInterestsList = splitToList(userInfoObj.optString("interest"));
                account.mWorkExpList = splitToList(userInfoObj.optString("work_list"));
                account.mSchoolExpList = splitToList(userInfoObj.optString("school_list"));
                // Fields read from the user object get fixed defaults (0 or "") when the response
                // only has data.user_info.
                account.show_daily_dot = userObj == null ? 0 : userObj.optInt("show_daily_dot");
                account.is_show_profile_code = userObj == null ? 0 : userObj.optInt("is_show_profile_code");
                account.money_voucher = userObj == null ? "" : userObj.optString("money_voucher");
                account.money_total = userObj == null ? "" : userObj.optString("money_total");
                account.money_total = userObj == null ? "" : userObj.optString("money_total");
                account.is_music_creator = userObj == null? 0:userObj.optInt("is_music_creator");
                account.c_code = userObj == null? "":userObj.optString("c_code");
                account.dividend_money = userObj == null? "":userObj.optString("dividend_money");
                account.dividend_shareurl = userObj == null? "":userObj.optString("dividend_shareurl");
                account.dividend_wechat = userObj == null? "":userObj.optString("dividend_wechat");

                // longvideo is set only when data.uservip.stat exists; otherwise it keeps its
                // default of 0.
                if (uservipObj!=null) {
                    JSONObject  stat = uservipObj.optJSONObject("stat");
                    if (stat!=null) {
                        int  longvideo_temp = stat.optInt("longvideo");
                        account.longvideo = longvideo_temp;
                    }
                }

                return account;
            }
        } catch (JSONException e) {
            new StringBuilder(" ").append(e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Always returns a list, empty for a null array. A non-object entry throws JSONException,
     * which ends the loop and returns the items parsed so far; missing keys become "" through
     * optString.
     */
    private static ArrayList<PosterItem> parsePosterList(JSONArray posterList) {
        ArrayList<PosterItem> list = new ArrayList<>();
        if (posterList != null) {
            try {
                for (int i = 0; i < posterList.length(); i++) {
                    JSONObject item = posterList.getJSONObject(i);
                    String poster = item.optString("poster");
                    String bigPoster = item.optString("big_poster");
                    list.add(new PosterItem(poster, bigPoster));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b". String.split keeps empty
     * inner parts and drops trailing ones: "a,,b," gives "a", "", "b". A null or empty value gives
     * an empty list.
     */
    private static ArrayList<String> splitToList(String value) {
        ArrayList<String> list = new ArrayList<>();
        if (value != null && !"".equals(value)) {
            try {
                String[] values = value.split(",");
                for (int i = 0; i < values.length; i++) {
                    list.add(values[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Maps one user_info object onto a new account. "uid" and "nickname" are required, since
     * getString throws JSONException without them and the method then returns null; every other
     * key is optional with a default. Only JSONException is caught, so a null argument or a bad
     * latlon number escapes to the caller.
     */
    public static AccountInfo fromUserJson(JSONObject userInfoObj, int from) {
        try {
            AccountInfo account = new AccountInfo();

            String uid = userInfoObj.getString("uid");
            account.uid = uid;
            
            String nickName = userInfoObj.getString("nickname");
            account.nickName = nickName;

            // 用户名为空
            if (account.nickName == null) {
                if (AccountManager.getInstance() != null) {
                    new StringBuilder("from = ").append(from).append(" ").append(account.uid);
                }
            }
            // setGender keeps only "1" or "0"; a missing "sex" or any other text becomes "-1".
            account.setGender(userInfoObj.optString("sex"));
            account.headImgUrl = userInfoObj.optString("face");
            account.praises = userInfoObj.optString("praise");
            account.gold = userInfoObj.optInt("gold");
            account.money = userInfoObj.optDouble("money", 0);
            account.sign = userInfoObj.optString("usign");
            account.bigHeadImgUrl = userInfoObj.optString("big_face", "");
            account.currency = userInfoObj.optDouble("currency", 0);
            account.exchange = userInfoObj.optDouble("exchange", 0);
            account.email = userInfoObj.optString("email", "");
            account.is_verified = userInfoObj.optInt("is_verified", 2);
            account.msgnum = userInfoObj.optInt("msgnum", 0);
            // A missing birthday falls back to a fixed default date, not an empty string.
            account.birthday = userInfoObj.optString("birthday", "1989-03-06");
            account.mRefreshCode = userInfoObj.optString("mRefreshCode", "");
            account.mLoginOrRegisterCode = userInfoObj.optString("mLoginOrRegisterCode");
            account.mPhone = userInfoObj.optString("mobile");
            account.mPassword = userInfoObj.optString("mPassword");
            account.mCountry = userInfoObj.optString("mCountry");
            account.verified_info = userInfoObj.optString("verified_info");
            account.followType = userInfoObj.optInt("is_relation");
            // 0 means "is_relation" was absent or zero, and only then is the alternate "relation"
            // key used.
            if (account.followType == 0) {
                account.followType = userInfoObj.optInt("relation");
            }
            account.isApplyFollow = userInfoObj.optInt("is_apply_follow");
            account.suggestName = userInfoObj.optString("suggest_name");
            account.mFollowCount = userInfoObj.optInt("follow_num");
            account.isActivate = userInfoObj.optBoolean("is_activate");
            account.regTime = userInfoObj.optString("reg_time");
            account.mUserLevel = userInfoObj.optLong("level");
            account.shareUrl = userInfoObj.optString("share_url");

            // Example: for level 5 and a uid whose CRC is C, the stored checksum is 5 ^ C; from ==
            // 1 skips the derivation and trusts "qilei" as sent.
            if (from == 1) {
            	account.mLevelCheckSum = userInfoObj.optLong("qilei");
            } else {
            	account.mLevelCheckSum = account.mUserLevel ^ BaseUtils.crc32(account.uid);
            }
            // 用户等级大于90，上报
            if ((from == 1 || from == 2) && account.mUserLevel > 90) {
            	// The long level is narrowed to int for the report; values past int range would
            	// wrap.
            	AccountUtil.reportBugProbe(from, (int) account.mUserLevel);
            }

            account.isVip = userInfoObj.optInt("isVIP", AccountInfo.NOT_VIP);
            account.isHasDailyGold = userInfoObj.optInt("hasDailyCoin", AccountInfo.VIP_NO_GOLD);
            account.anchor_level_name = userInfoObj.optString("anchor_level_name");
            account.anchor_level = userInfoObj.optInt("anchor_level");
			account.is_open = userInfoObj.optInt("is_open");
		    account.is_exchange = userInfoObj.optInt("is_exchange");

            account.mUserExp = userInfoObj.optLong("cur_exp");
            account.mUserExpForNextLevel = userInfoObj.optLong("next_exp");
            account.mStartExpForCurrentLevel = userInfoObj.optLong("level_start_exp");

            // An absent key yields BSTATE_BLOCK_UNKNOWN (0) rather than either explicit state.
            account.blockState = userInfoObj.optInt("blockState", AccountInfo.BSTATE_BLOCK_UNKNOWN);

            account.countryCode = userInfoObj.optString("countryCode", "");
            account.bigCover = userInfoObj.optString("big_cover", "");
            account.cover = userInfoObj.optString("cover", "");
            account.gameBigCover = userInfoObj.optString("big_game_cover", "");
            account.gameCover = userInfoObj.optString("game_cover", "");
            account.isNewSeller = userInfoObj.optInt("new_is_seller");
            account.isBindThird = userInfoObj.optInt("isbindthird");
            account.isAdmin = userInfoObj.optInt("isAdmin", 0);
            account.isForbidByAdmin = userInfoObj.optInt("forbid_admin", 0);
            // An absent "reg_type" leaves 0, which reportAccount treats as an unknown type and
            // reports as a crash.
            account.loginType.value = userInfoObj.optInt("reg_type");
            account.starInfo = userInfoObj.optInt("is_star");
            account.checkStatus = userInfoObj.optInt("isigned");
            account.star_is_verified = userInfoObj.optString("star_is_verified");

            account.prerogativeStr = userInfoObj.optString("prerogative", "");
            account.game_live = userInfoObj.optInt("game_live");
            account.selchannel = userInfoObj.optInt("selchannel");

            // Each section is hidden unless its show_ flag is exactly 1; absent keys read as 0, so
            // hidden is the default, matching the field initializers.
            account.isHideBirthday = userInfoObj.optInt("show_birthday") != 1;
            account.isHideSchool = userInfoObj.optInt("show_school") != 1;
            account.isHideWork = userInfoObj.optInt("show_work") != 1;
            account.isHideInterest = userInfoObj.optInt("show_interest") != 1;
            account.isHideLocation = userInfoObj.optInt("show_distance") != 1;
            account.work = userInfoObj.optString("work");
            account.school = userInfoObj.optString("school");
            account.short_id = userInfoObj.optString("short_id");
            account.age = userInfoObj.optString("age");
            account.star = userInfoObj.optInt("star", 0);

            // "A,B" gives country A and city B, a single part "B" gives only city B, and parts
            // after the second are ignored. optString returns "" for a missing key, so the block
            // is then skipped.
            String addr = userInfoObj.optString("addr");
            if(addr != null && !TextUtils.isEmpty(addr)){
                String[] splits = addr.split(",");
                if(splits.length > 1){
                    account.country = splits[0];
                    account.city = splits[1];
                }else if(splits.length == 1){
                    account.city = splits[0];
                }
            }

            // Needs at least two comma-separated parts, latitude first; a single part leaves both
            // at 0. A non-numeric part throws NumberFormatException, which the JSONException
            // handler below does not catch.
            String latlon = userInfoObj.optString("latlon");
            if(latlon != null && !TextUtils.isEmpty(latlon)){
                String[] splits = latlon.split(",");
                if(splits.length > 1){
                    account.latitude = new Double(splits[0]);
                    account.longitude = new Double(splits[1]);
                }
            }

            AccountManager.applyDefaultSign(account);
            return account;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Treats the literal text "null" as missing, since org.json's optString renders a JSON null
     * that way; in both cases the localized default sign is returned.
     */
    public static String getSignOrDefault(Context context, String sign) {
        if (TextUtils.isEmpty(sign) || sign.equals("null")) {
            return context.getString(R.string.sign_default);
        }
        return sign;
    }

    /**
     * Get icon resource from male or female.
     *
     * @return resource
     */
    public static int getGenderIcon(String gender, int genderIconId) {
        // "1" selects the male set and "0" the female set; the style id then picks the drawable,
        // so ("0", GENDER_RED) gives female_red. Any other gender, including "-1", returns -1,
        // which is not a resource id.
        if("1".equals(gender)){
            if (genderIconId == GENDER_WHITE_BIG) {
                return R.drawable.male;
            } else if (genderIconId == GENDER_RED) {
                return R.drawable.male_red;
            } else if (genderIconId == GENDER_ANCHOR_DIALOG) {
                return R.drawable.ic_dialog_male;
            } else if(genderIconId == GENDER_ANCHOR) {
                return R.drawable.short_profile_man_icn;
            } else {
                return R.drawable.man;
            }
        }else if("0".equals(gender)){
            if (genderIconId == GENDER_WHITE_BIG) {
                return R.drawable.female;
            } else if (genderIconId == GENDER_RED) {
                return R.drawable.female_red;
            } else if (genderIconId == GENDER_ANCHOR_DIALOG) {
                return R.drawable.ic_dialog_female;
            } else if(genderIconId == GENDER_ANCHOR) {
                return R.drawable.short_profile_girl_icn;
            } else {
                return R.drawable.woman;
            }
        }else{
            return -1;
        }
    }

    /**
     * Normalizes to one of "1", "0" or "-1", the only values getGenderIcon distinguishes.
     */
    public void setGender(String gender) {
        if ("1".equals(gender) || "0".equals(gender)) {
            this.gender = gender;
        } else {
            this.gender = "-1";
        }
    }

    /**
     * Translates loginType.value into the tracer's kid code and reports it with the source and
     * uid; for example 106 gives 7. 110 and 112 keep the starting value 12, 120 returns without
     * reporting, and every other unlisted value raises a crash report and is sent as kid 0.
     */
    public static void reportAccount(AccountInfo account, int from) {
        int loginType = 12;
        switch (account.loginType.value) {
            case 100:
                loginType = 4;
                break;
            case 101:
                loginType = 1;
                break;
            case 102:
                loginType = 3;
                break;
            case 103:
                loginType = 2;
                break;
            case 104:
            case 106:
            case 107:
                loginType = 7;
                break;
            case 105:
                loginType = 5;
                break;
            case 108:
            case 109:
                loginType = 9;
                break;
            case 110:
            case 112:
                break;

            default:
                if (account.loginType.value == 120) {
                    return;
                }
                // credentials stay out of the crash report
                AccountInfo reported = account.copy();
                // Credentials are blanked on the copy, leaving the caller's account unchanged.
                reported.mPassword = "";
                reported.mRefreshCode = "";
                reported.mLoginOrRegisterCode = "";
                MyCrashHandler.getInstance()
                        .handleCaught(new Exception("reportAccountInfo bad arg :" + account.loginType.value
                                + " saveUserInfo Resp : " + saveUserResp + " accountInfo : "+reported.toJsonString()));
                loginType = 0;
                break;
        }

        // Sent for every login type except 120, which returned earlier.
        new BaseTracerImpl("shorts_20002").set("kid", loginType).set("k_source", from).set("userid2", account.uid).build().report();

    }

    /**
     * Uses its own code table, distinct from reportAccount's: 102 gives 5 here but 3 there. A null
     * account or loginType gives 4, and any unlisted value, including the default 100, gives 3.
     */
    public static int getLoginSource(AccountInfo account) {
        if (account != null && account.loginType != null) {
            switch (account.loginType.value) {
                case 101:
                    return 1;
                case 102:
                    return 5;
                case 103:
                    return 8;
                case 104:
                case 106:
                case 107:
                    return 7;
                case 105:
                    return 2;
                case 108:
                case 109:
                    return 9;
                case 110:
                    return 11;
                default:
                    return 3;
            }
        }

        return 4;
    }

    /**
     * Picks one drawable per band of ten levels: 45 gives level_up_40, 100 gives level_up_90.
     * Zero, negative values and anything above 100 fall through to level_up_1.
     */
    public static int getLevelIconRes(long userLevel) {

        if (userLevel > 0 && userLevel < 10) {
            return R.drawable.level_up_1;
        }
        if (userLevel >= 10 && userLevel < 20) {
            return R.drawable.level_up_10;
        }
        if (userLevel >= 20 && userLevel < 30) {
            return R.drawable.level_up_20;
        }
        if (userLevel >= 30 && userLevel < 40) {
            return R.drawable.level_up_30;
        }
        if (userLevel >= 40 && userLevel < 50) {
            return R.drawable.level_up_40;
        }
        if (userLevel >= 50 && userLevel < 60) {
            return R.drawable.level_up_50;
        }
        if (userLevel >= 60 && userLevel < 70) {
            return R.drawable.level_up_60;
        }
        if (userLevel >= 70 && userLevel < 80) {
            return R.drawable.level_up_70;
        }
        if (userLevel >= 80 && userLevel < 90) {
            return R.drawable.level_up_80;
        }
        if (userLevel >= 90 && userLevel <= 100) {
            return R.drawable.level_up_90;
        }

        // 如果level的值不正确显示第一个图标
        return R.drawable.level_up_1;
    }

    /**
     * Two accounts are equal when their uids match; TextUtils.equals also treats two null uids as
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AccountInfo) {
            return TextUtils.equals(uid, ((AccountInfo) obj).uid);
        }

        return false;
    }

    /**
     * Uses the uid's hash so that accounts with the same non-null uid hash alike, in line with
     * equals.
     */
    @Override
    public int hashCode() {
        if (uid != null) {
            return uid.hashCode();
        }
        return super.hashCode();
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them; both sides must be
     * edited together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(loginType, flags);
        dest.writeString(uid);
        dest.writeString(nickName);
        dest.writeString(headImgUrl);
        dest.writeString(bigHeadImgUrl);
        dest.writeString(sign);
        dest.writeString(mPhone);
        dest.writeString(mPassword);
        dest.writeString(mCountry);
        dest.writeString(gender);
        dest.writeInt(mFollowCount);
        dest.writeInt(following);
        dest.writeInt(follower);
        dest.writeInt(count);
        dest.writeInt(livesCount);
        dest.writeInt(replayCount);
        dest.writeInt(gold);
        dest.writeDouble(money);
        dest.writeDouble(currency);
        dest.writeDouble(exchange);
        dest.writeString(email);
        dest.writeInt(is_verified);
        dest.writeString(star_is_verified);
        dest.writeInt(msgnum);
        dest.writeString(praises);
        dest.writeString(mRefreshCode);
        dest.writeString(mLoginOrRegisterCode);
        dest.writeString(birthday);
        dest.writeString(verified_info);
        dest.writeString(suggestName);
        dest.writeString(regTime);
        dest.writeByte((byte) (isActivate ? 1 : 0));
        dest.writeInt(followType);
        dest.writeInt(isApplyFollow);
        dest.writeString(rawMsg);
        dest.writeString(innerToken);
        dest.writeString(innerTokenExt);
        dest.writeLong(mUserLevel);
        dest.writeLong(mUserExp);
        dest.writeLong(mUserExpForNextLevel);
        dest.writeLong(mStartExpForCurrentLevel);
        dest.writeInt(blockState);
        dest.writeByte((byte) (isFollow ? 1 : 0));
        dest.writeString(countryCode);
        dest.writeString(bigCover);
        dest.writeString(cover);
        dest.writeString(gameBigCover);
        dest.writeString(gameCover);
        dest.writeInt(isNewSeller);
        dest.writeInt(isBindThird);
        dest.writeInt(isAdmin);
        dest.writeInt(isForbidByAdmin);
        dest.writeByte((byte) (isLiving ? 1 : 0));
        dest.writeInt(starInfo);
        dest.writeInt(checkStatus);
        dest.writeLong(mLevelCheckSum);
        dest.writeInt(isVip);
        dest.writeInt(isHasDailyGold);
        dest.writeString(anchor_level_name);
        dest.writeInt(anchor_level);
		dest.writeInt(is_open);
		dest.writeInt(is_exchange);
        dest.writeInt(game_live);
        dest.writeInt(selchannel);
        dest.writeString(prerogativeStr);
        dest.writeInt(friendCount);

        // Posters are written as typed Parcelables and the three string lists as string lists, the
        // forms the constructor reads back.
        dest.writeTypedList(mPosterList);
        dest.writeStringList(mInterestsList);
        dest.writeStringList(mWorkExpList);
        dest.writeStringList(mSchoolExpList);
        dest.writeByte((byte) (isHideLocation ? 1 : 0));
        dest.writeByte((byte) (isHideInterest ? 1 : 0));
        dest.writeByte((byte) (isHideBirthday ? 1 : 0));
        dest.writeByte((byte) (isHideSchool ? 1 : 0));
        dest.writeByte((byte) (isHideWork ? 1 : 0));
        dest.writeString(work);
        dest.writeString(school);
        dest.writeString(short_id);
        dest.writeString(age);
        dest.writeByte((byte) (get_form_profile ? 1 : 0));
        dest.writeInt(data_from);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(star);
        dest.writeString(thirdname);
        dest.writeInt(earningsCount);
        dest.writeString(shareUrl);
        dest.writeInt(access_count_total);
        dest.writeInt(access_count_add);
        dest.writeInt(show_daily_dot);
        dest.writeInt(is_show_profile_code);
        dest.writeInt(longvideo);
        dest.writeString(money_voucher);
        dest.writeString(money_total);
        dest.writeInt(is_music_creator);

    }

    /**
     * 0 signals that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel and Intent extras rebuild accounts through the protected Parcel constructor.
     */
    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };

    /**
     * flag true gives the active member of a pair (01 or 03), false the inactive one (04 or 02),
     * whatever the starting state: (50003, true) gives 50008 and (50001, false) gives 50009. Codes
     * outside the four give FOLLOW_TYPE_04 regardless of flag.
     */
    public static int toggleFollowType(int followType, boolean flag) {
        switch (followType) {
        case FOLLOW_TYPE_01:
            return flag ? FOLLOW_TYPE_01 : FOLLOW_TYPE_04;
        case FOLLOW_TYPE_02:
            return flag ? FOLLOW_TYPE_03 : FOLLOW_TYPE_02;
        case FOLLOW_TYPE_03:
            return flag ? FOLLOW_TYPE_03 : FOLLOW_TYPE_02;
        case FOLLOW_TYPE_04:
            return flag ? FOLLOW_TYPE_01 : FOLLOW_TYPE_04;
        }

        return FOLLOW_TYPE_04;
    }

    public static void noop() {
    }
    
    /**
     * These six come from the user object in fromJson, go back there in toJsonObject and are
     * carried by copy(); the parcel does not include them.
     */
    public String c_code;
    public String dividend_money;
    public String dividend_shareurl;
    public String dividend_wechat;
    public String slip_id;
    public String slipPercent;

    /**
     * Swaps within the pairs 01/04 and 02/03, so applying it twice returns the input; any other
     * code gives FOLLOW_TYPE_04.
     */
    public static int getOppositeFollowType(int followType) {
        switch (followType) {
        case FOLLOW_TYPE_01:
            return FOLLOW_TYPE_04;
        case FOLLOW_TYPE_02:
            return FOLLOW_TYPE_03;
        case FOLLOW_TYPE_03:
            return FOLLOW_TYPE_02;
        case FOLLOW_TYPE_04:
            return FOLLOW_TYPE_01;
        }

        return FOLLOW_TYPE_04;
    }

    public static boolean isStar(int starInfo) {
        return starInfo == IS_STAR;
    }

    public static boolean isVerified(int type) {
        return type == CODE_VERIFIED_VERIFIED;
    }

    public static boolean isAdminForbidden(int adminInfo) {
        return adminInfo == ADMIN_FORBID;
    }

    public static boolean isLiving(int living) {
        return living == IS_LIVING;
    }

    /**
     * True for exactly the codes toggleFollowType returns when flag is true.
     */
    public static boolean isFollowTypeActive(int type) {
        return type == FOLLOW_TYPE_01 || type == FOLLOW_TYPE_03;
    }

    public static boolean isFollowTypeThree(int type) {
        return type == FOLLOW_TYPE_03;
    }

    /**
     * The level is narrowed to int before lookup, so values beyond int range wrap before reaching
     * Commons.
     */
    public static int getCommonsCode(long level) {
        return Commons.getLevelIconRes((int) level);
    }

    /**
     * One poster entry, a normal and a large image URL, parsed from the "poster" array and carried
     * through parcels with the account.
     */
    public static class PosterItem implements Parcelable{
        public String headimg;
        public String bigHeadimg;

        public PosterItem(String headimg, String bigHeadimg) {
            this.headimg = headimg;
            this.bigHeadimg = bigHeadimg;
        }

        protected PosterItem(Parcel in) {
            headimg = in.readString();
            bigHeadimg = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(headimg);
            dest.writeString(bigHeadimg);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PosterItem> CREATOR = new Creator<PosterItem>() {
            @Override
            public PosterItem createFromParcel(Parcel in) {
                return new PosterItem(in);
            }

            @Override
            public PosterItem[] newArray(int size) {
                return new PosterItem[size];
            }
        };

        /**
         * Another PosterItem matches only when both URLs are equal; a String matches when it
         * equals either URL. The comparison calls equals on the argument's fields, so those must
         * not be null; parsePosterList fills them with optString, which gives "" for a missing
         * key.
         */
        @Override
        public boolean equals(Object obj){
            if(obj instanceof PosterItem){
                PosterItem posterItem = (PosterItem)obj;
                if(posterItem.headimg.equals(headimg) && posterItem.bigHeadimg.equals(bigHeadimg)){
                    return true;
                }
                return false;
            } else if(obj instanceof String){
                String id = String.valueOf(obj);
                if(id.equals(headimg)){
                    return true;
                }

                return id.equals(bigHeadimg);
            }
            return false;
        }
    }

    public String short_id = "";

    /**
     * Hidden by default, the same result fromUserJson gives when a show_ key is missing.
     */
    public boolean isHideLocation = true;

    public boolean isHideInterest = true;

    public boolean isHideBirthday = true;

    public boolean isHideSchool = true;

    public boolean isHideWork = true;

    /**
     * Start empty; fromJson replaces them with freshly built lists, and copy() shares them between
     * instances.
     */
    public ArrayList<PosterItem> mPosterList = new ArrayList<>();
    public ArrayList<String> mInterestsList = new ArrayList<>();
    public ArrayList<String> mWorkExpList = new ArrayList<>();
    public ArrayList<String> mSchoolExpList = new ArrayList<>();
    public String work = "";
    public String school = "";
    public String age = "";
    public boolean get_form_profile = false;
    public int data_from = 0;
    public String country = "";
    public String city = "";
    /**
     * Stay 0 unless fromUserJson finds a "latlon" value with at least two parts.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Both come from the user object in fromJson and are 0 when it is missing.
     */
    public int show_daily_dot;
    public int is_show_profile_code;

    public String money_voucher;
    public String money_total;
    /**
     * Set only from data.uservip.stat.longvideo.
     */
    public int longvideo;

    /**
     * Read from user_info "star" with a default of 0; it is separate from starInfo, which holds
     * "is_star".
     */
    public int star;
    public String thirdname = "";
    public String shareUrl = "";
}
