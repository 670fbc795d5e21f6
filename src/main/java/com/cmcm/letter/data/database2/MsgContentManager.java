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
import com.cmcm.letter.view.chat.LetterChatInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Table of one-to-one letters (user_msg_uid), one row per message, keyed by the chat partner's uid.
 * A received message is stored with status 2 (unread) until it is marked read (status 1).
 */
public class MsgContentManager extends BaseManager {

    private static volatile MsgContentManager instance = null;

    private final SparseArray<Long> onlineTimeCache = new SparseArray<Long>();

    public static MsgContentManager getInstance() {
        if (instance == null) {
            synchronized (MsgContentManager.class) {
                if (instance == null) {
                    instance = new MsgContentManager();
                }
            }
        }
        return instance;
    }

    public MsgContentManager() {
        super("content://com.cmcm.letter.data.database2/msgrecord");
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(1)
                + "(_id integer primary key autoincrement, uid TEXT, msg TEXT, extra TEXT, "
                + "send_rec integer, type integer, status integer, send_status integer, "
                + "local_time integer, online_time integer, time_display integer, version integer, "
                + "miniVersion integer, extra1 TEXT, reserved TEXT, msgId TEXT);");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_msg_uid ON " + DataDef.getTableName(1) + "(uid)");
    }

    public static void upgradeTables(ArrayList<String> tables, SQLiteDatabase db, int oldV, int newV) {
        if (db == null || tables.isEmpty()) {
            return;
        }
        try {
            if (oldV <= 5 && newV > oldV) {
                for (String table : tables) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN msgId TEXT");
                }
            }
        } catch (Exception e) {
            for (String table : tables) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            createTable(db);
            e.printStackTrace();
        }
    }

    static ContentValues toValues(String uid, BaseMessage message) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("msg", message.msgText);
        cv.put("extra", message.extra);
        cv.put("send_rec", message.sendOrReceive);
        cv.put("type", message.type);
        cv.put("status", message.msgStatus);
        cv.put("send_status", message.sendStatus);
        cv.put("local_time", message.msgLocalTime != 0 ? message.msgLocalTime : System.currentTimeMillis());
        cv.put("online_time", message.msgOnlineTime);
        cv.put("version", message.version);
        cv.put("miniVersion", message.miniVersion);
        cv.put("extra1", message.extra1);
        cv.put("reserved", message.reserved);
        cv.put("msgId", message.msgId);
        return cv;
    }

    static BaseMessage readMessage(Cursor c) {
        BaseMessage msg = new BaseMessage();
        msg.id = c.getString(c.getColumnIndex("_id"));
        msg.friendId = c.getString(c.getColumnIndex("uid"));
        msg.msgText = c.getString(c.getColumnIndex("msg"));
        msg.extra = c.getString(c.getColumnIndex("extra"));
        msg.sendOrReceive = c.getInt(c.getColumnIndex("send_rec"));
        msg.type = c.getInt(c.getColumnIndex("type"));
        msg.msgStatus = c.getInt(c.getColumnIndex("status"));
        msg.sendStatus = c.getInt(c.getColumnIndex("send_status"));
        msg.msgLocalTime = c.getLong(c.getColumnIndex("local_time"));
        msg.msgOnlineTime = c.getLong(c.getColumnIndex("online_time"));
        msg.needDisplayTime = c.getInt(c.getColumnIndex("time_display"));
        msg.version = c.getInt(c.getColumnIndex("version"));
        msg.miniVersion = c.getInt(c.getColumnIndex("miniVersion"));
        msg.extra1 = c.getString(c.getColumnIndex("extra1"));
        msg.reserved = c.getString(c.getColumnIndex("reserved"));
        msg.msgId = c.getString(c.getColumnIndex("msgId"));
        int gidIndex = c.getColumnIndex("gid");
        if (gidIndex >= 0) {
            msg.groupId = c.getString(gidIndex);
        }
        return msg;
    }

    static ArrayList<BaseMessage> readMessages(Cursor c) {
        ArrayList<BaseMessage> messages = new ArrayList<BaseMessage>();
        if (c != null && c.moveToFirst()) {
            do {
                messages.add(readMessage(c));
            } while (c.moveToNext());
        }
        return messages;
    }

    static String holders(int n) {
        List<String> list = new ArrayList<String>(n);
        for (int i = 0; i < n; i++) {
            list.add("?");
        }
        return TextUtils.join(",", list);
    }

    /** Selection of the uids whose conversation has the given follow group: 0 strangers, 1 followed. */
    private static String followSelection(int follow, List<String> args) {
        if (follow == 0) {
            args.add("50003");
            args.add("50009");
        } else if (follow == 1) {
            args.add("50001");
            args.add("50008");
        } else {
            return null;
        }
        return "uid IN (SELECT uid FROM " + DataDef.getTableName(3) + " WHERE follow=? OR follow=?)";
    }

    /**
     * Stores one message of the conversation with userInfo. The time is shown when the last shown
     * one is older than 15 minutes.
     */
    /** Stores a letter under its partner's uid and, with the partner's info, the conversation row. */
    public boolean saveMessage(UserInfo userInfo, BaseMessage message) {
        if (message == null) {
            return false;
        }
        String uid = isValidUser(userInfo) ? userInfo.userId : message.friendId;
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        try {
            ContentValues cv = toValues(uid, message);
            long last = queryLastOnlineTime(uid)[1];
            if (last != 0 && message.msgOnlineTime - last <= 900000L) {
                cv.put("time_display", 0);
            } else {
                cv.put("time_display", 1);
                cacheOnlineTime(uid, message.msgOnlineTime);
            }
            boolean saved = db.insert(DataDef.getTableName(1), cv) >= 1;
            // the letter's sender or receiver is the conversation's row (last message, time, follow type) and its
            // account row (name, face, level), which the conversation lists read: as saveMessages' callers store them
            if (saved && isValidUser(userInfo)) {
                ConversationManager.getInstance().addConversation(userInfo);
                AccountDataManager.getInstance().addOrUpdateAccount(userInfo);
            }
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveMessages(List<BaseMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        boolean saved = false;
        for (BaseMessage message : messages) {
            if (message != null) {
                saved |= saveMessage(null, message);
            }
        }
        return saved;
    }

    /**
     * Messages of one partner (or of all when uid is null), newest first; msgStatus -1 means any
     * status.
     */
    public MessageRecord queryMessages(String uid, int msgStatus, int limitCount, int offset) {
        MessageRecord record = new MessageRecord();
        record.msgList = new ArrayList<BaseMessage>();
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return record;
        }
        List<String> where = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        if (!TextUtils.isEmpty(uid)) {
            where.add("uid=?");
            args.add(uid);
        }
        if (msgStatus != -1) {
            where.add("status=?");
            args.add(String.valueOf(msgStatus));
        }
        String order = "online_time DESC, _id DESC";
        if (limitCount > 0 || offset > 0) {
            order = order + " LIMIT " + limitCount + " OFFSET " + offset;
        }
        Cursor c = null;
        try {
            c = db.query(DataDef.getTableName(1), null,
                    where.isEmpty() ? null : TextUtils.join(" AND ", where),
                    args.toArray(new String[args.size()]), order);
            record.msgList = readMessages(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return record;
    }

    public MessageRecord queryLastMessage(String uid) {
        return queryMessages(uid, -1, 1, 0);
    }

    /** The newest message of each of the given partners. */
    public ArrayList<BaseMessage> queryLastMessagesOfUsers(List<String> uids) {
        ArrayList<BaseMessage> result = new ArrayList<BaseMessage>();
        if (uids == null) {
            return result;
        }
        for (String uid : new HashSet<String>(uids)) {
            MessageRecord record = queryLastMessage(uid);
            if (record.msgList != null && !record.msgList.isEmpty()) {
                result.add(record.msgList.get(0));
            }
        }
        return result;
    }
    /** Unread count and newest time per partner; a partner without unread messages gets 0. */
    public ArrayList<DataController.UnReadMsgInfo> queryUnReadMsgInfos(List<String> uids) {
        return queryUnreadInfos(getWrapperDatabase(), DataDef.getTableName(1), "uid", uids);
    }

    /**
     * Unread count (status 2) and newest time per key of keyColumn in table; a key without unread
     * rows gets 0 and the current time.
     */
    static ArrayList<DataController.UnReadMsgInfo> queryUnreadInfos(WrapperDatabase db, String table,
                                                                   String keyColumn, List<String> keys) {
        ArrayList<DataController.UnReadMsgInfo> infos = new ArrayList<DataController.UnReadMsgInfo>();
        if (db == null || keys == null || keys.isEmpty()) {
            return infos;
        }
        List<String> missing = new ArrayList<String>(keys);
        List<String> args = new ArrayList<String>();
        args.add("2");
        args.addAll(keys);
        Cursor c = null;
        try {
            c = db.query(table, new String[]{keyColumn, "MAX(online_time)", "COUNT(*)"},
                    "status=? AND " + keyColumn + " IN (" + holders(keys.size()) + ") GROUP BY " + keyColumn,
                    args.toArray(new String[args.size()]), null);
            if (c != null && c.moveToFirst()) {
                do {
                    DataController.UnReadMsgInfo info = new DataController.UnReadMsgInfo();
                    info.userId = c.getString(0);
                    info.onlineTime = c.getLong(1);
                    info.unReadCount = c.getInt(2);
                    missing.remove(info.userId);
                    infos.add(info);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (String id : missing) {
            DataController.UnReadMsgInfo info = new DataController.UnReadMsgInfo();
            info.userId = id;
            info.onlineTime = System.currentTimeMillis();
            infos.add(info);
        }
        return infos;
    }

    /** Marks the unread rows of the given keys read (all rows when keys is null or empty). */
    static boolean markReadIn(WrapperDatabase db, String table, String keyColumn, List<String> keys) {
        if (db == null) {
            return false;
        }
        List<String> args = new ArrayList<String>();
        args.add("2");
        String where = "status=?";
        if (keys != null && !keys.isEmpty()) {
            where = where + " AND " + keyColumn + " IN (" + holders(keys.size()) + ")";
            args.addAll(keys);
        }
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        try {
            return db.update(table, cv, where, args.toArray(new String[args.size()])) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** A page of partners with unread messages, newest first. */
    public ArrayList<DataController.UnReadMsgInfo> queryUnReadPage(int pageNum, int offset) {
        ArrayList<DataController.UnReadMsgInfo> infos = new ArrayList<DataController.UnReadMsgInfo>();
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return infos;
        }
        Cursor c = null;
        try {
            c = db.query(DataDef.getTableName(1), new String[]{"uid", "MAX(online_time) AS t", "COUNT(*)"},
                    "status=? GROUP BY uid", new String[]{"2"},
                    "t DESC LIMIT " + pageNum + " OFFSET " + offset);
            if (c != null && c.moveToFirst()) {
                do {
                    DataController.UnReadMsgInfo info = new DataController.UnReadMsgInfo();
                    info.userId = c.getString(0);
                    info.onlineTime = c.getLong(1);
                    info.unReadCount = c.getInt(2);
                    infos.add(info);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return infos;
    }

    /**
     * Marks the messages of the given partners read (all partners when null); a conversation type
     * limits it to partners whose conversation has that user type.
     */
    public boolean markRead(ArrayList<String> uids, Integer convType) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        List<String> where = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        where.add("status=?");
        args.add("2");
        if (uids != null && !uids.isEmpty()) {
            where.add("uid IN (" + holders(uids.size()) + ")");
            args.addAll(uids);
        }
        if (convType != null) {
            where.add("uid IN (SELECT uid FROM " + DataDef.getTableName(3) + " WHERE user_type=?)");
            args.add(String.valueOf(convType));
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", 1);
            return db.update(DataDef.getTableName(1), cv, TextUtils.join(" AND ", where),
                    args.toArray(new String[args.size()])) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Unread messages of partners in the follow group (0 strangers, 1 followed, else all). */
    public int countUnReadByFollow(int follow) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return 0;
        }
        List<String> args = new ArrayList<String>();
        args.add("2");
        String followWhere = followSelection(follow, args);
        String where = "status=?" + (followWhere == null ? "" : " AND " + followWhere);
        return countRows(db, DataDef.getTableName(1), where, args.toArray(new String[args.size()]));
    }

    /** Number of rows of table that match where. */
    static int countRows(WrapperDatabase db, String table, String where, String[] args) {
        if (db == null) {
            return 0;
        }
        Cursor c = null;
        try {
            c = db.query(table, new String[]{"COUNT(*)"}, where, args, null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    public int countMessages(String uid) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(uid)) {
            return 0;
        }
        return countRows(db, DataDef.getTableName(1), "uid=?", new String[]{uid});
    }

    public boolean hasMessageOfType(String uid, int type) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        return countRows(db, DataDef.getTableName(1), "uid=? AND type=?", new String[]{uid, String.valueOf(type)}) > 0;
    }

    /**
     * Deletes all messages of the given partners. With deleteMsgContent false only the unread
     * flags are cleared. Returns the number of rows changed.
     */
    public int deleteMessages(ArrayList<String> uids, boolean deleteMsgContent) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || uids == null || uids.isEmpty()) {
            return 0;
        }
        String[] args = uids.toArray(new String[uids.size()]);
        String where = "uid IN (" + holders(uids.size()) + ")";
        synchronized (onlineTimeCache) {
            for (String uid : uids) {
                if (uid != null) {
                    onlineTimeCache.remove(uid.hashCode());
                }
            }
        }
        if (deleteMsgContent) {
            return db.delete(DataDef.getTableName(1), where, args);
        }
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        return db.update(DataDef.getTableName(1), cv, where, args);
    }

    /** Deletes the messages of uid with that server time and text; returns how many went. */
    public int countSameMessage(String uid, long msgTime, String msgContent) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return 0;
        }
        return db.delete(DataDef.getTableName(1), "uid=? AND online_time=? AND msg=?",
                new String[]{uid, String.valueOf(msgTime), String.valueOf(msgContent)});
    }

    /** Keeps the newest 1000 messages of uid and deletes the older ones. */
    public boolean deleteOldMessages(int count, String uid) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || count <= 1000) {
            return false;
        }
        String table = DataDef.getTableName(1);
        int n = db.delete(table, "uid=? AND _id IN (SELECT _id FROM " + table
                        + " WHERE uid=? ORDER BY online_time ASC, _id ASC LIMIT ?)",
                new String[]{uid, uid, String.valueOf(count - 1000)});
        return n > 0;
    }

    /**
     * Updates the send state of a sent message, found by uid and its local time (or its server
     * time when no local time is given); the server's time rcTime and the msgId are stored with it.
     */
    public int updateSendStatus(String uid, long timeOnline, long timeSM, long rcTime, String msgId, int status) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(uid)) {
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
        if (timeSM != 0) {
            return db.update(DataDef.getTableName(1), cv, "uid=? AND local_time=?",
                    new String[]{uid, String.valueOf(timeSM)});
        }
        return db.update(DataDef.getTableName(1), cv, "uid=? AND online_time=?",
                new String[]{uid, String.valueOf(timeOnline)});
    }

    /** Stores the extra1 of a letter (BaseMsg or LetterChatInfo) on its row, found by time. */
    public boolean updateExtra1(Parcelable parcelable) {
        String sid;
        String rid;
        long time;
        String extra1;
        if (parcelable instanceof BaseMsg) {
            BaseMsg msg = (BaseMsg) parcelable;
            sid = msg.sid;
            rid = msg.rid;
            time = Long.valueOf(msg.time);
            extra1 = msg.extra1;
        } else if (parcelable instanceof LetterChatInfo) {
            LetterChatInfo info = (LetterChatInfo) parcelable;
            sid = info.sid;
            rid = info.rid;
            time = info.severTime;
            extra1 = info.extra1;
        } else {
            return false;
        }
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("extra1", extra1);
        return db.update(DataDef.getTableName(1), cv, "(uid=? OR uid=?) AND online_time=?",
                new String[]{String.valueOf(sid), String.valueOf(rid), String.valueOf(time)}) > 0;
    }

    /**
     * Online time of the last message of uid whose time is shown; result[0] is 1 when it came from
     * the cache.
     */
    public long[] queryLastOnlineTime(String uid) {
        long[] result = new long[2];
        if (TextUtils.isEmpty(uid)) {
            return result;
        }
        synchronized (onlineTimeCache) {
            Long cached = onlineTimeCache.get(uid.hashCode());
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
            c = db.query(DataDef.getTableName(1), new String[]{"MAX(online_time)"},
                    "uid=? AND time_display=?", new String[]{uid, "1"}, null);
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

    public void cacheOnlineTime(String uid, long onlineTime) {
        if (TextUtils.isEmpty(uid) || onlineTime == 0) {
            return;
        }
        synchronized (onlineTimeCache) {
            onlineTimeCache.put(uid.hashCode(), onlineTime);
        }
    }
}
