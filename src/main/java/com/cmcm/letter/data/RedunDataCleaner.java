/*
 * Keeps a stored list of chat partner ids whose local messages may need trimming, and prunes the
 * message database from that list. Ids load from a comma-separated preference at construction,
 * grow through addRedunChatId, and are used up by cleanRedunData, which also trims followed users
 * while a stored flag is set. checkAndClean limits runs to one per 24 hours when first is true.
 * All access to chatIds is synchronized on the list itself.
 */
package com.cmcm.letter.data;

import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.database2.ConversationManager;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.user.account.AccountInfo;

import java.util.ArrayList;

public class RedunDataCleaner {
    private final ArrayList<String> chatIds;
    /**
     * volatile is what makes the double-checked locking in getInstance work, so that no thread
     * sees a half-built instance.
     */
    private static volatile RedunDataCleaner instance = null;

    private RedunDataCleaner() {
        chatIds = new ArrayList<String>();
        String sids = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getDbRedunChaterIds();
        if (!TextUtils.isEmpty(sids)) {
            String[] sidArr = sids.split(",");
            for (String sid : sidArr) {
                chatIds.add(sid);
            }
        }
        checkFlag = loadCheckFlag();
    }

    public static RedunDataCleaner getInstance() {
        if (instance == null) {
            synchronized (RedunDataCleaner.class) {
                if (instance == null) {
                    instance = new RedunDataCleaner();
                }
            }
        }
        return instance;
    }

    /**
     * Ids whose follow type is active are never queued. A new id is added in memory and appended
     * to the stored string; for example, stored "a,b" plus "c" becomes "a,b,c".
     */
    public final void addRedunChatId(String id, int followType) {
        if (AccountInfo.isFollowTypeActive(followType)) {
            return;
        }
        synchronized (chatIds) {
            if (!chatIds.contains(id)) {
                chatIds.add(id);

                String ids = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getDbRedunChaterIds();
                if (!TextUtils.isEmpty(ids)) {
                    ids = ids + "," + id;
                } else {
                    ids = id;
                }
                saveChatIds(ids);
            }
            // At 200 queued ids a clean runs at once, with false passed so the 24-hour limit is
            // skipped.
            if (chatIds.size() >= 200) {
                checkAndClean(false);
            }
        }
    }

    public final boolean containsChatId(String id) {
        synchronized (chatIds) {
            return chatIds.contains(id);
        }
    }

    private static void saveChatIds(String ids) {
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("db_redun_chater_ids", ids);
    }

    /**
     * With first true and a last run at time T, nothing happens until currTime reaches T +
     * 86400000 ms. With first false it always runs. The timestamp is saved after cleaning.
     */
    public final void checkAndClean(boolean first) {
        long currTime = System.currentTimeMillis();
        long lastTime = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getLongPref("db_redun_check_time", 0L);
        if (first && currTime - lastTime < 86400000L) {
            return;
        }
        cleanRedunData();
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref("db_redun_check_time", currTime);
    }

    private static boolean checkFlag = false;

    public static void setCheckFlag(boolean set) {
        checkFlag = set;
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("db_redun_check_flag", checkFlag);
    }

    public static boolean loadCheckFlag() {
        boolean flag = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("db_redun_check_flag", false);
        checkFlag = flag;
        return flag;
    }

    private void cleanRedunData() {
        // Once the count reaches 1000 the followed users are trimmed and the flag is cleared.
        // Below 1000 the flag stays set for later runs.
        if (checkFlag || ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                .getBooleanPref("db_redun_check_flag", false)) {
            int followedUserCount = ConversationManager.getInstance().countFollowedUsers();
            if (followedUserCount >= 1000) {
                ConversationManager.getInstance().deleteOverflow(followedUserCount);
                RedunDataCleaner.setCheckFlag(false);
            }
        }

        synchronized (chatIds) {
            if (chatIds.isEmpty()) {
                return;
            }

            // Only ids that come back as conversations are examined here; any others stay queued.
            ArrayList<UserInfo> conversations = ConversationManager.getInstance()
                    .getConversationList(chatIds, -1, false, -1, -1);
            for (UserInfo chater : conversations) {
                // 这里视为用户关注或粉丝, 不进行删除
                if (AccountInfo.isFollowTypeActive(chater.followStatus)) {
                    chatIds.remove(chater.userId);
                    continue;
                }
                int count = MsgContentManager.getInstance().countMessages(chater.userId);
                // A conversation with fewer than 1000 messages leaves the queue with nothing
                // deleted.
                if (count < 1000) {
                    // 单个的对话内容没有超过1000，先不处理
                    chatIds.remove(chater.userId);
                    continue;
                }
                boolean ok = MsgContentManager.getInstance().deleteOldMessages(count, chater.userId);
                // If deletion fails, the id stays queued so a later run tries it again.
                if (ok) {
                    chatIds.remove(chater.userId);
                }
            }
            // The remaining ids overwrite the stored string; an empty list stores "".
            if (!chatIds.isEmpty()) {
                String ids = TextUtils.join(",", chatIds);
                saveChatIds(ids);
            } else {
                saveChatIds("");
            }
        }
    }
}
