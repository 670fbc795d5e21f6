/*
 * Keeps process-wide state that decides whether the follow guide and the notification hint show
 * for the logged-in account. A lazily created singleton registers once with EventBus and reads
 * per-account SharedPreferences named by the uid plus "_guide". It exposes its decisions through
 * public fields such as eligible, guideEnabled and justReset. refreshGuideState and
 * setAnchorFriends recompute eligible. Follow changes posted as FollowAdapter.ItemValue events
 * update the shared anchorFriends list and recompute it again.
 */
package com.cmcm.user.guide;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;

/**
 * 管理Guide展示、隐藏逻辑
 */
public class GuideManager {
    public static GuideManager instance = null;
    private int followingCount;
    private long closeTime;
    public boolean eligible = false;
    public boolean guideEnabled;
    public boolean justReset = false;
    public SharedPreferences prefs;
    public Context context;
    public String guideKey;
    public List<AccountActionUtil.AnchorFriend> anchorFriends;

    /**
     * 注册EventBus事件监听
     */
    private GuideManager() {
        context = BloodEyeApplication.getInstance();
        EventBus.getDefault().register(this);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and so only one
     * EventBus registration happens.
     */
    public static synchronized GuideManager getInstance() {
        if (instance == null) {
            instance = new GuideManager();
        }
        return instance;
    }

    /**
     * While logged out, guideKey keeps its previous value or stays null. Both callers shown here
     * check login before using it.
     */
    public final void updateGuideKey() {
        if (AccountManager.getInstance().isLoggedIn()) {
            guideKey = AccountManager.getInstance().getUid() + "_guide";
        }
    }

    public final void refreshGuideState() {
        if (AccountManager.getInstance().isLoggedIn()) {
            justReset = false;
            updateGuideKey();
            followingCount = AccountManager.getInstance().getCurrentAccount().following;
            // More than three followed accounts turns the guide off without reading prefs. For
            // example, following 4 gives false, while following 3 carries on.
            if (followingCount > 3) {
                eligible = false;
                return;
            }
            // Eligibility rests only on the following count. Whether the user closed the guide is
            // reported separately through guideEnabled.
            eligible = true;
            prefs = context.getSharedPreferences(
                    guideKey, Context.MODE_PRIVATE);
            closeTime = prefs.getLong(
                    "close_bozhu_time", -1L);
            boolean closed = prefs.getBoolean(
                    "guide_person_colse", false);
            guideEnabled = !closed;
            // There is nothing to reopen unless the guide was closed and a close time was stored.
            if (!closed
                    || closeTime == -1) {
                return;
            }
            long now = System.currentTimeMillis();
            // 关闭超过一天后重新开启
            if ((System.currentTimeMillis() - closeTime) / 86400000L > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("guide_person_colse", false);
                editor.commit();
                guideEnabled = true;
                justReset = true;
            }
            return;
        }
        eligible = false;
    }

    private boolean setGuideVisible(boolean v) {
        eligible = v;
        return eligible;
    }

    public final void setAnchorFriends(List<AccountActionUtil.AnchorFriend> friends) {
        this.anchorFriends = friends;
        boolean visible = false;
        // A null or empty list hides the guide. A non-empty list while logged out returns early
        // and leaves eligible unchanged.
        if (this.anchorFriends != null && this.anchorFriends.size() > 0) {
            if (!AccountManager.getInstance().isLoggedIn()) {
                return;
            }
            visible = AccountManager.getInstance().getCurrentAccount().following <= 3;
        }
        setGuideVisible(visible);
    }

    /**
     * EventBus calls this on the main thread for each posted ItemValue. It updates the matching
     * friend in the shared list, marks justReset, then reapplies the following-count rule.
     */
    public void onEventMainThread(FollowAdapter.ItemValue itemValue) {
        if (itemValue == null) {
            return;
        }
        List<AccountActionUtil.AnchorFriend> friends = GuideManager.getInstance().anchorFriends;
        FollowAdapter.updateFriendState(friends, itemValue);
        justReset = true;
        setAnchorFriends(friends);
    }

    public static AccountInfo findUnfollowedAccount() {
        List<AccountActionUtil.AnchorFriend> friends = GuideManager.getInstance().anchorFriends;
        if (friends == null || friends.size() <= 0) {
            return null;
        }
        Iterator<AccountActionUtil.AnchorFriend> itr = friends.iterator();
        while (itr.hasNext()) {
            AccountActionUtil.AnchorFriend friend = itr.next();
            // Returns the account of the first friend, in list order, whose state is 0, or null if
            // there is none.
            if (friend.state == 0) {
                return friend.ainfo;
            }
        }
        return null;
    }

    /**
     * 是否应该显示通知引导提示
     */
    public final boolean shouldShowNotiGuide() {
        if (AccountManager.getInstance().isLoggedIn()) {
            updateGuideKey();
            prefs = context.getSharedPreferences(
                    guideKey, Context.MODE_PRIVATE);
            int countC = prefs.getInt(
                    "click_count",
                    0);
            int countN = prefs.getInt(
                    "noti_count",
                    0);
            // No hint is shown when no notification was recorded or when clicks have caught up
            // with notifications.
            if (countN <= 0
                    || countC >= countN) {
                return false;
            }
            int diff = countN - countC;
            long firstNotiTime = prefs.getLong(
                    "noti_first_time", -1L);
            long now = System.currentTimeMillis();
            // If noti_first_time was never stored, the -1 default makes this the number of days
            // since the epoch, which passes both thresholds.
            int diff2 = daysBetween(firstNotiTime, now);
            if (diff == 0) {
                return true;
            } else if (diff == 1) {
                return diff2 > 3 && diff2 >= 3;
            } else if (diff == 2) {
                return diff2 > 10 && diff2 >= 10;
            }
        }
        return false;
    }

    private static int daysBetween(long startTime, long endTime) {
        long diff = endTime - startTime;
        // A zero or negative span counts as 0 days, and a positive span is truncated to whole
        // days.
        if (diff > 0) {
            return (int) (diff / 1000 / 60 / 60 / 24);
        }
        return 0;
    }

}
