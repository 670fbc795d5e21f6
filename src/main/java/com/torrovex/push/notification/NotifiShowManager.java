/*
 * Tracks, per message type, which notification ids are currently shown, so each new message can
 * get an id from that type's range in NotiShowConfig. A caller first asks obtainNotiInfo for an
 * id. It reuses the id already held by the same sender or group when there is one, otherwise takes
 * the first free id, and once the list is full it recycles the oldest entry's id. After showing
 * the notification, the caller records it with addNotiInfo, and removeNotiId and cancelNotisByUid
 * drop entries again. Everything lives in one static map from type to list, which only the private
 * constructor creates, so getInstance has to run before any static method is used.
 */
package com.torrovex.push.notification;

import android.app.NotificationManager;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.torrovex.push.push.gcm.GCMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotifiShowManager {

    private static NotifiShowManager instance;
    /**
     * Maps each type to its entries in insertion order; index 0 is the oldest entry and the one
     * whose id is recycled when a list is full.
     */
    private static Map<Integer,ArrayList<NotiCommInfo>> notiMap;

    /**
     * One shown notification. Equality and hash use only notificationId, so contains, indexOf and
     * remove on a list match entries by id alone.
     */
    public static class NotiCommInfo {
        public int notificationId;
        public String uid;
        public String sourceId;
        public String tag;
        public String extra;
        public int count = 0; //记录多人消息的总条数
        /**
         * Filled only for the single chat entry kept when the inbox setting is 1, with the newest
         * message first.
         */
        public List<String> messages = new ArrayList<>();

        public NotiCommInfo() {

        }

        public NotiCommInfo(int notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            NotiCommInfo that = (NotiCommInfo) o;
            return notificationId == that.notificationId;

        }

        @Override
        public int hashCode() {
            return notificationId;
        }
    }

    private NotifiShowManager(){
        notiMap = NotiShowConfig.ensureDefaultMap(notiMap);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance and one map.
     */
    public synchronized static NotifiShowManager getInstance() {
        if (instance == null) {
            instance = new NotifiShowManager();
        }
        return instance;
    }


    public static NotiCommInfo obtainNotiInfo(int type, String uid, String tag) {
        // An empty uid becomes a placeholder that findExistingIndex never matches, so such
        // messages are never merged by sender.
        if (TextUtils.isEmpty(uid)) {
            uid = "gcm_uid_none";
        }
        ArrayList<NotiCommInfo> notis = notiMap.get(type);
        // Types that have no list yet, such as 5, get one here on first use.
        if (notis == null) {
            notis = new ArrayList<>();
            notiMap.put(type, notis);
        }
        //设置多人消息的return时机
        if (type == 2) {
            //获取配置
            int inbox = NotiShowConfig.getInboxBarConfig();
            if (inbox == 0) {
                // Mode 0 handles chat like GCM messages, with one notification per sender.
                return buildNotiInfo(type, uid, notis);
            } else if (inbox == 1) {
                //先判断list中是否存在，存在则不用重新创建直接更新显示
                if (notis.size() > 0) {
                    // With the inbox setting at 1, the one stored entry is updated in place to the
                    // latest sender and returned, so the same notification is shown again.
                    NotiCommInfo item0 = notis.get(0);
                    item0.uid = uid;
                    item0.sourceId = uid;
                    return item0;
                }
                NotiCommInfo multiCommInfo = new NotiCommInfo();
                // The first chat message in this mode uses the fixed id 3002. That id lies just
                // below the per-sender range 3003 to 3102, so findExistingIndex never matches it
                // by uid.
                multiCommInfo.notificationId = 3002;
                multiCommInfo.sourceId = uid;
                multiCommInfo.uid = uid;
                return multiCommInfo;
            }
            // Any other mode returns an info with id 0 and no uid.
            NotiCommInfo empty = new NotiCommInfo();
            return empty;
        }
        if (type == 1) {
            // System letters are not merged by sender: each one gets the first free id, or the
            // oldest entry's id once 100 entries are listed.
            int notificationId = -1;
            if (isListFull(type)) {
                notificationId = notis.get(0).notificationId;
            } else {
                notificationId = findAvailableNotiId(type);
            }
            NotiCommInfo  notiCommInfo = new NotiCommInfo();
            notiCommInfo.notificationId = notificationId;
            notiCommInfo.sourceId = uid;
            notiCommInfo.uid = uid;
            return notiCommInfo;
        }
        if (type == 4) {
            boolean isListFull = isListFull(type);
            // Groups are looked up by comparing the tag with stored uid values, and the returned
            // info carries the tag as its uid. As a result, all messages of one group share one
            // id, and the existing count is carried over.
            int existIndex = findExistingIndex(type, tag);
            int notificationId = -1;
            int count = 0;
            NotiCommInfo notiCommInfo = new NotiCommInfo();
            if (existIndex != -1) {
                NotiCommInfo existing = notis.get(existIndex);
                notificationId = existing.notificationId;
                count = existing.count;
            } else {
                if (isListFull) {
                    notificationId = notis.get(0).notificationId;
                } else {
                    notificationId = findAvailableNotiId(type);
                }
            }
            notiCommInfo.notificationId = notificationId;
            notiCommInfo.count = count;
            notiCommInfo.sourceId = uid;
            notiCommInfo.tag = tag;
            notiCommInfo.uid = tag;
            return notiCommInfo;
        }
        if (type == 5) {
            // Uses the same id choice as system letters and also keeps the tag on the result.
            int notificationId = -1;
            if (isListFull(type)) {
                notificationId = notis.get(0).notificationId;
            } else {
                notificationId = findAvailableNotiId(type);
            }
            NotiCommInfo notiCommInfo = new NotiCommInfo();
            notiCommInfo.notificationId = notificationId;
            notiCommInfo.sourceId = uid;
            notiCommInfo.uid = uid;
            notiCommInfo.tag = tag;
            return notiCommInfo;
        }
        if (type == 9) {
            // Private messages also take a free or recycled id, without matching by sender.
            int notificationId = -1;
            if (isListFull(type)) {
                notificationId = notis.get(0).notificationId;
            } else {
                notificationId = findAvailableNotiId(type);
            }
            NotiCommInfo notiCommInfo = new NotiCommInfo();
            notiCommInfo.notificationId = notificationId;
            notiCommInfo.sourceId = uid;
            notiCommInfo.uid = uid;
            return notiCommInfo;
        }
        //gcm的消息，多条显示算一条
        return buildNotiInfo(type, uid, notis);
    }

    /**
     * Picks the id already held by this uid, else the oldest entry's id when the list is full,
     * else the first free id. For GCM_MSG with ids 1000, 1001 and 1002 held by uids a, b and c,
     * uid b gets 1001, while a new uid d gets 1000 and replaces a's notification.
     */
    private static NotiCommInfo buildNotiInfo(int type, String uid, ArrayList<NotiCommInfo> notis) {
        boolean isListFull = isListFull(type);
        int existIndex = findExistingIndex(type, uid);
        int notificationId = -1;
        GCMLog.begin();
        new StringBuilder("getNotiId isEnough = ").append(isListFull).append(" existIndex = ")
                .append(existIndex);
        GCMLog.end();
        if (existIndex != -1) {
            notificationId = notis.get(existIndex).notificationId;
        } else {
            if (isListFull) {
                notificationId = notis.get(0).notificationId;
            } else {
                notificationId = findAvailableNotiId(type);
            }
        }
        NotiCommInfo notiCommInfo = new NotiCommInfo();
        notiCommInfo.notificationId = notificationId;
        notiCommInfo.sourceId = uid;
        notiCommInfo.uid = uid;
        GCMLog.begin();
        new StringBuilder("getNotiId isEnough = ").append(isListFull).append(" existIndex = ")
                .append(existIndex).append(" notificationId = ").append(notificationId)
                .append(" uid = ").append(uid);
        GCMLog.end();
        return notiCommInfo;
    }

    /**
     * Records a notification after it has been shown. The new entry starts with count 1, and each
     * type then decides whether it replaces an entry, merges into one or is dropped.
     */
    public static void addNotiInfo(int type, String uid, int id,
                                   String sourceId, String tag, String msg, String extra) {
        ArrayList<NotiCommInfo> notis = notiMap.get(type);
        if (notis == null) {
            notis = new ArrayList<>();
            notiMap.put(type, notis);
        }
        NotiCommInfo notiCommInfo = new NotiCommInfo();
        notiCommInfo.notificationId = id;
        notiCommInfo.uid = uid;
        notiCommInfo.tag = tag;
        notiCommInfo.sourceId = sourceId;
        notiCommInfo.extra = extra;
        notiCommInfo.count = 1;
        //设置多人消息的return时机
        if (type == 2) {
            //获取配置
            int inbox = NotiShowConfig.getInboxBarConfig();
            // An inbox setting other than 0 or 1 falls through, and nothing is stored.
            if (inbox == 0) {
                addInfoIfRoom(type, notis, notiCommInfo);
                return;
            } else if (inbox == 1) {
                // Keeps a single entry. The first message creates it; later messages are prepended
                // to its messages unless equal text is already there, and the new info itself is
                // not added.
                if (notis.size() <= 0) {
                    notiCommInfo.messages.add(msg);
                    notis.add(notiCommInfo);
                    return;
                } else {
                    NotiCommInfo saveCommInfo = notis.get(0);
                    if (!saveCommInfo.messages.contains(msg)) {
                        saveCommInfo.messages.add(0, msg);
                        return;
                    }
                }
            }

        } else if (type == 1) {
            // When the list is full the new entry is dropped, so the entry at index 0 stays the
            // oldest and keeps lending its id to obtainNotiInfo.
            if (notis.size() < NotiShowConfig.getNotiTypeConfig(type).maxNum) {
                notis.add(notiCommInfo);
                return;
            } else {
                return;
            }
        } else if (type == 4) {
            // Replaces the entry with the same id, adding one to its count when it is the same
            // group, and moves it to the tail.
            if (notis.contains(notiCommInfo)) {
                int index = notis.indexOf(notiCommInfo);
                NotiCommInfo target = null;
                if (index >= 0) {
                    target = notis.get(index);
                    if (TextUtils.equals(target.tag, notiCommInfo.tag)) {
                        // A different group under the same id starts again at count 1.
                        notiCommInfo.count = target.count + 1;
                    }
                }
                notis.remove(notiCommInfo);
            }
            if (notis.size() < NotiShowConfig.getNotiTypeConfig(type).maxNum) {
                notis.add(notiCommInfo);
                return;
            } else {
                return;
            }
        } else if (type == 5) {
            if (notis.size() < NotiShowConfig.getNotiTypeConfig(type).maxNum) {
                notis.add(notiCommInfo);
                return;
            } else {
                return;
            }
        } else {
            // Types 0, 3, 7, 9 and any unlisted type are replaced by id through addInfoIfRoom.
            addInfoIfRoom(type, notis, notiCommInfo);
        }
    }

    /**
     * Removing any entry with the same id before appending moves a reused id to the tail. This
     * keeps index 0 as the least recently updated entry, which is the one obtainNotiInfo recycles.
     * If the list is still full afterwards, the entry is not stored.
     */
    private static void addInfoIfRoom(int type, ArrayList<NotiCommInfo> notis, NotiCommInfo notiCommInfo) {
        //先删除 再添加
        if (notis.contains(notiCommInfo)) {
            notis.remove(notiCommInfo);
        }
        if (notis.size() < NotiShowConfig.getNotiTypeConfig(type).maxNum) {
            notis.add(notiCommInfo);
        }
    }

    /**
     * Tries startIndex, startIndex + 1 and so on for maxNum ids, and returns the first one no
     * entry holds, or -1 when all are held. With IM_MSG and ids 8000 and 8001 taken, it returns
     * 8002.
     */
    private static int findAvailableNotiId(int type) {
        for (int i = 0; i < NotiShowConfig.getNotiTypeConfig(type).maxNum; i++) {
            int id = NotiShowConfig.getNotiTypeConfig(type).startIndex + i;
            if (isNotiIdAvailable(type, id)) {
                return id;
            }
        }
        return -1;
    }

    public static int getNotiCount(int type) {
        ArrayList<NotiCommInfo> notis = notiMap.get(type);
        if (notis == null) {
            notis = new ArrayList<>();
            notiMap.put(type, notis);
        }
        return notis.size();
    }

    public static void removeNotiId(int type, int notiId) {
        GCMLog.begin();
        new StringBuilder("remove notiId = ").append(notiId);
        GCMLog.end();
        ArrayList<NotiCommInfo> notis = notiMap.get(type);
        if (notis == null) {
            notis = new ArrayList<>();
            notiMap.put(type, notis);
        }
        // A bare info holding only the id is enough because equality is by id. Only the first
        // match is removed, and an absent id changes nothing.
        notis.remove(new NotiCommInfo(notiId));
    }

    /**
     * Scans the list in order and returns false as soon as any entry of the type holds the id.
     */
    private static boolean isNotiIdAvailable(int type, int notiId) {
        ArrayList<NotiCommInfo> notis = notiMap.get(type);
        if (notis == null) {
            notis = new ArrayList<>();
            notiMap.put(type, notis);
        }
        int size = notis.size();
        for (int i = 0; i < size; i++) {
            if (notiId == notis.get(i).notificationId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first index from the head whose uid equals the given one and whose id lies in
     * the type's range. Null entries are skipped, and an empty or placeholder uid always gives -1.
     */
    private static int findExistingIndex(int type, String uid) {
        if (TextUtils.isEmpty(uid) || TextUtils.equals(uid, "gcm_uid_none"))
            return -1;
        ArrayList<NotiCommInfo> notis = notiMap.get(type);
        if (notis == null) {
            notis = new ArrayList<>();
            notiMap.put(type, notis);
        }
        int size = notis.size();
        for (int i = 0; i < size; i++) {
            NotiCommInfo item = notis.get(i);
            if (item == null) {
                continue;
            }
            if (TextUtils.equals(uid, item.uid)) {
                if (isIdInRange(type, item.notificationId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Both bounds are inclusive; for LETTER_CHAT_MSG that means 3003 through 3102.
     */
    private static boolean isIdInRange(int type, int id) {
        return id >= NotiShowConfig.getNotiTypeConfig(type).startIndex &&
                id <= NotiShowConfig.getNotiTypeConfig(type).maxValue;
    }

    /**
     * A list counts as full once its size reaches maxNum; callers then reuse the id at index 0.
     */
    private static boolean isListFull(int type) {
        ArrayList<NotiCommInfo> notis = notiMap.get(type);
        if (notis == null) {
            notis = new ArrayList<>();
            notiMap.put(type, notis);
        }
        return notis.size() >= NotiShowConfig.getNotiTypeConfig(type).maxNum;
    }

    /**
     * Cancels shown notifications and drops their entries; a type without a list is left
     * untouched.
     */
    public static void cancelNotisByUid(int type, String uid) {

        ArrayList<NotiCommInfo> list = notiMap.get(type);
        if (list == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)
                BloodEyeApplication.getContext().getSystemService("notification");
        // Walks backwards so that removing index i does not shift entries that are still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            NotiCommInfo notiCommInfo = list.get(i);
            if (notiCommInfo != null) {
                boolean islc_cancel_all = NotiShowConfig.getInboxBarConfig() == 1 ? true : false;
                // When the inbox setting is 1, every entry of this type is cancelled and removed
                // whatever its uid, for any type.
                if (islc_cancel_all) {
                    notificationManager.cancel(notiCommInfo.notificationId);
                    list.remove(i);
                } else {
                    // System letters cancel every entry with the uid; other types stop after the
                    // match nearest the tail.
                    if (type == 1) {
                        if (TextUtils.equals(uid, notiCommInfo.uid)) {
                            notificationManager.cancel(notiCommInfo.notificationId);
                            list.remove(i);
                        }
                    } else {
                        if (TextUtils.equals(uid, notiCommInfo.uid)) {
                            notificationManager.cancel(notiCommInfo.notificationId);
                            list.remove(i);
                            break;
                        }
                    }
                }
            }
        }

    }


}
