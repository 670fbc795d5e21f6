/*
 * Stores group chat messages in one SQLite table through the WrapperDatabase supplied by
 * BaseManager, with an index on the group id. Before each insert, saveMessage decides whether the
 * row shows its time. It compares the message with the group's last shown time, taken from
 * onlineTimeCache or from the table through getLastOnlineTime, and caches the new time when the
 * row shows it. Reads return rows newest first. Unread counting, read marking and row reading go
 * through MsgContentManager, shared with other tables. Deleting or read-marking a group drops its
 * cache entry, so the next save looks up the shown time again.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.MessageRecord;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.view.chat.LetterChatInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Table of group messages (group_msg_uid): one row per message, keyed by group id (gid), with
 * the sender in uid. Unread rows have status 2, read ones status 1.
 */
public class GroupMsgManager extends BaseManager {

    private static volatile GroupMsgManager instance = null;

    /**
     * Last shown online_time per group, keyed by gid.hashCode() and guarded by synchronizing on
     * itself.
     */
    private final SparseArray<Long> onlineTimeCache = new SparseArray<Long>();

    public static GroupMsgManager getInstance() {
        if (instance == null) {
            synchronized (GroupMsgManager.class) {
                if (instance == null) {
                    instance = new GroupMsgManager();
                }
            }
        }
        return instance;
    }

    public GroupMsgManager() {
        super("content://com.cmcm.letter.data.database2/groupmsg");
    }

    public void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(4)
                + "(_id integer primary key autoincrement, gid TEXT, uid TEXT, msg TEXT, extra TEXT, "
                + "send_rec integer, type integer, status integer, send_status integer, "
                + "local_time integer, online_time integer, time_display integer, version integer, "
                + "miniVersion integer, extra1 TEXT, reserved TEXT, msgId TEXT);");
        // Every lookup here filters on gid, so this index serves all of them.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_group_gid ON " + DataDef.getTableName(4) + "(gid)");
    }

    private static String table() {
        return DataDef.getTableName(4);
    }

    public boolean saveMessage(DataController.PureMsg pureMsg) {
        if (pureMsg == null || pureMsg.baseMessage == null) {
            return false;
        }
        BaseMessage message = pureMsg.baseMessage;
        if (TextUtils.isEmpty(message.groupId)) {
            return false;
        }
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        try {
            // MsgContentManager fills the common columns; gid is put afterwards so the group id is
            // the value stored in that column.
            ContentValues cv = MsgContentManager.toValues(message.friendId, message);
            cv.put("gid", message.groupId);
            long last = getLastOnlineTime(message.groupId)[1];
            // A row shows its time unless a shown time exists and the message is at most 900000
            // later. Example: last shown 1,000,000 and new 1,500,000 gives a gap of 500,000, so
            // the time is hidden and the cache is unchanged. A new message at 2,000,000 gives
            // 1,000,000, so it shows and the cache becomes 2,000,000. The gap is always measured
            // from the last shown row, not the last row.
            if (last != 0 && message.msgOnlineTime - last <= 900000L) {
                cv.put("time_display", 0);
            } else {
                cv.put("time_display", 1);
                cacheOnlineTime(message.groupId, message.msgOnlineTime);
            }
            // insert returns the new row id, or -1 on failure; any exception also yields false.
            return db.insert(table(), cv) >= 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Stores the group's conversation row. */
    public boolean saveConversation(UserInfo info) {
        return ConversationManager.getInstance().addConversation(info);
    }

    public MessageRecord queryMessages(String gid, int msgStatus, int limitCount, int offset) {
        MessageRecord record = new MessageRecord();
        record.msgList = new ArrayList<BaseMessage>();
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return record;
        }
        List<String> where = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        if (!TextUtils.isEmpty(gid)) {
            where.add("gid=?");
            args.add(gid);
        }
        // A status of -1 means any status; a gid that is null or empty means every group.
        if (msgStatus != -1) {
            where.add("status=?");
            args.add(String.valueOf(msgStatus));
        }
        String order = "online_time DESC, _id DESC";
        // The limit is appended to the ORDER BY text because this query call takes no separate
        // limit. Example: getLatestMessage gives "online_time DESC, _id DESC LIMIT 1 OFFSET 0";
        // with both values 0, no limit is added.
        if (limitCount > 0 || offset > 0) {
            order = order + " LIMIT " + limitCount + " OFFSET " + offset;
        }
        Cursor c = null;
        try {
            c = db.query(table(), null, where.isEmpty() ? null : TextUtils.join(" AND ", where),
                    args.toArray(new String[args.size()]), order);
            // If the query throws, msgList keeps the empty list created above, so callers always
            // get a non-null list.
            record.msgList = MsgContentManager.readMessages(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return record;
    }

    public MessageRecord getLatestMessage(String gid) {
        return queryMessages(gid, -1, 1, 0);
    }

    public ArrayList<BaseMessage> getLatestMessages(List<String> gids) {
        ArrayList<BaseMessage> result = new ArrayList<BaseMessage>();
        if (gids == null) {
            return result;
        }
        // Duplicate ids are collapsed with a HashSet, so each group contributes at most one
        // message and the result follows no particular order.
        for (String gid : new HashSet<String>(gids)) {
            MessageRecord record = getLatestMessage(gid);
            if (record.msgList != null && !record.msgList.isEmpty()) {
                result.add(record.msgList.get(0));
            }
        }
        return result;
    }

    public ArrayList<DataController.UnReadMsgInfo> getUnReadMsgInfos(List<String> gids) {
        return MsgContentManager.queryUnreadInfos(getWrapperDatabase(), table(), "gid", gids);
    }

    /** Marks the messages of the given groups read, of all groups when null. */
    public boolean markRead(ArrayList<String> gids) {
        return MsgContentManager.markReadIn(getWrapperDatabase(), table(), "gid", gids);
    }

    public int countUnread() {
        return MsgContentManager.countRows(getWrapperDatabase(), table(), "status=?", new String[]{"2"});
    }

    /**
     * Deletes the messages of the given groups; with deleteMsgContent false only marks them read.
     */
    public int deleteGroupMessages(ArrayList<String> gids, boolean deleteMsgContent) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || gids == null || gids.isEmpty()) {
            return 0;
        }
        String where = "gid IN (" + MsgContentManager.holders(gids.size()) + ")";
        String[] args = gids.toArray(new String[gids.size()]);
        // Drops the cached shown time of each group, so the next save reads it from the table
        // again, or treats the group as new when its rows are gone.
        synchronized (onlineTimeCache) {
            for (String gid : gids) {
                if (gid != null) {
                    onlineTimeCache.remove(gid.hashCode());
                }
            }
        }
        if (deleteMsgContent) {
            return db.delete(table(), where, args);
        }
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        return db.update(table(), cv, where, args);
    }

    /** Deletes the message of sender uid in group gid with that time and text. */
    public int deleteMessage(String gid, String uid, long msgTime, String msgContent) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return 0;
        }
        return db.delete(table(), "gid=? AND uid=? AND online_time=? AND msg=?",
                new String[]{String.valueOf(gid), uid, String.valueOf(msgTime), String.valueOf(msgContent)});
    }

    /** Send state of a sent group message, found by group and local time (or server time). */
    public int updateMessageStatus(String gid, long timeOnline, long timeSM, long rcTime, String msgId, int status) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(gid)) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("send_status", status);
        if (rcTime > 0) {
            cv.put("online_time", rcTime);
        }
        if (!TextUtils.isEmpty(msgId)) {
            cv.put("msgId", msgId);
        }
        // A nonzero local time identifies the row; only when it is 0 is the row matched by
        // online_time. Once rcTime replaces online_time, later lookups by time must use rcTime.
        if (timeSM != 0) {
            return db.update(table(), cv, "gid=? AND local_time=?", new String[]{gid, String.valueOf(timeSM)});
        }
        return db.update(table(), cv, "gid=? AND online_time=?", new String[]{gid, String.valueOf(timeOnline)});
    }

    /** Rewrites a live-share message (its text, type and extra) after the live changed. */
    public boolean updateLiveMessage(GroupMsg msg) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || msg == null || TextUtils.isEmpty(msg.gid)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("msg", msg.content);
        cv.put("type", msg.type);
        cv.put("extra", msg.extra);
        return db.update(table(), cv, "gid=? AND online_time=?",
                new String[]{msg.gid, String.valueOf(Long.valueOf(msg.time))}) > 0;
    }

    /** Stores the extra1 of a group message (BaseMsg or LetterChatInfo), found by group and time. */
    public boolean updateMessageExtra(Parcelable parcelable) {
        String gid;
        long time;
        String extra1;
        // BaseMsg rows are matched by their time and LetterChatInfo rows by their server time,
        // both against online_time; any other type changes nothing and returns false.
        if (parcelable instanceof BaseMsg) {
            BaseMsg msg = (BaseMsg) parcelable;
            gid = msg.gid;
            time = Long.valueOf(msg.time);
            extra1 = msg.extra1;
        } else if (parcelable instanceof LetterChatInfo) {
            LetterChatInfo info = (LetterChatInfo) parcelable;
            gid = info.gid;
            time = info.severTime;
            extra1 = info.extra1;
        } else {
            return false;
        }
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(gid)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("extra1", extra1);
        return db.update(table(), cv, "gid=? AND online_time=?", new String[]{gid, String.valueOf(time)}) > 0;
    }

    /** Online time of the group's last message whose time is shown; result[0] 1 when cached. */
    public long[] getLastOnlineTime(String gid) {
        // result[1] stays 0 when the gid is empty, the database is missing or the query fails;
        // saveMessage treats 0 as no shown time yet.
        long[] result = new long[2];
        if (TextUtils.isEmpty(gid)) {
            return result;
        }
        synchronized (onlineTimeCache) {
            Long cached = onlineTimeCache.get(gid.hashCode());
            // A cached 0 counts as a miss. A table hit is returned with result[0] left 0 and is
            // not cached here; saveMessage caches only the times it decides to show.
            if (cached != null && cached != 0) {
                result[0] = 1;
                result[1] = cached;
                return result;
            }
        }
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return result;
        }
        Cursor c = null;
        try {
            c = db.query(table(), new String[]{"MAX(online_time)"}, "gid=? AND time_display=?",
                    new String[]{gid, "1"}, null);
            if (c != null && c.moveToFirst()) {
                result[1] = c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public void cacheOnlineTime(String gid, long onlineTime) {
        // Zero is refused because getLastOnlineTime treats a cached 0 as a miss.
        if (TextUtils.isEmpty(gid) || onlineTime == 0) {
            return;
        }
        synchronized (onlineTimeCache) {
            onlineTimeCache.put(gid.hashCode(), onlineTime);
        }
    }
}
