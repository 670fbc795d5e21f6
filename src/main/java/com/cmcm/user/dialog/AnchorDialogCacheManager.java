/*
 * Caches user profiles as AnchorFriend entries keyed by uid and fetches from the network only when
 * the cache has no entry. requestFriend checks the cache first. On a miss, fetchFriend groups
 * callers per uid in pendingUserInfos, so requests for one uid that overlap share a single fetch.
 * That UserInfoData's Handler stores the reply, drains the queued callbacks and drops the pending
 * entry. The instance registers with EventBus on construction, patches cached follow, admin and
 * forbid fields from bus events, and must be released to unregister.
 */
package com.cmcm.user.dialog;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountActionUtil.AnchorFriend;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;
import com.torrovex.cmvideo.chat.msgcontent.AdminForbidMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ManagerMsgContent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class AnchorDialogCacheManager {

    /** 用户信息缓存集合 */
    private HashSet<AccountActionUtil.AnchorFriend> anchorFriends = new HashSet<>();

    /**
     * One in-flight profile fetch for a single uid: the callbacks waiting for it, plus a Handler
     * that turns the network result into a cache update and callback calls.
     */
    public static class UserInfoData {
        Handler handler;
        private String uid;
        private String sourceTag;
        private LinkedList<UserInfoCallBack> pendingCallbacks;
        private AnchorDialogCacheManager owner;

        public UserInfoData(AnchorDialogCacheManager owner,String uid,String sourceTag){
            // new Handler() binds to the Looper of the thread running this constructor, so the
            // reply and every queued callback run on that thread, not on the network callback's
            // thread.
            handler = new Handler(){
                @Override
                public final void handleMessage(Message message) {
                    super.handleMessage(message);
                    // what 1 is the success message sent by requestUserInfo; a null payload still
                    // produces a cached entry, built from an empty AccountInfo.
                    if (message.what == 1) {
                        AccountInfo result = (AccountInfo) message.obj;
                        if (result == null) {
                            result = new AccountInfo();
                        }
                        AnchorFriend friend = toAnchorFriend(result);
                        synchronized (UserInfoData.this.owner.anchorFriends) {
                            // HashSet.add keeps an existing equal element, so the old entry is
                            // removed first to make the set hold the freshly fetched object.
                            if (UserInfoData.this.owner.anchorFriends.contains(friend)) {
                                UserInfoData.this.owner.anchorFriends.remove(friend);
                            }
                            UserInfoData.this.owner.anchorFriends.add(friend);
                        }
                        // Callbacks are polled in the order they were added and the queue ends
                        // empty, so each waiter is told once.
                        while (!pendingCallbacks.isEmpty()) {
                            UserInfoCallBack userInfoCallBack = pendingCallbacks.poll();
                            if (userInfoCallBack != null) {
                                userInfoCallBack.onSuccess(friend);
                            }
                        }
                    } else if (message.what == 2) {
                        while (!pendingCallbacks.isEmpty()) {
                            UserInfoCallBack userInfoCallBack = pendingCallbacks.poll();
                            if (userInfoCallBack != null) {
                                userInfoCallBack.onFailure();
                            }
                        }
                    }
                    // Runs after both outcomes; dropping the entry lets the next fetchFriend for
                    // this uid start a new request instead of joining a finished one.
                    UserInfoData.this.owner.pendingUserInfos.remove(uid);
                }
            };
            this.owner = owner;
            this.uid = uid;
            this.sourceTag = sourceTag;
            pendingCallbacks = new LinkedList<>();
        }

        public final void addCallback(UserInfoCallBack userInfoCallBack) {
            synchronized (pendingCallbacks) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new LinkedList<>();
                }
                pendingCallbacks.offer(userInfoCallBack);
            }
        }

        /**
         * 请求个人信息
         * @param userInfoData
         */
        public static void requestUserInfo(final UserInfoData userInfoData) {
            // The outcome is posted to the handler rather than handled here: code 1 sends what 1
            // with the result object, and any other code sends what 2.
            AccountActionUtil.getAccountInfo(userInfoData.uid, new AsyncActionCallback() {
                @Override
                public final void onResult(int code, Object result) {
                    if (code == 1) {
                        Message message = userInfoData.handler.obtainMessage(1);
                        message.obj = result;
                        userInfoData.handler.sendMessage(message);
                    } else {
                        userInfoData.handler.sendMessage(userInfoData.handler.obtainMessage(2));
                    }
                }
            });
        }
    }

    /**
     * 用户个人信息回调接口
     */
    public interface UserInfoCallBack {
        void onSuccess(Object anchorFriend);

        void onFailure();
    }

    /**
     * 关注状态回调接口
     */
    public interface FollowCallBack {
        void onFollowChanged(FollowAdapter.ItemValue vlaue);
    }

    /**
     * 个人信息加载队列
     */
    public Map<String, UserInfoData> pendingUserInfos;
    /**
     * Passed to every UserInfoData that fetchFriend creates; defaults to the empty string.
     */
    public String sourceTag;
    public FollowCallBack followCallBack;

    public AnchorDialogCacheManager() {
        this.sourceTag = "";
        this.pendingUserInfos = new HashMap<>();
        // The isRegistered check keeps the same instance from being registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register((Object) this);
        }
    }

    /**
     * Until this runs, EventBus keeps a reference to the instance and keeps delivering events to
     * it.
     */
    public final void release() {
        clearFriends();
        this.pendingUserInfos.clear();
        this.followCallBack = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister((Object) this);
        }
    }

    /**
     * 先从个人信息缓存里查找，没有则拉取
     */
    public final void requestFriend(String uid, @NonNull UserInfoCallBack callBack) {
        // A cache hit calls onSuccess synchronously on the caller's thread; a miss answers later
        // on the handler's thread.
        AnchorFriend friend = findFriend(uid);
        if (friend == null) {
            this.fetchFriend(uid, callBack);
        } else {
            callBack.onSuccess(friend);
        }
    }

    /**
     * 拉取用户信息
     */
    private void fetchFriend(String uid, UserInfoCallBack userInfoCallback) {
        // Checks the cache again, so the method also behaves correctly when called without
        // requestFriend.
        AnchorFriend result = findFriend(uid);
        if (result == null) {
            UserInfoData userInfoData = pendingUserInfos.get(uid);
            // First waiter for this uid: its callback is queued and the entry is stored before the
            // request is sent, so both are in place when the reply is handled.
            if (userInfoData == null) {
                userInfoData = new UserInfoData(this, uid, sourceTag);
                userInfoData.addCallback(userInfoCallback);
                pendingUserInfos.put(uid, userInfoData);
                UserInfoData.requestUserInfo(userInfoData);
            } else {
                // A fetch for this uid is already running, so the callback joins its queue instead
                // of starting a second request.
                userInfoData.addCallback(userInfoCallback);
            }
        } else {
            userInfoCallback.onSuccess(result);
        }
    }

    /**
     * 从用户信息缓存里面查找个人信息
     */
    private AnchorFriend findFriend(String uid) {
        // A null or empty uid never matches, so such a request always goes on to fetchFriend.
        if (anchorFriends != null && !TextUtils.isEmpty(uid)) {
            synchronized (anchorFriends) {
                for (AnchorFriend anchorFriend : anchorFriends) {
                    if (TextUtils.equals(uid, anchorFriend.ainfo.uid)) {
                        return anchorFriend;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 将AccountInfo转换为AnchorFriend类型
     */
    public static AnchorFriend toAnchorFriend(AccountInfo accountInfo) {
        // Wraps the given AccountInfo in a new AnchorFriend and derives four flag fields from it;
        // null input returns null.
        if (accountInfo != null) {
            AnchorFriend anchorFriend = new AnchorFriend();
            anchorFriend.ainfo = accountInfo;
            // state is 1 when isFollowTypeActive(followType) holds, else 0.
            if (AccountInfo.isFollowTypeActive(anchorFriend.ainfo.followType)) {
                anchorFriend.state = 1;
            } else {
                anchorFriend.state = 0;
            }
            // blockState takes 257 or 258 rather than 1 or 0: isAdminForbidden(blockState) true
            // gives 257, false gives 258.
            if (AccountInfo.isAdminForbidden(anchorFriend.ainfo.blockState)) {
                anchorFriend.blockState = 257;
            } else {
                anchorFriend.blockState = 258;
            }
            // adminState and forbidState are set from isLiving(isAdmin) and
            // isStar(isForbidByAdmin) respectively: 1 when the check holds, 0 otherwise.
            if (AccountInfo.isLiving(anchorFriend.ainfo.isAdmin)) {
                anchorFriend.adminState = 1;
            } else {
                anchorFriend.adminState = 0;
            }
            if (AccountInfo.isStar(anchorFriend.ainfo.isForbidByAdmin)) {
                anchorFriend.forbidState = 1;
            } else {
                anchorFriend.forbidState = 0;
            }
            return anchorFriend;
        }
        return null;
    }

    /**
     * 清除用户信息缓存
     */
    private void clearFriends() {
        // Clears under the same lock that the reply handler and lookups use.
        synchronized (anchorFriends) {
            anchorFriends.clear();
        }
    }

    /**
     * 以下几个EventBus接受到事件的时候对用户信息缓存进行相应的更新
     */

    public void onEventMainThread(FollowAdapter.ItemValue itemValue) {
        // Null events are ignored. Otherwise a list copy of the cached friends is passed with the
        // change to FollowAdapter.updateFriendState, then the change goes to followCallBack if one
        // is set.
        if (itemValue != null) {
            FollowAdapter.updateFriendState(new ArrayList<>(anchorFriends), itemValue);
            if (followCallBack != null) {
                followCallBack.onFollowChanged(itemValue);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ManagerMsgContent event) {
        // Events flagged as the user's own are skipped. Type 1 sets the matching friend's
        // adminState to 1, type 2 sets it to 0, and any other type leaves it unchanged.
        if (event != null && !event.getIsMine()) {
            String adminUid = event.getAdminUid();
            int type = event.getType();

            if (anchorFriends != null && !TextUtils.isEmpty(adminUid)) {
                synchronized (anchorFriends) {
                    for (AccountActionUtil.AnchorFriend curFriend : anchorFriends) {
                        if (TextUtils.equals(adminUid, curFriend.ainfo.uid)) {
                            if (type == 1) {
                                curFriend.adminState = 1;
                            } else if (type == 2) {
                                curFriend.adminState = 0;
                            }
                            // Stops at the first cached friend with this uid.
                            break;
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AdminForbidMsgContent event) {
        // Same rules as the manager event, applied to forbidState for the uid from getForbidUid.
        if (event != null && !event.getIsMine()) {
            String forbidUid = event.getForbidUid();
            int type = event.getType();

            if (anchorFriends != null && !TextUtils.isEmpty(forbidUid)) {
                synchronized (anchorFriends) {
                    for (AccountActionUtil.AnchorFriend curFriend : anchorFriends) {
                        if (TextUtils.equals(forbidUid, curFriend.ainfo.uid)) {
                            if (type == 1) {
                                curFriend.forbidState = 1;
                            } else if (type == 2) {
                                curFriend.forbidState = 0;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
