/*
 * Builds the app's account and social HTTP requests and queues them. Each public static helper
 * creates one message object and adds it to HttpManager's shared instance. Most of those objects
 * are SessionManager.BaseSessionHttpMsg2 subclasses nested here. Each one gives its URL from
 * getBaseUrl, query fields from getGetTextParam or a body from getPostTextParam, and reads the raw
 * reply in onRawResultContent. That method stores a parsed object with setResultObject and returns
 * 1 or 2. Many requests read the current uid from AccountManager, and the follow reply also
 * updates a SharedPreferences blacklist, posts EventBus events and informs DataController.
 */
package com.cmcm.user.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.letter.data.DataController;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shorts.utils.UTCTimeHelper;
import com.cmcm.user.FollowStateMsg;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.config.SharePreferenceUtil;
import com.cmcm.user.tag.SearchMessage;
import com.cmcm.util.HMac;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;
import com.torrovex.cmvideo.chat.request.param.RequestTopContributeList;
import com.torrovex.cmvideo.chat.request.result.VideoTopicInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号动作，包含请求、解析数据等
 */
public class AccountActionUtil {

    /**
     * type chooses the endpoint inside FriendShipListMessage.getBaseUrl: 1 selects the follower
     * list, 2 the following list and 3 the friend list. Any other value makes getBaseUrl throw
     * IllegalArgumentException.
     */
    public static void getFriendShipList(int type, String token, int pageIdx, int pageSize, AsyncActionCallback cb) {
        FriendShipListMessage msg = new FriendShipListMessage(type, token, pageIdx, pageSize, cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Always fetches the first page of up to 200 entries, because FollowerListMessage fixes both
     * paging values.
     */
    public static void getFollowerList(String token, AsyncActionCallback cb) {
        FollowerListMessage msg = new FollowerListMessage(token, cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * follow true calls FOLLOW_URL and false calls UNFOLLOW_URL. A reply with status 200 also
     * triggers the local bookkeeping done in FollowMessage.onRawResultContent.
     */
    public static void follow(boolean follow, String openId, AsyncActionCallback cb) {
        FollowMessage msg = new FollowMessage(follow, openId, cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Without a video id this sends an empty string as the videoid field, so only the user part of
     * the examine request is filled in.
     */
    public static void examineVideo(String openId, AsyncActionCallback cb) {
        sendExamine(openId, "", cb);
    }

    public static void examineVideo(String openId, String videoId, AsyncActionCallback cb) {
        sendExamine(openId, videoId, cb);
    }

    /**
     * Both examineVideo overloads end here, so each examine request is built with
     * setReport(false).
     */
    private static void sendExamine(String openId, String videoId, AsyncActionCallback cb) {
        VideoExamineMessage vem = new VideoExamineMessage(openId, videoId, cb);
        vem.setReport(false);
        HttpManager.getInstance().add(vem);
    }

    /**
     * from is sent unchanged as the "from" query field. The current user's uid is added as tuid,
     * and setReport(false) is applied as for the examine request.
     */
    public static void getAccountInfo(String openId, int from, AsyncActionCallback cb) {
        AccountInfoMessage msg2 = new AccountInfoMessage(openId, from, cb);
        msg2.setReport(false);
        HttpManager.getInstance().add(msg2);
    }

    /**
     * Shorthand that sends from = 0.
     */
    public static void getAccountInfo(String openId, AsyncActionCallback cb) {
        getAccountInfo(openId, 0, cb);
    }

    /**
     * pageId and pageSize are passed through unchanged as page_index and page_size.
     */
    public static void getUserVideoList(String openId, int pageId, int pageSize, AsyncActionCallback cb) {
        UserVideoListMessage msg = new UserVideoListMessage(openId, pageId, pageSize, cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * ids is pasted into the body inside square brackets, and the current uid from AccountManager
     * is read when the message is built.
     */
    public static void postVideoIds(String ids, AsyncActionCallback cb) {
        VideoIdsPostMessage msg = new VideoIdsPostMessage(AccountManager.getInstance().getUid(),
                ids, cb);
        HttpManager.getInstance().add(msg);
    }

    public static void deleteVideo(String videoId, AsyncActionCallback cb) {
        DeleteVideoMessage msg = new DeleteVideoMessage(videoId, cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Takes no arguments because FollowListMessage sends neither query fields nor a body; the
     * server reply alone decides the list.
     */
    public static void getFollowList(AsyncActionCallback cb) {
        FollowListMessage msg = new FollowListMessage(cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Only keyword and page vary per call; the fixed values 1 and 20 are always passed to
     * SearchMessage.
     */
    public static void search(String keyWord, int page, AsyncActionCallback cb) {
        SearchMessage msg = new SearchMessage(1, keyWord, page, 20, cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * 获取主播贡献榜(默认接口)
     */
    public static void getTopContributeList(String url, AsyncActionCallback cb) {
        // Uses the default TOP_CONTRIBUTE_URL and asks for page 1 with pagesize 3. The url
        // argument is sent as the hostid field.
        RequestTopContributeList request = new RequestTopContributeList(ServerAddressUtils.TOP_CONTRIBUTE_URL, cb);
        request.addParam("hostid", url).addParam("page", 1+"").addParam("pagesize", "3").send();
        HttpManager.getInstance().add(request);
    }

    /**
     * 获取主播贡献榜
     */
    public static void getTopContributeList(String url, int page, String cobn, AsyncActionCallback cb) {
        // cobn replaces the default address as the request target, and pagesize is 20 here. For
        // example, page 2 sends page=2, pagesize=20 and hostid=url.
        RequestTopContributeList request = new RequestTopContributeList(cobn,cb);
        request.addParam("hostid", url).addParam("page", page+"").addParam("pagesize", "20").send();
        HttpManager.getInstance().add(request);
    }

    /**
     * 获取用户当前排行榜
     */
    public static void getHotList(String serverUrl,AsyncActionCallback cb) {
        // The only parameter added is the current user's uid, which is put straight into the
        // request's params map before execute and enqueue.
        RequestHotList request = new RequestHotList(serverUrl,cb);
        String id = AccountManager.getInstance().getUid();
        request.params.put("uid", id);
        request.execute();
        HttpManager.getInstance().add(request);
    }

    /**
     * openId转换uid
     * 
     * @param idStr openId
     * @param cb 异步返回列表
     */
    public static void getOpenIdFriends(String act, String idStr, AsyncActionCallback cb) {
        // act is sent as the "from" query field and idStr as "open_id". The callback receives the
        // list of uid strings collected by OpenIdFriendsMessage.
        OpenIdFriendsMessage msg = new OpenIdFriendsMessage(act, idStr, cb);
        HttpManager.getInstance().add(msg);
    }

    public static void getAnchorList(AsyncActionCallback cb) {
        AnchorListMessage msg = new AnchorListMessage(cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * The caller's map is kept by reference and signed with SignatureGen when the body is
     * produced, not when this method runs.
     */
    public static void postSignedParams(HashMap<String, String> params, AsyncActionCallback cb) {
        SignedPostMessage msg = new SignedPostMessage(cb, params);
        HttpManager.getInstance().add(msg);
    }

    public static void editProfile(AccountInfo info, AsyncActionCallback cb) {
        EditProfileMessage msg = new EditProfileMessage(info, cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Only item.headimg is sent, so item must be non-null; deletePoster and setPoster differ only
     * in the message class.
     */
    public static void deletePoster(AccountInfo.PosterItem item, AsyncActionCallback cb) {
        PosterDeleteMessage msg = new PosterDeleteMessage(item.headimg, cb);
        HttpManager.getInstance().add(msg);
    }

    public static void setPoster(AccountInfo.PosterItem item, AsyncActionCallback cb) {
        PosterSetMessage msg = new PosterSetMessage(item.headimg, cb);
        HttpManager.getInstance().add(msg);
    }

    public static void getInterestList(AsyncActionCallback cb) {
        GetInterestListMessage msg = new GetInterestListMessage(cb);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Fetches one page of a follower, following or friend list for the given access token and
     * parses it into AnchorFriend objects.
     */
    static final class FriendShipListMessage extends SessionManager.BaseSessionHttpMsg2 {
        private int type;
        private String accessToken;
        private int pageIndex;
        private int pageSize;

        public FriendShipListMessage(int type, String accessToken, int pageIndex, int pageSize, AsyncActionCallback cb) {
            super(false);
            this.type = type;
            this.accessToken = accessToken;
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            // For example, type 3 yields FOLLOW_LIST_BASE_URL + "getFriendListShip".
            String url = ServerAddressUtils.FOLLOW_LIST_BASE_URL;
            if (type == 1) {
                return url + "getFollowerListShip";
            }
            if (type == 2) {
                return url + "getFollowingListShip";
            }
            if (type == 3) {
                return url + "getFriendListShip";
            }

            throw new IllegalArgumentException("bad type");
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            // tuid is read from AccountManager each time the map is built, so it reflects
            // whichever account is current at that moment.
            Map<String, String> params = new HashMap<String, String>();
            params.put("access_token", accessToken);
            params.put("page_size", "" + pageSize);
            params.put("page_index", "" + pageIndex);
            params.put("tuid", AccountManager.getInstance().getUid());

            return params;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                JSONObject json = new JSONObject(content);
                List<AnchorFriend> l = new ArrayList<AccountActionUtil.AnchorFriend>();

                JSONArray array = json.getJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        // Entries for which AnchorFriend.fromJson gives null are skipped, so the
                        // result can be shorter than the array. A malformed entry object, though,
                        // throws and fails the whole parse.
                        AnchorFriend friend = AnchorFriend.fromJson(array.getJSONObject(i));
                        if (null != friend) {
                            l.add(friend);
                        }
                    }

                }
                // An empty "data" array still yields an empty list and a return of 1.
                setResultObject(l);
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }
            return 1;
        }

    }

    /**
     * Fetches the first 200 accounts of a relation list for an access token and returns them as
     * AccountInfo objects.
     */
    static final class FollowerListMessage extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * type starts at 2 and no shown code changes it, so getBaseUrl returns the
         * getFollowingList path.
         */
        private int type = 2;
        private String accessToken;

        public FollowerListMessage(String accessToken, AsyncActionCallback cb) {
            super(true);
            this.accessToken = accessToken;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            String url = ServerAddressUtils.FOLLOW_LIST_BASE_URL;
            if (type == 1) {
                return url + "getFollowerList";
            }
            if (type == 2) {
                return url + "getFollowingList";
            }
            throw new IllegalArgumentException("bad type");
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("access_token", accessToken);
            // Paging is fixed at page 1 with 200 per page; entries past the 200th are never
            // requested.
            params.put("page_size", "200");
            params.put("page_index", "1");

            return params;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                JSONObject json = new JSONObject(content);
                List<AccountInfo> l = new ArrayList<AccountInfo>();

                JSONArray array = json.getJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        // Uses the -1 variant of fromUserJson; accounts it cannot build come back
                        // null and are dropped.
                        AccountInfo info = AccountInfo.fromUserJson(array.getJSONObject(i), -1);
                        if (null != info) {
                            l.add(info);
                        }
                    }

                }
                setResultObject(l);
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }
            return 1;
        }

    }

    /**
     * Follows or unfollows openId with a signed GET. On a 200 reply it updates the callback's
     * item, the notification blacklist, DataController and EventBus listeners.
     */
    static final class FollowMessage extends SessionManager.BaseSessionHttpMsg2 {
        private boolean follow;
        private String openId;

        public FollowMessage(boolean follow, String openId, AsyncActionCallback cb) {
            super(true);
            this.follow = follow;
            this.openId = openId;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            if (follow) {
                return ServerAddressUtils.FOLLOW_URL;
            }
            return ServerAddressUtils.UNFOLLOW_URL;
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            // The same millisecond string goes into both the t field and the signed text, so they
            // always match.
            String t = "" + System.currentTimeMillis();
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("open_id", openId);
            paramMap.put("t", t);
            paramMap.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
            // did and sign both use the MD5 of the Android id from Commons. The signature is
            // therefore tied to this device as well as to the uid and target.
            paramMap.put("sign", getSign(t));

            return paramMap;
        }

        /**
         * Signs the concatenation uid + device id hash + openId + reqTime with HMac.hmacMd5. If
         * hashing throws, the exception is dropped and an empty sign is sent.
         */
        private String getSign(String reqTime) {
            String origPwd = AccountManager.getInstance().getUid()
                    + Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()) + openId + reqTime;
            try {
                return HMac.hmacMd5(origPwd);
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected int onRawResultContent(String content) {
            // These zero defaults are what the item receives when the reply lacks "data" or its
            // fields, because the JSON errors are only printed.
            int flw = 0;
            int ft = 0;
            int status = 0;
            try {
                JSONObject jsonData;
                JSONObject json = new JSONObject(content);
                // status is read before "data", so a reply of status 200 without a usable data
                // object still takes the success path, with follow_status and relation left at 0.
                status = json.getInt("status");
                if ((jsonData = json.getJSONObject("data")) != null) {
                    flw = jsonData.getInt("follow_status");
                    ft = jsonData.getInt("relation");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any status other than 200, including a reply that failed to parse, skips every side
            // effect below and returns 2.
            if (status == 200) {
                FollowAdapter.ItemValue receivedItemValue;
                // A ListAsyncActionCallback carries the list row's own ItemValue. That object is
                // updated in place with relation and follow_status, set as the result and posted,
                // so the row sees the new state.
                if (mCb instanceof ListAsyncActionCallback) {
                    ListAsyncActionCallback callback = (ListAsyncActionCallback) mCb;
                    receivedItemValue = callback.itemValue;
                    receivedItemValue.followType = ft;
                    receivedItemValue.status = flw;
                    setResultObject(receivedItemValue);

                // After an unfollow, drop the uid from the notification blacklist
                if ( !(receivedItemValue.followed || TextUtils.isEmpty(receivedItemValue.uid))) {
                    // The blacklist lives in a per-account preferences file whose name ends with
                    // the current uid. Switching accounts therefore reads a different list.
                    SharedPreferences sp = BloodEyeApplication.getInstance().getSharedPreferences(
                            "notifi_mamager_sp_name" + AccountManager.getInstance().getUid(),
                            Context.MODE_PRIVATE);
                    // The blacklist is one comma-separated string of uids, and "" means no entry
                    // has been stored.
                    String blacklist = sp.getString("notifi_blacklist", "");
                    if ( !TextUtils.isEmpty(blacklist)) {
                        String[] blacklistuids = blacklist.split(",");
                        // The list is rewritten only when its first piece is non-empty. A string
                        // such as ",a" starts with an empty piece and is left untouched.
                        if (null != blacklistuids && blacklistuids.length > 0
                                && !TextUtils.isEmpty(blacklistuids[0])) {
                            // Rebuilds the list without the item's uid and with a comma after each
                            // kept uid. For example, "a,b,c" minus "b" becomes "a,c,", and split
                            // drops the trailing empty piece on the next read.
                            StringBuilder blacklistBuilder = new StringBuilder();
                            for (String punishWord : blacklistuids)
                                if ( !punishWord.equals(receivedItemValue.uid))
                                    blacklistBuilder.append(punishWord + ",");
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("notifi_blacklist",
                                    blacklistBuilder.toString());
                            SharePreferenceUtil.apply(editor);
                        }
                    }
                }

                // The posted ItemValue is the same object the callback holds, so subscribers and
                // the callback share one instance.
                EventBus.getDefault().post(receivedItemValue);
                }
                else {
                    // Without a list callback, a fresh ItemValue carries only openId and the
                    // requested follow flag; followType and status stay at their defaults.
                    receivedItemValue = new FollowAdapter.ItemValue();
                    receivedItemValue.uid = openId;
                    receivedItemValue.followed = follow;

                    EventBus.getDefault().post(receivedItemValue);
                }

                // Notify DataController
                List<String> list = new ArrayList<String>();
                list.add(openId);
                // The relation code passed is 50001 after a follow and 50009 after an unfollow,
                // and the list holds only openId.
                DataController.getInstance().onUserRelationChanged(list,
                        this.follow ? 50001 : 50009);

                // An unfollow also removes openId's stored account through DataController. A
                // follow instead marks the current uid in ServiceConfigManager via
                // markNewUserFollow.
                if ( !this.follow) {
                    // Remove these uids
                    DataController.getInstance().deleteAccounts(list);
                } else {
                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).markNewUserFollow(AccountManager.getInstance().getUid());
                    
                }
                
                // A FollowStateMsg is posted on every 200 reply, after the ItemValue event, so
                // listeners can receive two events for one follow change.
                FollowStateMsg msg=new FollowStateMsg(openId, follow);
                EventBus.getDefault().post(msg);
                

                return 1;
            }
            // No event is posted and no state changes when the status is not 200.
            return 2;
        }

    }

    /**
     * Requests the current user's follow list with no parameters and updates the cached follow
     * count of the current account.
     */
    static final class FollowListMessage extends SessionManager.BaseSessionHttpMsg2 {
        FollowListMessage(AsyncActionCallback cb) {
            super(false);
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.FOLLOW_LIST_URL;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                JSONObject json = new JSONObject(content);
                int status = json.getInt("status");
                if (status == 200) {
                    // getInt throws when follow_num is missing, which ends the parse with 2. A
                    // value of 0 leaves mFollowCount unchanged rather than resetting it.
                    int followNum = json.getInt("follow_num");
                    if (followNum != 0) {
                        AccountInfo acinfo = AccountManager.getInstance().getCurrentAccount();
                        if (acinfo != null) {
                            acinfo.mFollowCount = followNum;
                        }
                    }
                    // The count update above happens before the array is read, so it is kept even
                    // if "data" then fails to parse.
                    JSONArray jsonData = json.getJSONArray("data");
                    if (jsonData != null) {
                        setResultObject(parseFollowList(jsonData));
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }

        /**
         * Maps each follow entry to an AnchorFriend whose AccountInfo holds uid, praise, nickname,
         * face, video count, follower count and verification flag.
         */
        private static List<AnchorFriend> parseFollowList(JSONArray followList) {
            List<AnchorFriend> friendList = null;

            try {
                friendList = new ArrayList<AccountActionUtil.AnchorFriend>();

                for (int i = 0; i < followList.length(); i++) {

                    JSONObject follow = followList.getJSONObject(i);
                    if (follow != null) {
                        // The inner try keeps one bad entry from losing the rest. An entry missing
                        // any read field is skipped and the loop continues with the next.
                        try {
                            AnchorFriend anchorFriend = new AnchorFriend();
                            AccountInfo info = new AccountInfo();
                            info.uid = follow.getString("uid");
                            info.praises = follow.getString("praise");

                            info.nickName = follow.getString("nickname");
                            if (info.nickName == null) {
                                AccountInfo.noop();
                            }

                            info.headImgUrl = follow.getString("face");
                            info.livesCount = follow.getInt("videocount");
                            info.follower = follow.getInt("follower_count");
                            info.is_verified = follow.getInt("is_verified");

                            anchorFriend.ainfo = info;
                            // Every parsed entry starts as STATE_UNFOLLOWED; the reply itself
                            // carries no relation field here.
                            anchorFriend.state = AnchorFriend.STATE_UNFOLLOWED;
                            friendList.add(anchorFriend);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                // When an element is not an object, the outer catch returns null.
                // onRawResultContent still passes that null to setResultObject and returns 1.
                friendList = null;
            }

            return friendList;
        }

    }

    /**
     * One tag hint in a search result: a type code, text fields, links and the keyword, uid or vid
     * it points to.
     */
    public static class TagSpecialDescription {
        public int type;
        public String title;
        public String description;
        public String iconUrl;
        public String linkUrl;
        public String keyword;
        public String uid;
        public String vid;
    }

    /**
     * Flat record for one user row in search results. Counts such as fans and videoNum are kept as
     * strings, while level and praise are ints.
     */
    public static class SearchUserInfo {
        public String uid;
        public String nickName;
        public String faceUrl;
        public int level;
        public int fansCount;
        public boolean isLiving;
        public int verified;
        public int followType;
        public int gender;
        public String sign;
        public String countryCode;
		public String anchorLevelName;
        public int praise;
        public boolean isFollowed;
        public String fans;
        public String videoNum;
        public String shortId;
    }

    /**
     * Holds every section a search reply can fill: tags, users, videos, topic, locations and the
     * next page. Which lists are set depends on the reply.
     */
    public static class SearchResult {
        public int tagType;
        public String tagTitle;
        public List<TagSpecialDescription> tagDescriptions;
        public int userType;
        public String userTitle;
        public List<SearchUserInfo> users;
        public List<VideoDataInfo> videos;
        public VideoTopicInfo topicInfo;
        /** 1: a user list, 2: a video list. */
        public int type;
        public String keyword;
        public int nextPage;
        public String description;
        public List<TagSpecialDescription> locations;
    }

    public static class SystemMessageItem {

    }

    /**
     * Requests profile data for a user, and optionally a video, from the examine endpoint and
     * returns an AccountInfo.
     */
    static final class VideoExamineMessage extends SessionManager.BaseSessionHttpMsg2 {

        private String userId;
        private String videoId = "";
        private int examine;

        public VideoExamineMessage(String userId, String videoId, AsyncActionCallback cb) {
            super(false);
            this.userId = userId;
            this.videoId = videoId;
            // examine is fixed at 0 in the constructor and has no setter, so every request sends
            // examine=0.
            this.examine = 0;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.EXAMINE_ACCOUNT_URL;
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("userid", userId);
            paramMap.put("videoid", videoId);
            paramMap.put("examine", "" + examine);

            return paramMap;
        }

        @Override
        protected int onRawResultContent(String content) {
            int ret;
            // The raw reply is parsed by AccountInfo.fromJson with mode 2, and a null return marks
            // a parse failure.
            AccountInfo info = AccountInfo.fromJson(content, 2);
            // The result is set before the null check, so the callback may see a null result
            // together with code 2.
            setResultObject(info);

            if (info == null) {
                return 2;
            }
            // data_from is set to 1 only after a successful parse.
            info.data_from = 1;
            // The current account's countryCode is filled from this reply only when it is still
            // empty, so an existing code is never overwritten.
            String cc = AccountManager.getInstance().getCurrentAccount().countryCode;
            if (TextUtils.isEmpty(cc) ) {
                AccountManager.getInstance().getCurrentAccount().countryCode = info.countryCode;
            }
            ret = 1;

            return ret;
        }

    }

    /**
     * Loads another user's profile by id. It tags the parsed AccountInfo as coming from a profile
     * request and backfills the current account's country code.
     */
    static final class AccountInfoMessage extends SessionManager.BaseSessionHttpMsg2 {

        private String userId;
        private int from;

        /**
         * @param userId 要请求信息的用户Id
         */
        public AccountInfoMessage(String userId, int from, AsyncActionCallback cb) {
            super(false);
            this.userId = userId;
            this.from = from;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.ACCOUNT_INFO_URL;
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("userid", userId);
            paramMap.put("from", "" + from);
            paramMap.put("tuid", AccountManager.getInstance().getUid());

            return paramMap;
        }

        @Override
        protected int onRawResultContent(String content) {
            AccountInfo info = AccountInfo.fromJson(content, 2);
            setResultObject(info);

            if (info == null) {
                return 2;
            }
            // get_form_profile is set only on this path; VideoExamineMessage sets data_from but
            // not this flag.
            info.get_form_profile = true;
            info.data_from = 1;
            String cc = AccountManager.getInstance().getCurrentAccount().countryCode;
            if (TextUtils.isEmpty(cc)) {
                AccountManager.getInstance().getCurrentAccount().countryCode = info.countryCode;
            }

            return 1;
        }

    }

    /**
     * Fetches one page of a user's videos and returns them as VideoDataInfo objects.
     */
    static final class UserVideoListMessage extends SessionManager.BaseSessionHttpMsg2 {

        private String userId;
        private int pageIndex;
        private int pageSize;

        public UserVideoListMessage(String userId, int pageIdx, int pageSize, AsyncActionCallback cb) {
            super(false);
            this.userId = userId;
            pageIndex = pageIdx;
            this.pageSize = pageSize;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.USER_VIDEO_LIST_URL;
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            Map<String, String> params = new HashMap<String, String>();

            params.put("userid", userId);
            params.put("page_size", "" + pageSize);
            params.put("page_index", "" + pageIndex);

            return params;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                JSONObject json = new JSONObject(content);
                // parseVideoList returns null for a non-200 status or a JSON error it catches
                // itself. That null is set as the result and mapped to 2 here.
                List<VideoDataInfo> l = parseVideoList(json);
                setResultObject(l);
                if (l == null) {
                    return 2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }

            return 1;
        }

        /**
         * Reads status, then data.time, then data.video_info. A 200 reply with an empty or
         * absent-length array gives an empty list rather than null.
         */
        private static List<VideoDataInfo> parseVideoList(JSONObject json) {
            List<VideoDataInfo> videoList = new ArrayList<VideoDataInfo>();

            try {
                if (json.getInt("status") == 200) {
                    JSONObject jsonObj = (JSONObject) json.get("data");

                    // The server clock is updated from data.time before the videos are read, even
                    // if a later entry fails to parse.
                    UTCTimeHelper.setServerTime(jsonObj.getLong("time"));

                    JSONArray video_info = (JSONArray) jsonObj.get("video_info");
                    if (video_info != null && video_info.length() > 0) {
                        for (int i = 0; i < video_info.length(); i++) {
                            VideoDataInfo videoInfo = VideoDataInfo.fromJson(video_info
                                    .getJSONObject(i));
                            // Entries that VideoDataInfo.fromJson cannot build are skipped without
                            // failing the page.
                            if (null != videoInfo) {
                                videoList.add(videoInfo);
                            }
                        }

                    }

                    return videoList;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * Posts a list of video ids together with a user id; any reply counts as done.
     */
    static final class VideoIdsPostMessage extends SessionManager.BaseSessionHttpMsg2 {
        private String videoIds;
        private String userId;

        public VideoIdsPostMessage(String userId, String ids, AsyncActionCallback cb) {
            super(false);
            this.userId = userId;
            videoIds = ids;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.VIDEO_IDS_URL;
        }

        @Override
        protected String getPostTextParam() {
            // For example, ids "11,12" and userId "7" give the body "videoids=[11,12]&userid=7".
            String content = "videoids=[" + videoIds + "]";
            String uid = "&userid=" + userId;
            return content + uid;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected int onRawResultContent(String content) {
            // The reply is not read at all, so the callback always gets 1 and no result object.
            return 1;
        }

    }

    /**
     * Deletes one of the current user's recorded videos. The callback gets 1 when the server
     * answers status 200, 2 otherwise.
     */
    static final class DeleteVideoMessage extends SessionManager.BaseSessionHttpMsg2 {
        private String videoId;

        public DeleteVideoMessage(String videoId, AsyncActionCallback cb) {
            super(true);
            this.videoId = videoId;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.DELETE_VIDEO_URL;
        }

        @Override
        protected String getPostTextParam() {
            // For example, video "v1" and uid "7" give "videoid=v1&userid=7"; the uid is read at
            // call time.
            return "videoid=" + videoId + "&userid=" + AccountManager.getInstance().getUid();
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                if (new JSONObject(content).getInt("status") == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * Fetches an anchor list with a signed device-info body and turns each entry into an
     * AnchorFriend.
     */
    static final class AnchorListMessage extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Unlike parseFollowList, one JSON error here stops the loop but keeps the entries already
         * parsed. A bad third entry returns the first two.
         */
        private static List<AnchorFriend> parseAnchorList(JSONArray releaseArray) {
            List<AnchorFriend> friendList = new ArrayList<AnchorFriend>();
            try {

                for (int i = 0; i < releaseArray.length(); i++) {
                    JSONObject obj = releaseArray.getJSONObject(i);
                    AnchorFriend anchorFriend = new AnchorFriend();

                    AccountInfo info = new AccountInfo();
                    // uid, uname, uface and is_verified are read with get methods and throw when
                    // missing. The other fields use opt and fall back to defaults.
                    info.uid = obj.getString("uid");
                    info.praises = obj.optString("likenumber");
                    info.nickName = obj.getString("uname");
                    if (info.nickName == null) {
                        AccountInfo.noop();
                    }
                    info.headImgUrl = obj.getString("uface");
                    info.livesCount = obj.optInt("watchnumber", 0);
                    info.is_verified = obj.getInt("is_verified");
                    info.mUserLevel = obj.optLong("level");
                    info.follower = obj.optInt("followers_cnt");
                    info.sign = obj.optString("sign");
                    // isLiving is true only when broadcasting equals 1; a missing field counts as
                    // 0.
                    info.isLiving = obj.optInt("broadcasting", 0) == 1 ? true : false;
                    info.anchor_level = obj.optInt("anchor_level");
                    info.anchor_level_name = obj.optString("anchor_level_name");

                    anchorFriend.ainfo = info;
                    // As in the follow list, each anchor starts as STATE_UNFOLLOWED.
                    anchorFriend.state = AnchorFriend.STATE_UNFOLLOWED;
                    friendList.add(anchorFriend);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return friendList;
        }

        /**
         * Here build() runs before setCallback, the reverse of the other message constructors in
         * this class.
         */
        public AnchorListMessage(AsyncActionCallback cb) {
            super(false);
            build();
            setCallback(cb);
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.ANCHOR_LIST_URL;
        }

        @Override
        protected String getPostTextParam() {

            // The body is the device info map from AppUtil, signed by SignatureGen.sign.
            HashMap<String, String> data = AppUtil.getDeviceInfo();

            return SignatureGen.sign(data);
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                JSONObject jObj = new JSONObject(content);
                // A status other than 200, or a JSON error, returns 2 with no result set.
                if (jObj.getInt("status") == 200) {
                    JSONArray array = jObj.getJSONArray("data");
                    List<AnchorFriend> friendList = parseAnchorList(array);
                    new StringBuilder("ListSize:").append(friendList.size());
                    setResultObject(friendList);
                    return 1;
                }
            } catch (JSONException e) {
            }

            return 2;
        }

    }

    /**
     * Posts a caller-supplied map, signed by SignatureGen, to SIGNED_PARAMS_URL and hands back the
     * raw reply text.
     */
    static final class SignedPostMessage extends SessionManager.BaseSessionHttpMsg2 {

        HashMap<String, String> params;

        public SignedPostMessage(AsyncActionCallback cb, HashMap<String, String> params) {
            super(false);
            this.params = params;
            setCallback(cb);
            build();
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.SIGNED_PARAMS_URL;
        }

        @Override
        protected final String getPostTextParam() {
            // The map is signed each time the body is requested, so later changes to the caller's
            // map are included.
            return SignatureGen.sign(params);
        }

        @Override
        protected final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected final int onRawResultContent(String content) {
            try {
                JSONObject jObj = new JSONObject(content);
                // optInt yields 0 when "code" is missing, so a reply without a code is treated
                // like code 0 and returns 1.
                if (jObj.optInt("code") == 0) {
                    // The callback receives the unparsed reply string, not a JSONObject.
                    setResultObject(content);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 2;
        }

    }

    /**
     * Sends a comma-free open id string with a source tag and collects the uid of each returned
     * entry.
     */
    static final class OpenIdFriendsMessage extends SessionManager.BaseSessionHttpMsg2 {
        private String idStr;
        private String from;

        OpenIdFriendsMessage(String act, String idStr, AsyncActionCallback cb) {
            super(false);
            this.from = act;
            this.idStr = idStr;
            setCallback(cb);
            build();
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.OPEN_ID_FRIENDS_URL;
        }

        @Override
        protected final String getPostTextParam() {
            return null;
        }

        @Override
        protected final Map<String, String> getGetTextParam() {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("from", from);
            paramMap.put("open_id", idStr);
            return paramMap;
        }

        @Override
        protected final int onRawResultContent(String content) {
            try {

                List<String> clist = new ArrayList<String>();
                JSONObject jObj = new JSONObject(content);

                // A non-200 status still sets an empty list as the result before returning 2.
                if (jObj.getInt("status") != 200) {
                    setResultObject(clist);
                    return 2;
                }
                JSONArray jArray = jObj.getJSONArray("data");
                if (jArray != null && jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);
                        // getString throws on an entry without uid. The catch then returns 2
                        // without setting any result, and the uids read so far are discarded.
                        clist.add(obj.getString("uid"));
                    }
                }

                setResultObject(clist);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 2;
        }

    }

    public static class UserRelation {
    }

    /**
     * Result of QueryRecommendMessage: friends stays null if the reply has no data object, and
     * nextPage and showNum default to 0.
     */
    public static class RecomendFriendsData {
        public List<AnchorFriend> friends = null;
        public int nextPage = 0;
        public int showNum = 0;
    }

    /**
     * Pairs an AccountInfo with relation, block, admin and forbid flags for list rows. It can be
     * passed through a Parcel, and equality follows the wrapped account.
     */
    public static class AnchorFriend implements Parcelable {

        public AccountInfo ainfo;
        /**
         * @see #STATE_FRIEND
         * @see #STATE_FOLLOWED
         * @see #STATE_UNFOLLOWED
         */
        public int state;

        /**
         * @see #STATE_FORBID
         * @see #STATE_NOT_FORBID
         */
        public int forbidState;

        /**
         * @see #STATE_ADMIN
         * @see #STATE_NOT_ADMIN
         */
        public int adminState;

        /**
         * STATE_UNKNOWN is used by fromJson when "ship" is missing or holds a value outside 0 and
         * 1.
         */
        public static final int STATE_UNKNOWN = -1;

        public static final int STATE_FRIEND = 2;
        public static final int STATE_FOLLOWED = 1;
        public static final int STATE_UNFOLLOWED = 0;

        public static final int STATE_FORBID = 1;
        public static final int STATE_NOT_FORBID = 0;

        public static final int STATE_ADMIN = 1;
        public static final int STATE_NOT_ADMIN = 0;

        /**
         * 注册用户
         */
        public static final int TYPE_REGISTERED = 1;
        /**
         * 游玩用户
         */
        public static final int TYPE_PLAYED = 2;
        /**
         * 登录用户
         */
        public static final int TYPE_LOGIN = 3;

        public int friendType; // 用户分类 注册、游玩或登录

        public long time;

        public int lastItemState;

        public int extra;

        public static final int BLOCKED = 257;
        public static final int NOT_BLOCKED = 258;
        /**
         * 屏蔽状态
         */
        public int blockState;

        public AnchorFriend() {

        }

        /**
         * Returns null when AccountInfo.fromUserJson cannot build an account. Otherwise the
         * account is always set and only state depends on "ship".
         */
        public static AnchorFriend fromJson(JSONObject json) {
            AnchorFriend anchorFriend = new AnchorFriend();

            AccountInfo accountInfo = AccountInfo.fromUserJson(json, -1);
            if (null == accountInfo) {
                return null;
            }

            anchorFriend.ainfo = accountInfo;

            try {
                anchorFriend.state = json.getInt("ship");

                // Only 0 and 1 survive, so a ship value of 2 becomes STATE_UNKNOWN (-1).
                if (anchorFriend.state != STATE_UNFOLLOWED && anchorFriend.state != STATE_FOLLOWED) {
                    anchorFriend.state = STATE_UNKNOWN;
                }
            } catch (JSONException e) {
                anchorFriend.state = STATE_UNKNOWN;
                e.printStackTrace();
            }

            return anchorFriend;
        }

        // ------Parcelable---------
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int arg1) {
            // The write order must match the reading order in the Parcel constructor field by
            // field. friendType is not among the written fields, so a copy read back holds 0
            // there.
            dest.writeParcelable(ainfo, arg1);
            dest.writeInt(state);
            dest.writeInt(blockState);
            dest.writeInt(adminState);
            dest.writeInt(forbidState);
            dest.writeLong(time);
            dest.writeInt(lastItemState);
            dest.writeInt(extra);
        }

        /**
         * Reads in exactly the order writeToParcel wrote; adding a field requires changing both
         * places at the same position.
         */
        protected AnchorFriend(Parcel in) {
            ainfo = in.readParcelable(AccountInfo.class.getClassLoader());
            state = in.readInt();
            blockState = in.readInt();
            adminState = in.readInt();
            forbidState = in.readInt();
            time = in.readLong();
            lastItemState = in.readInt();
            extra = in.readInt();
        }

        /**
         * Creator used by Parcel to rebuild AnchorFriend arrays and single objects.
         */
        public static final Parcelable.Creator<AnchorFriend> CREATOR = new Creator<AnchorFriend>() {
            @Override
            public AnchorFriend[] newArray(int size) {
                return new AnchorFriend[size];
            }

            @Override
            public AnchorFriend createFromParcel(Parcel source) {
                return new AnchorFriend(source);
            }
        };

        /**
         * Two friends are equal only when both have a non-null ainfo and AccountInfo.equals
         * agrees; state and the other flags are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if ((o instanceof AnchorFriend)
                    && ((AnchorFriend) o).ainfo != null) {
                if (ainfo == null) {
                    return false;
                }

                return ((AnchorFriend) o).ainfo.equals(ainfo);
            }
            return false;
        }

        /**
         * Hash comes from ainfo so it stays consistent with equals; without ainfo it falls back to
         * the identity hash.
         */
        @Override
        public int hashCode() {
            return ainfo != null ? ainfo.hashCode() : super.hashCode();
        }
    }

    /**
     * Sends a user's appeal (uid, email, looktext, appeal) as a signed POST and returns the appeal
     * id and time.
     */
    public static class PostUserAppealInfo extends SessionManager.BaseSessionHttpMsg2 {

        private String email;
        private String appeal;
        private String lookText;
        private String uid;

        public PostUserAppealInfo(AsyncActionCallback cb, String email, String appeal, String lookText,
                                  String uid) {
            super(true);

            // The callback is assigned to mCb directly instead of through setCallback, before
            // build() runs.
            mCb = cb;
            this.email = email;
            this.appeal = appeal;
            this.lookText = lookText;
            this.uid = uid;

            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.USER_APPEAL_URL;
        }

        @Override
        protected String getPostTextParam() {
            // All four fields go into one map that SignatureGen.sign turns into the body.
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("uid",uid);
            paramMap.put("email", email);
            paramMap.put("looktext", lookText);
            paramMap.put("appeal", appeal);

            return SignatureGen.sign(paramMap);
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                // An empty reply returns 2. A reply without a "data" object makes optJSONObject
                // return null, so the next read throws and the catch returns 2.
                if ( !content.isEmpty()) {
                    JSONObject jObj = new JSONObject(content).optJSONObject("data");
                    UserAppealBo bo = new UserAppealBo();
                    bo.appealId = jObj.optString("appealid");
                    bo.lastTime = jObj.optString("lasttime");
                    setResultObject(bo);
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 2;
        }
    }

    /**
     * 封装用户申诉后返回的数据（申诉Id，时间）
     */
    public static class UserAppealBo {

        // 申诉Id
        public String appealId;

        /**
         * Kept as the raw lasttime string from the reply, with no parsing.
         */
        String lastTime;
    }

    /**
     * Requests a page of recommended users for userId and returns them in a RecomendFriendsData
     * with paging info.
     */
    public static class QueryRecommendMessage extends SessionManager.BaseSessionHttpMsg2 {

        private String userId;
        private int page;
        private int pageSize;
        /**
         * type is always 2: both the initializer and the constructor set it, and nothing else
         * changes it.
         */
        private int type = 2;

        public QueryRecommendMessage(String userId, int page, int pageSize, AsyncActionCallback cb) {
            super(false);
            this.userId = userId;
            this.page = page;
            this.pageSize = pageSize;
            this.type = 2;
            setCallback(cb);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.RECOMMEND_USERS_URL;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", "" + page);
            params.put("pagesize", "" + pageSize);
            params.put("tuid", AccountManager.getInstance().getUid());
            params.put("userid", userId);
            params.put("type", "" + type);

            return params;
        }

        @Override
        protected String getPostTextParam() {
            return null;
        }

        @Override
        protected int onRawResultContent(String content) {
            try {
                JSONObject json = new JSONObject(content);
                RecomendFriendsData l = new RecomendFriendsData();

                // getJSONObject throws when "data" is missing, so that case returns 2 rather than
                // a result with null friends.
                JSONObject array = json.getJSONObject("data");
                if (array != null) {
                    l.nextPage = array.optInt("next_page");
                    l.showNum = array.optInt("show_num");
                    // A missing "list" yields an empty friends list while next_page and show_num
                    // are still kept.
                    JSONArray listArray = array.optJSONArray("list");
                    List<AnchorFriend> lf = new ArrayList<AnchorFriend>();
                    AnchorFriend fds = null;
                    if (listArray != null) {
                        for (int i = 0; i < listArray.length(); i++) {
                            JSONObject objChild = listArray.getJSONObject(i);
                            fds = new AnchorFriend();
                            AccountInfo info = new AccountInfo();
                            info.uid = objChild.optString("uid");
                            info.nickName = objChild.optString("nickname");

                            info.follower = objChild.optInt("fans");
                            info.headImgUrl = objChild.optString("face");
                            info.mUserLevel = objChild.optInt("level");

                            // Here a status of 0 means living, unlike the anchor list, which
                            // checks broadcasting == 1.
                            info.isLiving = objChild.optInt("status") == 0 ? true : false;

                            info.followType = objChild.optInt("relation");
                            info.is_verified = objChild.optInt("is_verified");

                            fds.ainfo = info;
                            // State is derived from the relation code via
                            // AccountInfo.isFollowTypeActive: active gives STATE_FOLLOWED and
                            // anything else STATE_UNFOLLOWED.
                            if (AccountInfo.isFollowTypeActive(info.followType)) {
                                fds.state = AnchorFriend.STATE_FOLLOWED;
                            } else {
                                fds.state = AnchorFriend.STATE_UNFOLLOWED;
                            }

                            lf.add(fds);
                        }
                    }
                    l.friends = lf;
                }

                setResultObject(l);
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }

            return 1;
        }
    }

    /*
     * 查询推荐用户的接口
     */
    public static void queryRecommend(String userId, int page, int pageSize, AsyncActionCallback cb) {
        // page and pageSize are sent as page and pagesize, along with the current uid as tuid and
        // a fixed type of 2.
        QueryRecommendMessage msg = new QueryRecommendMessage(userId, page, pageSize, cb);
        HttpManager.getInstance().add(msg);
    }


}
