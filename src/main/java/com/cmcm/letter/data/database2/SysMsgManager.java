/*
 * Stores system messages in one SQLite table through the base class's WrapperDatabase and offers
 * insert, query, mark-read and delete operations on it. Each instance method returns an empty,
 * false or zero result when no database is available. A map keyed by sid hash holds the
 * online_time of the newest row whose time_display is 1. insertMessage reads that map, falling
 * back to the table, to decide whether a new row shows its time, and updates it afterwards.
 * queryLatestBySids rebuilds the map through loadOnlineTimes. The static createTable and
 * upgradeTables build or migrate the schema and never touch instance state.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.DataUtil;
import com.cmcm.letter.data.MessageRecord;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Table of system messages.
 */
public class SysMsgManager extends BaseManager {

    /**
     * Lazily created shared instance; volatile so the double-checked locking in getInstance
     * publishes a fully constructed object.
     */
    private static volatile SysMsgManager instance = null;

    private long lastOnlineTime = 0;
    /**
     * Maps sid.hashCode() to the newest online_time among that sid's rows with time_display=1.
     * Every read and write synchronizes on the map itself.
     */
    private final SparseArray<Long> onlineTimeCache = new SparseArray<Long>();

    /**
     * The null check outside the lock skips synchronization once the instance exists. The second
     * check inside the lock stops two racing threads from each creating one.
     */
    public static SysMsgManager getInstance() {
        if (instance == null) {
            synchronized (SysMsgManager.class) {
                if (instance == null) {
                    instance = new SysMsgManager();
                }
            }
        }
        return instance;
    }

    /**
     * Passes the content URI for the system message table to the base class.
     */
    public SysMsgManager() {
        super("content://com.cmcm.letter.data.database2/sysmsg");
    }

    /**
     * _id is AUTOINCREMENT, so SQLite keeps a row for this table in sqlite_sequence, which
     * getSequenceValue reads. IF NOT EXISTS lets this run on every open and after a drop in
     * upgradeTables.
     */
    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(2)
                + "(_id integer primary key autoincrement,msg TEXT, extra TEXT, send_rec integer, "
                + "type integer, status integer, local_time integer, online_time integer, "
                + "time_display integer, version integer, miniVersion integer, extra1 TEXT, "
                + "reserved TEXT,sid TEXT,msgId TEXT);";
        db.execSQL(sql);
        StringBuilder builder = new StringBuilder();
        builder.append("Create table ");
        builder.append(DataDef.getTableName(2));
    }

    /**
     * Adds the columns missing for the old version to every listed table. A null db or an empty
     * list does nothing, as does an oldV outside 1 to 5 or a newV not above oldV.
     */
    public static void upgradeTables(ArrayList<String> tables, SQLiteDatabase db, int oldV, int
            newV) {
        if (db == null) {
            return;
        }
        if (tables.isEmpty()) {
            return;
        }
        // Branches are exclusive and cumulative: version 1 gains all six later columns, version 2
        // gains sid and msgId, and versions 3 to 5 gain only msgId.
        try {
            //数据库升级
            if (oldV == 1 && newV > oldV) {
                for (String table : tables) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN version integer");
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN miniVersion integer");
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN extra1 TEXT");
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN reserved TEXT");
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN sid TEXT DEFAULT 1");
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN msgId TEXT");
                    LogHelper.d("SysMsgManager:DB", "SysMsgManager on update version 1->4!!! "
                            + "update table= " + table);
                }
            } else if (oldV == 2 && newV > oldV) {
                for (String table : tables) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN sid TEXT DEFAULT 1");
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN msgId TEXT");
                    LogHelper.d("SysMsgManager:DB", "SysMsgManager on update version 2->4!!! "
                            + "update table= " + table);
                }
            } else if (oldV >= 3 && oldV <= 5 && newV > oldV) {
                for (String table : tables) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN msgId TEXT");
                    LogHelper.d("devtext", "SysMsgManager on update version 5->6!!! "
                            + "update table= " + table);
                }
            }
        } catch (Exception e) {
            // Any failed ALTER, such as adding a column that already exists, makes SQLite throw.
            // All listed tables are then dropped and only the table named by
            // DataDef.getTableName(2) is recreated empty, so stored rows are lost.
            dropTables(tables, db);
            createTable(db);
            e.printStackTrace();
            StringBuilder builder = new StringBuilder();
            builder.append(" e == ");
            builder.append(e);
        }
    }

    /**
     * Tables are dropped in list order without IF EXISTS. The first failure ends the loop and
     * leaves the remaining tables in place.
     */
    private static void dropTables(ArrayList<String> tables, SQLiteDatabase db) {
        try {
            for (String table : tables) {
                db.execSQL("DROP TABLE " + table);
                LogHelper.d("SysMsgManager:DB", "dropTable on table = " + table);
            }
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder builder = new StringBuilder();
            builder.append(" e == ");
            builder.append(e);
        }
    }

    /**
     * Returns true whenever a database exists, even if no row had that msgId. It returns false
     * only when getWrapperDatabase gives null.
     */
    public boolean deleteByMsgId(String msgId) {
        WrapperDatabase writeDB = getWrapperDatabase();
        if (writeDB == null) {
            return false;
        }
        // Matches the msgId column, not the autoincrement _id column that markReadByIds uses.
        writeDB.delete(DataDef.getTableName(2),
                "msgId=?",
                new String[]{msgId});
        return true;
    }

    /**
     * Insert record.
     *
     * @param message record message.
     * @return true if the row was inserted.
     */
    public boolean insertMessage(BaseMessage message) {
        // Writes every BaseMessage field plus a time_display flag, then returns true only when
        // insert reports a row id of 1 or more. Any exception is swallowed and yields false.
        WrapperDatabase writeDB = getWrapperDatabase();
        if (writeDB == null) {
            return false;
        }
        long ret = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("sid", message.friendId);
            cv.put("msg", message.msgText);
            cv.put("status", message.msgStatus);
            // local_time is the device clock at insert and drives the ordering in queryMessages.
            // online_time comes from the message and drives the display flag and the grouping
            // queries.
            cv.put("local_time", System.currentTimeMillis());

            cv.put("online_time", message.msgOnlineTime);
            cv.put("type", message.type);
            cv.put("extra", message.extra);
            cv.put("send_rec", message.sendOrReceive);

            cv.put("version", message.version);
            cv.put("miniVersion", message.miniVersion);
            cv.put("extra1", message.extra1);
            cv.put("reserved", message.reserved);
            cv.put("msgId", message.msgId);
            // The previous display time comes from the cache or the table. Example: last displayed
            // 1,000,000 and new online time 1,600,000 give a difference of 600,000 ≤ 900,000, so
            // the flag is 0. A new time of 2,000,000 gives 1,000,000, so the flag is 1. A last
            // time of 0 (none known) always gives 1.
            long lastOnlineTime = getLastDisplayTime(message.friendId);
            // show the time only if the last displayed one is older than 15 minutes
            if (lastOnlineTime != 0 && message.msgOnlineTime - lastOnlineTime <= 900000L) {
                cv.put("time_display", 0);
            } else {
                cv.put("time_display", 1);
            }
            ret = writeDB.insert(DataDef.getTableName(2), cv);
            // The cache moves forward only after a successful insert and only for rows that
            // display their time. This keeps it equal to the newest displayed online_time for the
            // sid.
            if (ret >= 1) {
                if (cv.getAsInteger("time_display") == 1) {
                    cacheOnlineTime(message.friendId, message.msgOnlineTime);
                }
                DataUtil.logMessage("addSystemMsg", message);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns rows newest first by local_time. msgStatus -1 means any status, and a null or empty
     * friendIds means every sid. A missing database or a query failure yields a record whose list
     * is empty or holds the rows read before the failure.
     */
    public MessageRecord queryMessages(String[] friendIds, int msgStatus, int limitCount, int
            offset) {
        MessageRecord msgRecord = new MessageRecord();
        ArrayList<BaseMessage> messages = new ArrayList<BaseMessage>();
        WrapperDatabase readDb = getWrapperDatabase();
        if (readDb == null) {
            return msgRecord;
        }
        Cursor c = null;
        try {
            String limitExpr = "";
            // The LIMIT/OFFSET suffix is added only when either value is positive and is appended
            // after the ordering term. Example: limitCount 20 and offset 40 give "local_time DESC
            // LIMIT 20 OFFSET 40".
            if (limitCount > 0 || offset > 0) {
                limitExpr = " LIMIT " + limitCount + " OFFSET " + offset;
            }
            StringBuilder friendWhere;
            List<String> whereValues;
            // With no status filter, the where clause is just the sid alternatives. For example,
            // two ids give "sid= ? OR sid= ? " with one argument per id.
            if (msgStatus == -1) {
                if (null != friendIds && friendIds.length != 0) {
                    friendWhere = new StringBuilder();
                    String[] whereArgs = new String[friendIds.length];
                    for (int i = 0; i < friendIds.length; i++) {
                        // Each sid is bound as an argument rather than written into the SQL.
                        friendWhere.append("sid= ? ");
                        whereArgs[i] = friendIds[i];
                        if (i < friendIds.length - 1) {
                            friendWhere.append("OR ");
                        }
                    }
                    c = readDb.query(DataDef.getTableName(2), null,
                            friendWhere.toString(), whereArgs,
                            "local_time DESC" + limitExpr);
                } else {
                    c = readDb.query(DataDef.getTableName(2), null, null, null,
                            "local_time DESC" + limitExpr);
                }
            } else {
                // The status placeholder comes first, so its value must be the first bound
                // argument. The OR chain is wrapped in parentheses so AND applies to all sids:
                // "status=? AND (sid= ? OR sid= ? )".
                if (null != friendIds && friendIds.length != 0) {
                    friendWhere = new StringBuilder();
                    friendWhere.append("status");
                    friendWhere.append('=');
                    friendWhere.append("? AND (");
                    whereValues = new ArrayList<>();
                    whereValues.add(String.valueOf(msgStatus));
                    for (int i = 0; i < friendIds.length; i++) {
                        friendWhere.append("sid= ? ");
                        whereValues.add(friendIds[i]);
                        if (i < friendIds.length - 1) {
                            friendWhere.append("OR ");
                        }
                    }
                    friendWhere.append(")");

                    c = readDb.query(DataDef.getTableName(2), null,
                            friendWhere.toString(), whereValues.toArray(new String[whereValues
                                    .size()]), "local_time DESC" + limitExpr);
                } else {
                    c = readDb.query(DataDef.getTableName(2), null,
                            "status=?", new String[]{String.valueOf(msgStatus)},
                            "local_time DESC" + limitExpr);
                }
            }

            // A null cursor still returns the record with an empty message list.
            if (c == null) {
                return msgRecord;
            }
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        // Columns are looked up by name, so the cursor's column order does not
                        // matter. _id is copied into msg.id as a string.
                        BaseMessage msg = new BaseMessage();
                        msg.msgText = c.getString(c.getColumnIndex("msg"));
                        msg.extra = c.getString(c.getColumnIndex("extra"));
                        msg.type = c.getInt(c.getColumnIndex("type"));
                        msg.msgStatus = c.getInt(c.getColumnIndex("status"));
                        msg.msgLocalTime = c.getLong(c.getColumnIndex("local_time"));
                        msg.msgOnlineTime = c.getLong(c.getColumnIndex("online_time"));
                        msg.sendOrReceive = c.getInt(c.getColumnIndex("send_rec"));
                        msg.needDisplayTime = c.getInt(c.getColumnIndex("time_display"));
                        msg.version = c.getInt(c.getColumnIndex("version"));
                        msg.miniVersion = c.getInt(c.getColumnIndex("miniVersion"));
                        msg.extra1 = c.getString(c.getColumnIndex("extra1"));
                        msg.reserved = c.getString(c.getColumnIndex("reserved"));
                        msg.friendId = c.getString(c.getColumnIndex("sid"));
                        msg.id = c.getString(c.getColumnIndex("_id"));
                        msg.msgId = c.getString(c.getColumnIndex("msgId"));
                        messages.add(msg);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The list is attached even after a caught exception, so callers get whatever rows were
        // read.
        msgRecord.msgList = messages;
        return msgRecord;
    }

    /**
     * Sets status to 1 on rows whose autoincrement _id is in msgIds. Returns true only when at
     * least one row changed. A null or empty array updates nothing and returns false.
     */
    public boolean markReadByIds(String[] msgIds) {
        WrapperDatabase writeDB = getWrapperDatabase();
        if (writeDB == null) {
            return false;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", 1);
            // One "?" per id builds "_id IN (?,?,?)" with the ids bound in the same order.
            if (null != msgIds && msgIds.length > 0) {
                List<String> args = new ArrayList<>();
                List<String> holders = new ArrayList<>();
                for (String id : msgIds) {
                    holders.add("?");
                    args.add(id);
                }
                // update returns the number of rows changed. A value of 0, meaning no matching
                // _id, falls through to false.
                int result = writeDB.update(DataDef.getTableName(2), cv,
                        "_id IN (" + TextUtils.join(",", holders) + ")",
                        args.toArray(new String[args.size()]));
                if (result > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets status to 1 for the given sids. Returns true only when some row changed.
     */
    public boolean markReadBySids(ArrayList<String> sids) {
        WrapperDatabase writeDB = getWrapperDatabase();
        if (writeDB == null) {
            return false;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", 1);
            // holders carries the sid values and usedValues the "?" placeholders, the reverse of
            // what the names suggest. The placeholders are joined into the IN list and the sids
            // are bound.
            if (null != sids && !sids.isEmpty()) {
                List<String> holders = new ArrayList<>();
                List<String> usedValues = new ArrayList<>();
                for (String sid : sids) {
                    usedValues.add("?");
                    holders.add(sid);
                }
                int result = writeDB.update(DataDef.getTableName(2), cv,
                        "sid IN (" + TextUtils.join(",", usedValues) + ")",
                        holders.toArray(new String[holders.size()]));
                if (result > 0) {
                    return true;
                }
            } else {
                // A null or empty list updates every row in the table, unlike markReadByIds.
                int result = writeDB.update(DataDef.getTableName(2), cv,
                        null, null);
                if (result > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes rows whose online_time is below timeStamp and returns how many were removed. The
     * long is bound as text, so SQLite's column affinity handles the numeric comparison.
     */
    public int deleteOlderThan(long timeStamp) {
        WrapperDatabase writeDB = getWrapperDatabase();
        if (writeDB == null) {
            return 0;
        }
        return writeDB.delete(DataDef.getTableName(2),
                "online_time< ?",
                new String[]{String.valueOf(timeStamp)});
    }

    /**
     * Deletes every row with this sid and returns the number of deleted rows. A null or empty sid
     * deletes nothing and returns 0.
     */
    public int countBySid(String sid) {
        WrapperDatabase writeDB = getWrapperDatabase();
        if (writeDB == null) {
            return 0;
        }
        if (TextUtils.isEmpty(sid)) {
            return 0;
        }
        return writeDB.delete(DataDef.getTableName(2),
                "sid= ?",
                new String[]{sid});
    }

    /**
     * Deletes rows that match both online_time and msg text exactly and returns the number
     * removed.
     */
    public int countByTimeAndMsg(long timeStamp, String msg) {
        WrapperDatabase writeDB = getWrapperDatabase();
        if (writeDB == null) {
            return 0;
        }
        return writeDB.delete(DataDef.getTableName(2),
                "online_time=? AND msg =?",
                new String[]{String.valueOf(timeStamp), msg});
    }

    /**
     * Returns at most one row: the newest by local_time for this sid, in any status.
     */
    public MessageRecord queryBySid(String sid) {
        return queryMessages(new String[]{sid}, -1, 1, 0);
    }

    /**
     * Returns the largest _id SQLite has issued for this table, or 0 when there is no database, no
     * sqlite_sequence row yet (nothing ever inserted), or a query error.
     */
    public long getSequenceValue() {
        WrapperDatabase readDb = getWrapperDatabase();
        if (readDb == null) {
            return 0L;
        }
        Cursor c = null;
        try {
            // sqlite_sequence is SQLite's own table for AUTOINCREMENT counters. It has one row per
            // table, keyed by name.
            c = readDb.query("sqlite_sequence", new String[]{"seq"}, "name=?",
                    new String[]{DataDef.getTableName(2)}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0L;
    }

    /**
     * Returns one entry per requested id, matched against the sid column, with the count of its
     * rows in status 2. Ids with no such rows get a zero-count entry stamped with the current
     * time.
     */
    public ArrayList<DataController.UnReadMsgInfo> getUnReadInfos(List<String> msgIds) {
        ArrayList<DataController.UnReadMsgInfo> infos = new ArrayList<DataController
                .UnReadMsgInfo>();
        if (msgIds == null || msgIds.isEmpty()) {
            return infos;
        }
        WrapperDatabase readDb = getWrapperDatabase();
        if (readDb == null) {
            return infos;
        }
        // Working copy of the ids. Each sid found in the results is removed, so whatever remains
        // gets a zero entry.
        List<String> unReadIds = new ArrayList<String>(msgIds.size());
        unReadIds.addAll(msgIds);
        Cursor c = null;
        try {
            List<String> quotedIds = new ArrayList<String>(msgIds.size());
            for (String id : msgIds) {
                // Ids are quoted and escaped into the SQL text instead of being bound. Only the
                // status value is passed as an argument.
                quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
            }
            // GROUP BY is carried inside the selection string. online_time is a bare column in a
            // grouped query, so SQLite takes it from an arbitrary row of each group.
            c = readDb.query(DataDef.getTableName(2), new String[]{
                            "sid",
                            "online_time", "COUNT(*)"},
                    "status= ? AND sid IN (" + TextUtils
                            .join(",", quotedIds) + ") GROUP BY sid", new String[]{"2"},
                    null);
            if (c == null) {
                return infos;
            }
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        DataController.UnReadMsgInfo info = new DataController.UnReadMsgInfo();
                        info.userId = c.getString(0);
                        info.onlineTime = c.getLong(1);
                        info.unReadCount = c.getInt(2);
                        // remove drops only the first equal entry. An id passed twice therefore
                        // gets both its counted entry and an extra zero entry.
                        unReadIds.remove(info.userId);
                        infos.add(info);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            // ids not found are filled in below with zero unread messages
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // These zero entries are appended after the counted ones, so the output order does not
        // follow the input order.
        if (!unReadIds.isEmpty()) {
            for (String id : unReadIds) {
                DataController.UnReadMsgInfo info = new DataController.UnReadMsgInfo();
                info.userId = id;
                info.onlineTime = System.currentTimeMillis();
                info.unReadCount = 0;
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Returns at most one message per sid: the row with that sid's highest online_time. A null or
     * empty sids list covers every sid. Running this also rebuilds the display-time cache through
     * loadOnlineTimes.
     */
    public ArrayList<BaseMessage> queryLatestBySids(List<String> sids) {
        ArrayList<BaseMessage> messages = new ArrayList<BaseMessage>();
        HashSet<String> readySids = new HashSet<String>();
        // Gets each sid's MAX(online_time). If no rows match, the query is skipped and an empty
        // list is returned.
        ArrayList<Long> times = loadOnlineTimes(sids);
        if (times.isEmpty()) {
            return messages;
        }
        WrapperDatabase readDb = getWrapperDatabase();
        if (readDb == null) {
            return messages;
        }
        Cursor c = null;
        try {
            // The times are numbers joined as literals. A row of one sid can share a time with
            // another sid's maximum, so extra rows may come back and are filtered below.
            String where = "online_time IN (" + TextUtils.join(",", times) + ")";
            List<String> whereArgs = new ArrayList<String>();
            // Without sids, only the time filter applies and no arguments are bound.
            if (sids != null && !sids.isEmpty()) {
                List<String> holders = new ArrayList<String>(sids.size());
                for (String sid : sids) {
                    holders.add("?");
                    whereArgs.add(String.valueOf(sid));
                }
                where += " AND sid IN (" + TextUtils.join(",", holders) + ")";
            }
            c = readDb.query(DataDef.getTableName(2), null,
                    where,
                    whereArgs.toArray(new String[whereArgs.size()]),
                    "online_time  DESC");
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            BaseMessage msg = new BaseMessage();
                            msg.msgText = c.getString(c.getColumnIndex("msg"));
                            msg.extra = c.getString(c.getColumnIndex("extra"));
                            msg.type = c.getInt(c.getColumnIndex("type"));
                            msg.msgStatus = c.getInt(c.getColumnIndex("status"));
                            msg.msgLocalTime = c.getLong(c.getColumnIndex("local_time"));
                            msg.msgOnlineTime = c.getLong(c.getColumnIndex("online_time"));
                            msg.sendOrReceive = c.getInt(c.getColumnIndex("send_rec"));
                            msg.needDisplayTime = c.getInt(c.getColumnIndex("time_display"));
                            msg.version = c.getInt(c.getColumnIndex("version"));
                            msg.miniVersion = c.getInt(c.getColumnIndex("miniVersion"));
                            msg.extra1 = c.getString(c.getColumnIndex("extra1"));
                            msg.reserved = c.getString(c.getColumnIndex("reserved"));
                            msg.friendId = c.getString(c.getColumnIndex("sid"));
                            // Rows arrive in descending online_time order, so the first row seen
                            // for a sid has its highest matching time. Later rows for the same sid
                            // are skipped.
                            if (!readySids.contains(msg.friendId)) {
                                messages.add(msg);
                                readySids.add(msg.friendId);
                            }
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messages;
    }

    /**
     * Returns each matching sid's MAX(online_time) and refills the cache with each sid's newest
     * displayed online_time. The cache is cleared only when at least one row comes back.
     */
    private ArrayList<Long> loadOnlineTimes(List<String> sids) {
        ArrayList<Long> times = new ArrayList<Long>();
        WrapperDatabase readDb = getWrapperDatabase();
        if (readDb == null) {
            return times;
        }
        Cursor c = null;
        try {
            if (sids != null && !sids.isEmpty()) {
                List<String> quotedSids = new ArrayList<String>(sids.size());
                for (String sid : sids) {
                    quotedSids.add(DatabaseUtils.sqlEscapeString(String.valueOf(sid)));
                }
                // The third column uses 0 for rows whose time_display is not 1. A sid with no
                // displayed rows is therefore cached as 0, which loadOnlineTime treats as a miss.
                c = readDb.query(DataDef.getTableName(2), new String[]{
                                "sid",
                                "MAX(online_time)",
                                "MAX(CASE WHEN time_display=1 THEN online_time ELSE 0 END)"},
                        "sid IN (" + TextUtils.join(",", quotedSids) + ") GROUP BY sid",
                        null,
                        null);
            } else {
                // "0=0" is an always-true condition so that the GROUP BY carried in the selection
                // string has a clause to follow.
                c = readDb.query(DataDef.getTableName(2), new String[]{
                                "sid",
                                "MAX(online_time)",
                                "MAX(CASE WHEN time_display=1 THEN online_time ELSE 0 END)"},
                        " 0=0 GROUP BY sid",
                        null,
                        null);
            }
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        synchronized (onlineTimeCache) {
                            // Clearing and refilling under one lock means other threads never see
                            // a partly rebuilt map.
                            onlineTimeCache.clear();
                            do {
                                times.add(c.getLong(1));
                                // append suits keys added in ascending order. For keys out of
                                // order, SparseArray falls back to put, so any order still gives a
                                // correct map.
                                onlineTimeCache.append(c.getString(0).hashCode(), c.getLong(2));
                            } while (c.moveToNext());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return times;
    }

    /**
     * Returns the newest displayed online_time for the sid, or 0 if none is known. A value read
     * from the database is written into the cache for later calls.
     */
    public long getLastDisplayTime(String sid) {
        final long[] rs = loadOnlineTime(sid);
        // rs[0] is 1 only for a cache hit. A database result is cached here, but cacheOnlineTime
        // ignores 0.
        if (rs[0] != 1) {
            cacheOnlineTime(sid, rs[1]);
        }
        return rs[1];
    }

    /**
     * Stores or overwrites the sid's display time. Empty sids and zero times are ignored, so 0
     * never enters the cache through this path.
     */
    private void cacheOnlineTime(String sid, long onlineTime) {
        if (TextUtils.isEmpty(sid)) {
            return;
        }
        if (onlineTime == 0) {
            return;
        }
        synchronized (onlineTimeCache) {
            // Both branches leave the key mapped to onlineTime. The else branch only removes the
            // old entry first.
            if (onlineTimeCache.get(sid.hashCode()) == null) {
                onlineTimeCache.put(sid.hashCode(), onlineTime);
            } else {
                onlineTimeCache.remove(sid.hashCode());
                onlineTimeCache.put(sid.hashCode(), onlineTime);
            }
        }
    }

    /**
     * Get online time of last display message.
     *
     * @param sid the uid.
     * @return result[1] is the online time; result[0] is 1 when it came from the cache,
     * else 0 when it was read from the database.
     */
    private long[] loadOnlineTime(String sid) {
        // result starts as {0, 0}, which is what callers get when the cache misses and no database
        // is available.
        long result[] = new long[2];
        {
            synchronized (onlineTimeCache) {
                // A cache entry counts as a hit only when it exists and is nonzero. Otherwise the
                // method falls through to the table.
                if (onlineTimeCache.size() > 0) {
                    Long oTime = onlineTimeCache.get(sid.hashCode());
                    if (oTime != null) {
                        result[1] = oTime;
                        if (result[1] != 0) {
                            result[0] = 1;
                            return result;
                        }
                    }
                }
            }
        }

        WrapperDatabase readDb = getWrapperDatabase();
        if (readDb == null) {
            return result;
        }
        Cursor c = null;
        try {
            // An aggregate without GROUP BY always returns one row, holding NULL when the sid has
            // no row with time_display=1.
            c = readDb.query(DataDef.getTableName(2),
                    new String[]{"MAX(online_time)"},
                    "sid=? AND time_display=?",
                    new String[]{sid, "1"}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        result[1] = c.getLong(0);
                        result[0] = 0;
                    }
                }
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

    /**
     * 返回extra1包含这个字符串的记录
     *
     * @param id text to look for in extra1
     * @return the matching messages
     */
    public ArrayList<BaseMessage> queryByExtra1(String id) {
        // Returns every row whose extra1 contains id as a substring. Any % or _ inside id also
        // acts as a LIKE wildcard.
        ArrayList<BaseMessage> messages = new ArrayList<BaseMessage>();
        WrapperDatabase readDb = getWrapperDatabase();
        if (readDb == null) {
            return messages;
        }

        Cursor c = null;
        try {
            String where = "extra1 LIKE ? ";
            c = readDb.query(DataDef.getTableName(2), null, where,
                    new String[]{"%" + id + "%"}, null);
            if (c != null) {
                // The single & evaluates both sides, so moveToFirst runs even when the count is 0.
                // The loop is entered only when both are true.
                if (c.getCount() > 0 & c.moveToFirst()) {
                    do {
                        BaseMessage msg = new BaseMessage();
                        msg.msgText = c.getString(c.getColumnIndex("msg"));
                        msg.extra = c.getString(c.getColumnIndex("extra"));
                        msg.type = c.getInt(c.getColumnIndex("type"));
                        msg.msgStatus = c.getInt(c.getColumnIndex("status"));
                        msg.msgLocalTime = c.getLong(c.getColumnIndex("local_time"));
                        msg.msgOnlineTime = c.getLong(c.getColumnIndex("online_time"));
                        msg.sendOrReceive = c.getInt(c.getColumnIndex("send_rec"));
                        msg.needDisplayTime = c.getInt(c.getColumnIndex("time_display"));
                        msg.version = c.getInt(c.getColumnIndex("version"));
                        msg.miniVersion = c.getInt(c.getColumnIndex("miniVersion"));
                        msg.extra1 = c.getString(c.getColumnIndex("extra1"));
                        msg.reserved = c.getString(c.getColumnIndex("reserved"));
                        msg.friendId = c.getString(c.getColumnIndex("sid"));
                        messages.add(msg);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messages;

    }
}
