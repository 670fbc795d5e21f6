/*
 * Acts as the single data layer behind recommended contacts, Facebook friends and recommended
 * friends. Each load method first tries a weakly held cache field and answers at once with 1 when
 * that cache holds a non-empty list. Otherwise it queues a RecommendMsg request with HttpManager
 * and wraps the caller's callback, so the reply string is parsed into BO objects and handed back
 * with 1, or 2 on failure. uploadContacts2 serializes the local contacts and uploads them; on
 * success it records per-user preferences that isContactsSyncNeeded later compares with today.
 * Callbacks may therefore fire synchronously or later, and some also receive 3 right after
 * queuing.
 */
package com.cmcm.user.recommend.presenter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.recommend.model.ContactsManager;
import com.cmcm.user.recommend.model.RecommendMsg;
import com.cmcm.user.recommend.presenter.BO.ContactBO;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendBO;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendData;
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;
import com.cmcm.user.recommend.presenter.BO.RecFriendData;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐关注/推荐好友数据层
 */
public class RecommendPresenter {

    private static final String TAG = RecommendPresenter.class.getCanonicalName();

    /**
     * Application context taken from BloodEyeApplication in the constructor and used for the
     * preference store in the upload callback.
     */
    Context context = null;
    /**
     * 保存已经读取过的最新数据
     */
    public WeakReference<List<RecContactBO>> contactCache = null;
    /**
     * Weak references let the garbage collector drop cached data, so every read must check get()
     * for null, as the load methods do.
     */
    public WeakReference<RecFbFriendData> fbFriendCache = null;
    public WeakReference<RecFriendData> friendCache = null;

    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private RecommendPresenter() {
        context = BloodEyeApplication.getInstance();
    }

    /**
     * The holder class is loaded on the first call, so the instance is created lazily, and JVM
     * class initialization makes that creation happen once even across threads.
     */
    public static RecommendPresenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 上传当前用户手机通讯录
     *
     * @param sync      是否为全量更新
     * @param timestamp 更新时间戳
     * @param callback 回调函数
     */
    public final void uploadContacts2(boolean sync, final long timestamp,
								@NonNull final AsyncActionCallback callback) {
        new StringBuilder("RecommendPresenter :: uploadContacts() params: sync = [true], allOrLatest = [")
                .append(sync)
                .append("], timestamp = [")
                .append(timestamp)
                .append("]");
        RecommendMsg.UploadContactsMsg httpMsg = null;
        try {
            // 上传成功后总是返回解析后的推荐联系人
            final boolean isSync = true;
            String contactsJson;
            // A full sync gathers contacts from timestamp 0, that is all of them; an incremental
            // upload gathers only those after the given timestamp.
            if (sync) {
                contactsJson = buildContactsJson(0L);
            } else {
                contactsJson = buildContactsJson(timestamp);
            }
            // With nothing to send, no request is made. A full sync reports failure (2), while an
            // incremental upload with no new contacts counts as success (1).
            if (TextUtils.isEmpty(contactsJson)) {
                if (sync) {
                    callback.onResult(2, null);
                } else {
                    callback.onResult(1, null);
                }
                return;
            } else {
                httpMsg = new RecommendMsg.UploadContactsMsg(contactsJson, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object objParam) {
                        // On success, two per-user preferences are written before the caller is
                        // told. One is ContactsManager.firstDataTime under
                        // contacts_latest_update_timestamp plus uid; the other is today's date
                        // key.
                        if(result == 1){
                            /* 存储最新更新时间戳 */
                            ServiceConfigManager.getInstance(context).setLongPref(
                                    "contacts_latest_update_timestamp" +
                                            AccountManager.getInstance().getUid(),
                                    ContactsManager.getInstance().firstDataTime
                            );
                            /* 存储最新上传日期 */
                            Calendar calendar = Calendar.getInstance();
                            // The date key is the year followed by the unpadded day of year,
                            // joined as strings. isContactsSyncNeeded builds the same string, so
                            // it returns false for the rest of that day after a successful upload.
                            String yearDay = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_YEAR);
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref(
                                    "contacts_latest_sync_date" + AccountManager.getInstance().getUid(),
                                    yearDay
                            );

                            if (isSync) {
                                new StringBuilder("RecommendPresenter :: UploadContactsMsg onResult() RESULT_OK: sync objParam = [")
                                        .append(objParam)
                                        .append("]");
                                // objParam is cast to String. parseRecContacts returns null when
                                // the reply lists no contacts, so the caller may get 1 with a null
                                // list.
                                callback.onResult(1,parseRecContacts((String)objParam));
                            } else {
                                new StringBuilder("RecommendPresenter :: UploadContactsMsg onResult() RESULT_OK: objParam = [")
                                        .append(objParam)
                                        .append("]");
                                callback.onResult(1,null);
                            }
                        }else{
                            new StringBuilder("RecommendPresenter :: UploadContactsMsg onResult() RESULT_FAILED: objParam = [")
                                    .append(objParam)
                                    .append("]");
                            // After either outcome, the per-user flag below is set to true, so it
                            // records that an upload finished rather than that it succeeded.
                            callback.onResult(2,null);
                        }

                        //标记本地通讯录已经上传了
                        GuideDataManager.getInstance().configManager.setBooleanPref(
                                "recommend_contact_upload_" + AccountManager.getInstance().getUid(), true);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder("RecommendPresenter :: UploadContactsMsg onResult() RESULT_FAILED: Exception = [")
                    .append(e.getMessage())
                    .append("]");
            // Any exception while building the JSON, including one from the contact query or from
            // Gson, is reported as 8, and nothing is queued.
            callback.onResult(8,null);
            return;
        }
        // Once the request is queued, the caller receives 3 synchronously, and the final 1 or 2
        // arrives later through the wrapped callback.
        if (null != httpMsg) {
            HttpManager.getInstance().add(httpMsg);
            callback.onResult(3,null);
        } else {
            callback.onResult(2,null);
        }
    }

    /**
     * 加载推荐好友列表
     */
    public final void loadRecContacts(@NonNull final AsyncActionCallback callback) {
        // The cached list is filtered in place: entries with viewType 0 are removed from the
        // shared list itself. The loop walks from the end so that removals do not shift entries it
        // has yet to visit; for view types [0,1,0] it visits indices 2, 1, 0 and leaves [1].
        if (contactCache != null) {
            List<RecContactBO> contacts = contactCache.get();
            if (contacts != null && contacts.size() != 0) {
                for (int i = contacts.size() - 1; i >= 0; i--) {
                    RecContactBO bo = contacts.get(i);
                    if (bo.viewType == 0) {
                        contacts.remove(bo);
                    }
                }
                // Only a non-empty filtered list is answered from the cache; an empty one falls
                // through to a network request.
                if (contacts.size() != 0) {
                    callback.onResult(1, contacts);
                    return;
                }
            }
        }
        AsyncActionCallback httpCallBack = new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object objParam) {
                if (result == 1) {
                    new StringBuilder("RecommendPresenter :: RecContactsMsg onResult() RESULT_OK: result = [")
                            .append(result)
                            .append("]");
                    // parseRecContacts may return null for an empty or malformed list, and that
                    // null is still passed on with 1.
                    List<RecContactBO> contacts = parseRecContacts((String) objParam);
                    callback.onResult(1, contacts);
                } else {
                    new StringBuilder("RecommendPresenter :: RecContactsMsg onResult() RESULT_FAILED: result = [")
                            .append(result)
                            .append("]");
                    callback.onResult(2, null);
                }
            }
        };

        RecommendMsg.RecContactsMsg httpMsg = new RecommendMsg.RecContactsMsg(httpCallBack);
        HttpManager.getInstance().add(httpMsg);
        callback.onResult(3, null);
    }

    /**
     * 加载 FB 好友列表
     */
    public final void loadFbFriends(int pageSize, final int page, boolean fromCache,
									@NonNull final AsyncActionCallback callback) {
        // 尝试从缓存中读取数据
        if (page == 1 && fromCache && fbFriendCache != null) {
            // The cache is used only for the first page, only when fromCache is set, and only if
            // it still holds a non-empty friend list; later pages always go to the server.
            RecFbFriendData data = fbFriendCache.get();
            if (data != null) {
                if (data.friends != null && data.friends.size() != 0) {
                    callback.onResult(1, data);
                    return;
                }
            }
        }
        AsyncActionCallback httpCallBack = new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object objParam) {
                if (result == 1) {
                    // parseFbFriends returns null when the content array is empty, so the end of
                    // the list arrives as 1 with null data.
                    RecFbFriendData data = parseFbFriends((String) objParam);
                    callback.onResult(1, data);
                } else {
                    callback.onResult(2, null);
                }
            }
        };
        RecommendMsg.RecFbFriendMsg httpMsg = new RecommendMsg.RecFbFriendMsg(pageSize, page, httpCallBack);
        HttpManager.getInstance().add(httpMsg);
        callback.onResult(3, null);
    }

    /**
     * 加载推荐好友列表
     */
    public final void loadRecFriends(String source, final int page, @NonNull final AsyncActionCallback callback) {
        // Unlike loadFbFriends, there is no fromCache switch: the first page is served from
        // friendCache whenever it holds a non-empty friend list.
        if (page == 1 && friendCache != null) {
            RecFriendData data = friendCache.get();
            if (data != null) {
                if (data.friends != null && data.friends.size() != 0) {
                    callback.onResult(1, data);
                    return;
                }
            }
        }
        AsyncActionCallback httpCallBack = new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object objParam) {
                if (result == 1) {
                    GuideDataManager	guideDataManager = GuideDataManager.getInstance();
                    // The request time is saved per user under recommend_request_time_ plus uid
                    // before the reply is parsed, so it is stored even if parsing then returns
                    // null.
                    long requestTime = System.currentTimeMillis();
                    if (requestTime <= 0) {
                        requestTime = System.currentTimeMillis();
                    }
                    guideDataManager.configManager.setLongPref(
                            "recommend_request_time_" + AccountManager.getInstance().getUid(), requestTime);

                    RecFriendData data = parseRecFriends((String) objParam);
                    callback.onResult(1, data);
                } else {
                    callback.onResult(2, null);
                }
            }
        };
        // No 3 is sent after queuing here, so the caller hears only the final 1 or 2, or the
        // cached 1.
        RecommendMsg.RecFriendsMsg httpMsg = new RecommendMsg.RecFriendsMsg(source, page, httpCallBack);
        HttpManager.getInstance().add(httpMsg);
    }

    /**
     * 是否需要更新通讯录
     */
    public static boolean isContactsSyncNeeded() {
        Calendar calendar = Calendar.getInstance();
        // Builds the same year-plus-day string that a successful contacts upload stores. With
        // nothing stored, the default cannot match the non-empty current string, so the first
        // check returns true.
        String currentSyncDate =  ""+calendar.get(calendar.YEAR) + calendar.get(calendar.DAY_OF_YEAR);
        ServiceConfigManager manager =  ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
        String lastSyncDate = manager.getStringPref("contacts_latest_sync_date" + AccountManager.getInstance().getUid(),"");
        return !currentSyncDate.equals(lastSyncDate);
    }

    /**
     * 是否需要更新 FB 好友列表
     */
    public static boolean isFbSyncNeeded() {
        // Same comparison as isContactsSyncNeeded, but against the fb_latest_sync_date key for the
        // current user.
        Calendar calendar = Calendar.getInstance();
        String currentSyncDate =  ""+calendar.get(calendar.YEAR) + calendar.get(calendar.DAY_OF_YEAR);
        ServiceConfigManager manager =  ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
        String lastSyncDate = manager.getStringPref("fb_latest_sync_date" + AccountManager.getInstance().getUid(),"");
        return !currentSyncDate.equals(lastSyncDate);
    }

    private static String buildContactsJson(long timestamp) {
        // A timestamp of 0 asks for all contacts. A non-empty list is serialized by Gson into a
        // JSON array of ContactBO objects, and an empty list yields the empty string that
        // uploadContacts2 checks for.
        List<ContactBO> contactData = ContactsManager.getInstance().getLatestContacts2(timestamp);
        if(!contactData.isEmpty()){
            Gson gson = new Gson();
            return gson.toJson(contactData);
        }
        return "";
    }

    static List<RecContactBO> parseRecContacts(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                // getJSONObject and getJSONArray throw when data or list is missing, and the outer
                // catch turns that into null. An empty list also returns null rather than an empty
                // list.
                JSONObject data = object.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("list");
                if (jsonArray != null && jsonArray.length() != 0) {
                    List<RecContactBO> contacts = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonUser = jsonArray.getJSONObject(i);
                            String uid = jsonUser.optString("uid");
                            String ccc = jsonUser.optString("ccc");
                            String phone = jsonUser.optString("phone");
                            String contactName = jsonUser.optString("name");
                            String nickName = jsonUser.optString("nickname");
                            String faceUrl = jsonUser.optString("face");
                            String isVerified = jsonUser.optString("is_verified");
                            String level = jsonUser.optString("level");
                            String relation = jsonUser.optString("relation");
                            RecContactBO contact = new RecContactBO();
                            contact.uid = uid;
                            contact.countryCode = ccc;
                            contact.phone = phone;
                            contact.contactName = contactName;
                            contact.nickName = nickName;
                            contact.avatarUrl = faceUrl;
                            // A missing is_verified becomes 2. A non-numeric is_verified or
                            // relation throws inside the per-item try, so that one entry is
                            // dropped silently and the rest are kept.
                            contact.verifyInfo = TextUtils.isEmpty(isVerified) ?
                                    2 : Integer.parseInt(isVerified);
                            contact.level = level;
                            if (!TextUtils.isEmpty(relation)) {
                                // relation goes through AccountInfo.isFollowTypeActive only when
                                // present. Otherwise isFollowed keeps its default.
                                contact.isFollowed = AccountInfo.isFollowTypeActive(Integer.parseInt(relation));
                            }
                            contacts.add(contact);
                        } catch (Exception ex) {

                        }
                    }
                    return contacts;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 格式化 FB 好友列表请求的 json 数据
     */
    private static RecFbFriendData parseFbFriends(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                JSONObject data = object.getJSONObject("data");
                // content is required, and more is kept as a string that is empty when absent.
                // When content is empty, the method returns null and the more value read here is
                // not returned.
                JSONArray jsonArray = data.getJSONArray("content");
                String more = data.optString("more");
                RecFbFriendData fbFriendData = new RecFbFriendData();
                fbFriendData.more = more;
                if (jsonArray != null && jsonArray.length() != 0) {
                    List<RecFbFriendBO> refFbFriends = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonUser = jsonArray.getJSONObject(i);
                            String fbId = jsonUser.optString("fbid");
                            String fbName = jsonUser.optString("fbname");
                            String uid = jsonUser.optString("uid");
                            String nickName = jsonUser.optString("nickname");
                            String faceUrl = jsonUser.optString("face");
                            String isVerified = jsonUser.optString("is_verified");
                            String level = jsonUser.optString("level");
                            String relation = jsonUser.optString("relation");
                            RecFbFriendBO recFbFriend = new RecFbFriendBO();
                            recFbFriend.uid = uid;
                            recFbFriend.fbName = fbName;
                            // The server nickname goes into name, while fbName keeps the Facebook
                            // name.
                            recFbFriend.name = nickName;
                            recFbFriend.avatarUrl = faceUrl;
                            // Same rules as for contacts: a missing is_verified gives 2, and a bad
                            // number in is_verified or relation drops only this entry, after
                            // logging the stack trace.
                            recFbFriend.verifyInfo = TextUtils.isEmpty(isVerified) ?
                                    2 : Integer.parseInt(isVerified);
                            recFbFriend.level = level;
                            if (!TextUtils.isEmpty(relation)) {
                                recFbFriend.isFollowed = AccountInfo.isFollowTypeActive(Integer.parseInt(relation));
                            }
                            refFbFriends.add(recFbFriend);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    fbFriendData.friends = refFbFriends;
                    return fbFriendData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 格式化推荐好友列表请求的 json 数据
     */
    private static RecFriendData parseRecFriends(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                JSONObject data = object.getJSONObject("data");
                // The paging fields hasnext, total, contacts_total, cursor and page are copied as
                // strings, each empty when absent.
                JSONArray jsonArray = data.getJSONArray("list");
                String isMore = data.optString("hasnext");
                String total = data.optString("total");
                String contactsTtotal = data.optString("contacts_total");
                RecFriendData recFriendData = new RecFriendData();
                recFriendData.hasMore = isMore;
                recFriendData.total = total;
                recFriendData.contactsCount = contactsTtotal;
                recFriendData.cursor = data.optString("cursor");
                recFriendData.page = data.optString("page");
                // Unlike the two parsers above, an empty list still returns a RecFriendData with
                // an empty friends list, so null here means only a missing, empty or malformed
                // reply.
                List<RecFriendBO> recFriends = new ArrayList<>();
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonUser = jsonArray.getJSONObject(i);
                            String uid = jsonUser.optString("uid");
                            String nickName = jsonUser.optString("nickname");
                            String faceUrl = jsonUser.optString("face");
                            String isVerified = jsonUser.optString("is_verified");
                            RecFriendBO recFriend = new RecFriendBO();
                            recFriend.uid = uid;
                            recFriend.name = nickName;
                            recFriend.avatarUrl = faceUrl;
                            // Every parsed friend gets viewType 1.
                            recFriend.viewType = 1;
                            recFriend.verifyInfo = TextUtils.isEmpty(isVerified) ?
                                    2 : Integer.parseInt(isVerified);
                            recFriends.add(recFriend);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                recFriendData.friends = recFriends;
                return recFriendData;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static final class SingletonHolder {
        private static final RecommendPresenter INSTANCE = new RecommendPresenter();
    }
}
