/*
 * Stores and queries one row per conversation in the conversation table, which
 * DataDef.getTableName(3) names, through a lazily built singleton over BaseManager's wrapped
 * database. Adds first read any row for the uid and compare it with the incoming data: changed
 * rows are updated, identical ones are left alone, and otherwise a new row is inserted. Reads
 * return rows newest first, filtered by a numeric type code or by uid and nick, and can merge
 * profile fields fetched from AccountDataManager. Static helpers create the table, migrate older
 * schemas column by column, and trim the oldest followed conversations together with their
 * matching rows in the table DataDef.getTableName(1) names.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.DataUtil;
import com.cmcm.letter.data.RedunDataCleaner;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.user.account.AccountInfo;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationManager extends BaseManager {

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully
     * constructed manager to other threads.
     */
    private static volatile ConversationManager instance;

    /**
     * Hands the content URI to BaseManager and then runs BaseManager's init() before the instance
     * is stored.
     */
    private ConversationManager() {
        super("content://com.cmcm.letter.data.database2/userinfo");
        init();
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check, made under the
     * class lock, stops two threads that both passed the outer check from each building a manager.
     */
    public static ConversationManager getInstance() {
        if (instance == null) {
            synchronized (ConversationManager.class) {
                if (instance == null) {
                    instance = new ConversationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Thanks to IF NOT EXISTS, calling this on a database that already has the table and index
     * changes nothing. The table already holds every column that upgradeTables adds, so a fresh
     * install needs no ALTER. The uid index backs the uid=? lookups, updates and deletes that the
     * instance methods run.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(3)
                + "(_id integer primary key autoincrement,"
                + "uid TEXT, "
                + "nick TEXT, "
                + "icon TEXT, "
                + "sex integer, "
                + "level integer, "
                + "verify integer, "
                + " follow integer, "
                + "last_msg TEXT, "
                + "last_time integer, "
                + "user_type integer, "
                + "msg_table_name TEXT, "
                + "last_msg_type integer DEFAULT 0, "
                + "extra1 TEXT,"
                + "extra_int_1 integer DEFAULT 0, "
                + "extra_int_2 integer DEFAULT 0, "
                + "extra_int_3 integer DEFAULT 0, "
                + "extra_str_1 TEXT, "
                + "extra_str_2 TEXT, "
                + "extra_str_3 TEXT);");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_uid ON "
                + DataDef.getTableName(3) + "(uid)");
    }

    /**
     * The version blocks add up. An old version of 3 or lower runs both blocks, version 4 runs
     * only the second, and 5 or higher runs neither. For example, 3 to 5 first adds user_type and
     * msg_table_name, then extra1, last_msg_type and the six extra_* columns. Any failing
     * statement, such as adding a column that already exists, skips every remaining ALTER and goes
     * to the catch.
     */
    public static void upgradeTables(ArrayList<String> userTables, SQLiteDatabase database,
            int oldVersion, int newVersion) {
        if (database == null) {
            return;
        }
        if (userTables.isEmpty()) {
            return;
        }

        try {
            if (newVersion > oldVersion) {
                // Rows that existed before this step get user_type 1 from the column DEFAULT,
                // while createTable declares the column with no default.
                if (oldVersion <= 3) {
                    for (String table : userTables) {
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN user_type integer DEFAULT 1");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN msg_table_name TEXT");
                        // This targets the conversation table whatever the loop's current table
                        // is, and IF NOT EXISTS makes the repeats on later passes no-ops.
                        database.execSQL("CREATE INDEX IF NOT EXISTS index_uid ON "
                                + DataDef.getTableName(3) + "(uid)");
                        LogHelper.d("ConversationManager:DB",
                                "ConversationManager on update version " +
                                        oldVersion + "->" + newVersion + "!!! update table= "
                                        + table);
                    }
                }

                if (oldVersion <= 4) {
                    for (String table : userTables) {
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN extra1 TEXT");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN last_msg_type integer DEFAULT 0");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN extra_int_1 integer DEFAULT 0");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN extra_int_2 integer DEFAULT 0");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN extra_int_3 integer DEFAULT 0");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN extra_str_1 TEXT");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN extra_str_2 TEXT");
                        database.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN extra_str_3 TEXT");
                        LogHelper.d("ConversationManager:DB",
                                "ConversationManager on update version " +
                                        oldVersion + "->" + newVersion + "!!! update table= "
                                        + table);
                    }
                }
            }
        } catch (Exception e) {
            // Upgrade failed: rebuild the tables from scratch
            dropTables(userTables, database);
            // createTable rebuilds the conversation table with the full current column set, so
            // none of the ALTER steps are needed after this.
            createTable(database);
            e.printStackTrace();
        }
    }

    /**
     * A single try wraps the whole loop, so the first DROP that throws stops the drops for the
     * remaining tables. The error is only printed.
     */
    private static void dropTables(ArrayList<String> userTables, SQLiteDatabase database) {
        try {
            for (String table : userTables) {
                database.execSQL("DROP TABLE " + table);
                LogHelper.d("ConversationManager:DB", "dropTable on table = " + table);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The greet rewrite is applied to the object copyInfo returns, not to info. Returns true when
     * the row was updated, was already identical, or was inserted. Returns false for an empty uid,
     * a missing database, an insert result below 1, or an exception.
     */
    public final boolean addConversation(UserInfo info) {
        UserInfo copy = info.copyInfo();
        // A message of type 2 from follow status 50003 is stored as user_type 8 with
        // receivedGreetMsg set to 1. This happens before the comparison, so both the comparison
        // and the written row use the rewritten type.
        if (copy.lastMsgType == 2 && copy.followStatus == 50003) {
            copy.receivedGreetMsg = 1;
            copy.userType = 8;
        }

        if (!hasUserId(copy)) {
            return false;
        } else {
            // A result of 1 updates the stored row. A result of 3 writes nothing but still reports
            // success. A result of 2, or no stored row at all, falls through to the insert below.
            UserInfo userInfo = getUserInfo(copy.userId);
            if (userInfo != null) {
                int difflevel = compareUserInfo(userInfo, copy);
                if (difflevel == 1) {
                    DataUtil.logUserInfo("updateConversationInfo succ", copy);
                    updateConversation(copy);
                    return true;
                }
                // A different user_type under the same uid counts as a change, so the uid keeps
                // one row.
                if (difflevel == 3) {
                    return true;
                }
            }

            WrapperDatabase db = getWrapperDatabase();
            if (db == null) {
                return false;
            }

            try {
                // This check runs only for a user_type 1 row whose follow status AccountInfo does
                // not treat as active. Because of short-circuiting, the COUNT query runs only
                // while the cleaner flag is not yet set. The flag is raised once the count reaches
                // 1000. The insert goes ahead either way.
                if (copy.userType == 1 && !AccountInfo.isFollowTypeActive(copy.followStatus)) {
                    if (!RedunDataCleaner.getInstance().loadCheckFlag()
                            && countFollowedUsers() >= 1000) {
                        RedunDataCleaner.getInstance().setCheckFlag(true);
                    }
                }
                // Only conversation columns are written here. Profile columns such as nick, icon,
                // sex and level are not set by this insert.
                ContentValues values = new ContentValues();
                values.put("uid", copy.userId);
                values.put("follow", copy.followStatus);
                values.put("last_msg", copy.lastMsg);
                values.put("last_time", copy.lastMsgTime);
                values.put("last_msg_type", copy.lastMsgType);
                values.put("user_type", copy.userType);
                // Rows of any other type take the column DEFAULT of 0 for extra_int_1.
                if (copy.userType == 8) {
                    values.put("extra_int_1", copy.receivedGreetMsg);
                }
                // When DataDef returns an empty name for this user type, msg_table_name is left
                // unset.
                String tableName = DataDef.getTableName(copy.userType);
                if (!TextUtils.isEmpty(tableName)) {
                    values.put("msg_table_name", tableName);
                }
                // Any returned value below 1 counts as a failed insert and ends in the false
                // return below.
                long li = db.insert(DataDef.getTableName(3), values);
                if (li >= 1) {
                    DataUtil.logUserInfo("addConversation succ", copy);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one rejects the user.
     */
    private static boolean hasUserId(UserInfo userInfo) {
        if (TextUtils.isEmpty(userInfo.userId)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes threshold minus 999 of the oldest user_type 1 conversations whose follow status is
     * 50003 or 50009. For example, a threshold of 1005 removes 6 rows, and any threshold of 999 or
     * lower removes nothing. The table DataDef.getTableName(1) names is purged first because its
     * subquery picks uids from the conversation table. Deleting the conversation rows first would
     * make that subquery select a different, newer set.
     */
    public static void deleteOverflow(int threshold) {
        try {
            SQLiteDatabase wrapped = getSQLiteDatabase();
            if (wrapped == null) {
                return;
            }
            int loadMaxEnd = 0;
            if (threshold > 999) {
                // For example, a threshold of 1000 gives 1000 - 1000 + 1 = 1, so the single oldest
                // matching row goes.
                loadMaxEnd = threshold - 1000 + 1;
            }

            if (loadMaxEnd > 0) {
                wrapped.execSQL("DELETE FROM " + DataDef.getTableName(1)
                        + " WHERE uid IN (SELECT uid FROM "
                        + DataDef.getTableName(3)
                        + " WHERE (follow=50003 OR follow=50009) AND user_type=1"
                        + " ORDER BY last_time ASC LIMIT 0, "
                        + String.valueOf(loadMaxEnd) + ")");
                // The same filter, order and limit as the first statement pick the conversation
                // rows by _id. Both statements run before either deletion affects the other's
                // subquery.
                wrapped.execSQL("DELETE FROM "
                        + DataDef.getTableName(3) + " WHERE _id IN "
                        + "(SELECT _id FROM "
                        + DataDef.getTableName(3)
                        + " WHERE (follow=50003 OR follow=50009) AND user_type=1"
                        + " ORDER BY last_time ASC LIMIT 0, "
                        + String.valueOf(loadMaxEnd) + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows with the same filter deleteOverflow trims by: follow 50003 or 50009 and
     * user_type 1. Returns 0 when there is no database, no result row, or the query throws. The
     * cursor is closed in finally on every path.
     */
    public final int countFollowedUsers() {
        WrapperDatabase wrapped = getWrapperDatabase();
        if (wrapped == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = wrapped.query(DataDef.getTableName(3),
                    new String[]{"COUNT(*)"}, "(follow=? OR follow=?) AND user_type=?",
                    new String[]{"50003", "50009", "1"},
                    null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }


    /**
     * Unlike addConversation, this applies no copyInfo or greet rewrite and sets no
     * msg_table_name. Changed rows are updated one at a time, identical ones are skipped, and the
     * rest are collected into one bulkInsert. The return value reflects only that bulk insert. If
     * every session was updated or skipped, an empty array is passed to bulkInsert.
     */
    public final boolean addConversations(List<UserInfo> sessions) {
        List<UserInfo> newSessions = new ArrayList<UserInfo>();
        for (UserInfo session : sessions) {
            if (!hasUserId(session)) {
                continue;
            }
            UserInfo userInfo = getUserInfo(session.userId);
            if (userInfo != null) {
                int diffState = compareUserInfo(userInfo, session);
                if (diffState == 1) {
                    updateConversation(session);
                    continue;
                } else if (diffState != 3) {
                    newSessions.add(session);
                }
            } else {
                newSessions.add(session);
            }
        }

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }

        try {
            ContentValues[] contentValuesArray = new ContentValues[newSessions.size()];
            for (int i = 0; i < newSessions.size(); ++i) {
                UserInfo userInfo = newSessions.get(i);
                contentValuesArray[i] = new ContentValues();
                contentValuesArray[i].put("uid", userInfo.userId);
                contentValuesArray[i].put("follow", userInfo.followStatus);
                contentValuesArray[i].put("last_msg", userInfo.lastMsg);
                contentValuesArray[i].put("last_time", userInfo.lastMsgTime);
                contentValuesArray[i].put("last_msg_type", userInfo.lastMsgType);
                contentValuesArray[i].put("user_type", userInfo.userType);

                // extra_int_1 becomes 1 for message type 2 or follow status 50008. Otherwise it is
                // left to the column default.
                if (userInfo.lastMsgType == 2 || userInfo.followStatus == 50008) {
                    contentValuesArray[i].put("extra_int_1", 1);
                }

            }
            if (db.bulkInsert(DataDef.getTableName(3), contentValuesArray)) {
                DataUtil.logUserInfo("addConversation bulkInsert succ", null);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Returns 1 if the stored conversation changed (its type included), 3 if identical, 2 if the
    // user differs
    private static int compareUserInfo(UserInfo existingUser, UserInfo newUser) {
        // For example, two records with the same uid that differ only in lastMsgTime give 1. The
        // same uid with all five fields equal gives 3. Other fields, such as receivedGreetMsg or
        // the nickname, are not compared.
        if (TextUtils.equals(existingUser.userId, newUser.userId)) {
            if (existingUser.userType != newUser.userType
                    || existingUser.followStatus != newUser.followStatus
                    || !TextUtils.equals(existingUser.lastMsg, newUser.lastMsg)
                    || existingUser.lastMsgTime != newUser.lastMsgTime
                    || existingUser.lastMsgType != newUser.lastMsgType) {
                return 1;
            }
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Reads the first row matching the uid, or returns null when there is no database, no row, or
     * the query throws. Only conversation columns are copied, so profile fields such as the
     * nickname keep whatever UserInfo starts with.
     */
    private UserInfo getUserInfo(String uid) {
        Cursor cursor = null;
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return null;
        }
        UserInfo userInfo = null;
        try {
            cursor = db.query(DataDef.getTableName(3),
                    null, "uid=?", new String[]{uid}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        userInfo = new UserInfo();
                        userInfo.userId = cursor.getString(cursor.getColumnIndex("uid"));
                        userInfo.followStatus = cursor.getInt
                                (cursor.getColumnIndex("follow"));
                        userInfo.lastMsg = cursor.getString
                                (cursor.getColumnIndex("last_msg"));
                        userInfo.lastMsgTime = cursor.getLong
                                (cursor.getColumnIndex("last_time"));
                        userInfo.lastMsgType = cursor.getInt
                                (cursor.getColumnIndex("last_msg_type"));
                        userInfo.userType = cursor.getInt
                                (cursor.getColumnIndex("user_type"));
                        userInfo.receivedGreetMsg = cursor
                                .getInt(cursor.getColumnIndex("extra_int_1"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userInfo;
    }

    /**
     * Builds the WHERE clause from an optional uid list plus a filter chosen by type, and returns
     * rows newest first. For example, type 7 gives "user_type=? AND ((follow =? OR follow =?) AND
     * last_msg_type != 2)" with the arguments 1, 50003 and 50009. A null uid list with type -1
     * leaves the selection empty, so every row is read.
     */
    public final ArrayList<UserInfo> getConversationList(List<String> userIds,
            int type, boolean needAccountData, int pageSize, int offset) {
        Cursor cursor = null;
        Set<String> userIdSet = new HashSet<String>();
        ArrayList<UserInfo> userList = new ArrayList<UserInfo>();

        DataUtil.logUserInfo(String.format("start getConversationAndAccountList follow[%d] needAccountData[%b] pageSize[%d] offset[%d]"
                , type, needAccountData, pageSize, offset), null);

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return userList;
        }
        // Each paramsLen must equal the number of ? in that type's clause below. Otherwise the
        // argument list would carry null entries, or the params writes would go past the array.
        int paramsLen;
        switch (type) {
            case 0:
            case 1:
            case 6:
                paramsLen = 2;
                break;
            case 3:
            case 4:
            case 8:
                paramsLen = 1;
                break;
            case 5:
            case 7:
                paramsLen = 3;
                break;
            default:
                paramsLen = 0;
        }

        try {
            StringBuilder selectionArgs = new StringBuilder();
            String[] params = new String[paramsLen];
            List<String> queryArgs = new ArrayList<>();
            // The uid placeholders come first in the clause, and their values are added to
            // queryArgs first, so arguments line up with placeholders in order.
            if (userIds != null && !userIds.isEmpty()) {
                List<String> fillHolder = new ArrayList<>();
                for (String id : userIds) {
                    queryArgs.add(id);
                    fillHolder.add("?");
                }
                selectionArgs.append("uid IN " + "(" + TextUtils.join(",", fillHolder) + ")");
                // Type -1 adds no clause, so the AND joiner is left out for it.
                if (type != -1) {
                    selectionArgs.append(" AND ");
                }
            }
            switch (type) {
                case 0:
                    selectionArgs.append(" ( follow =? OR follow =?) ");
                    params[0] = "50003";
                    params[1] = "50009";
                    break;
                case 1:
                    selectionArgs.append(" ( follow =? OR follow =?) ");
                    params[0] = "50001";
                    params[1] = "50008";
                    break;
                case 3:
                    selectionArgs.append("user_type=? ");
                    params[0] = "1";
                    break;
                case 4:
                    selectionArgs.append("user_type=? ");
                    params[0] = "4";
                    break;
                case 5:
                    selectionArgs.append(" (( follow =? OR follow =?) OR user_type =?) ");
                    params[0] = "50001";
                    params[1] = "50008";
                    params[2] = "4";
                    break;
                case 6:
                    selectionArgs.append(" ( user_type =? OR user_type =?) ");
                    params[0] = "1";
                    params[1] = "4";
                    break;
                case 7:
                    selectionArgs.append("user_type=? AND " +
                            "((follow =? OR follow =?) AND last_msg_type != 2)");
                    params[0] = "1";
                    params[1] = "50003";
                    params[2] = "50009";
                    break;
                case 8:
                    selectionArgs.append("user_type=? ");
                    params[0] = "8";
                    break;
                default:
                    break;
            }
            for (String param : params) {
                queryArgs.add(param);
            }
            // The LIMIT and OFFSET ride in the order string because this query call takes no
            // separate limit argument. For example, a pageSize of 20 with an offset of 40 gives
            // "last_time DESC LIMIT 20 OFFSET 40", which returns rows 41 to 60. When both are 0 or
            // below, no limit is added.
            String order = "last_time DESC";
            if (pageSize > 0 || offset > 0) {
                order += (" LIMIT " + pageSize + " OFFSET " + offset);
            }
            cursor = db.query(DataDef.getTableName(3),
                    null, selectionArgs.toString(),
                    queryArgs.toArray(new String[queryArgs.size()]), order
            );

            if (cursor == null) {
                return userList;
            }
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    UserInfo info = new UserInfo();
                    info.userId = cursor.getString(cursor.getColumnIndex("uid"));
                    info.followStatus = cursor.getInt
                            (cursor.getColumnIndex("follow"));
                    info.lastMsg = cursor.getString
                            (cursor.getColumnIndex("last_msg"));
                    info.lastMsgTime = cursor.getLong
                            (cursor.getColumnIndex("last_time"));
                    info.lastMsgType = cursor.getInt
                            (cursor.getColumnIndex("last_msg_type"));
                    info.userType = cursor.getInt
                            (cursor.getColumnIndex("user_type"));
                    info.receivedGreetMsg = cursor
                            .getInt(cursor.getColumnIndex("extra_int_1"));
                    // For user_type 4 rows, the row's uid is also stored as userInGroup.
                    if (info.userType == 4) {
                        info.userInGroup = info.userId;
                    }
                    userList.add(info);
                    // The set removes duplicate uids before the account lookup below.
                    userIdSet.add(info.userId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the cursor is closed. Profile fields are copied by uid from
        // AccountDataManager's map. A row with no account entry, or a null map, keeps the default
        // profile fields.
        if (needAccountData && !userList.isEmpty()) {
            ArrayList<String> uids = new ArrayList<String>(userIdSet);
            HashMap<String, UserInfo> userInfoMap = AccountDataManager.getInstance()
                    .getAccountsByIds(uids);
            if (userInfoMap != null) {
                for (int i = 0; i < userList.size(); i++) {
                    UserInfo sessionInfo = userList.get(i);
                    UserInfo userInfo = userInfoMap.get(sessionInfo.userId);
                    if (userInfo != null) {
                        sessionInfo.userNickName = userInfo.userNickName;
                        sessionInfo.icon = userInfo.icon;
                        sessionInfo.level = userInfo.level;
                        sessionInfo.userSex = userInfo.userSex;
                        sessionInfo.verifyType = userInfo.verifyType;
                        sessionInfo.extra = userInfo.extra;
                        sessionInfo.ridSendToSid = userInfo.ridSendToSid;
                        sessionInfo.age = userInfo.age;
                        sessionInfo.redDot = userInfo.redDot;
                        sessionInfo.offOn = userInfo.offOn;
                        sessionInfo.lastGiftTime = userInfo.lastGiftTime;
                    }
                }
            }
        }
        DataUtil.logUserInfo("getContactUsersList in database size "
                + userList.size(), null);
        return userList;
    }

    /**
     * Reads up to 50 rows of the named table, newest first, filtered by uid and/or nick. Unlike
     * the conversation reads, it also fills profile columns such as nick, icon, sex, verify and
     * level. The log line prints fixed -1 values for filters this method does not take.
     */
    public final ArrayList<UserInfo> getContactUsersList(String userId,
            String userName, int offset,
            String tableName) {
        Cursor cursor = null;
        ArrayList<UserInfo> result = new ArrayList<UserInfo>();
        DataUtil.logUserInfo(String.format("start getContactUsersList userId[%s] name[%s] verify"
                + "[%d] sex[%d] follow[%d] type[%d] pageSize[%d] offset[%d]"
                , userId, userName, -1, -1, -1, -1, 50, offset), null);
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return result;
        }
        try {
            // paramsLen counts the non-empty filters so the params array matches the placeholders.
            // With both filters empty, the selection and the argument array are empty, and the
            // table is paged unfiltered.
            int paramsLen = 0;

            if (!TextUtils.isEmpty(userId)) {
                ++paramsLen;
            }

            if (!TextUtils.isEmpty(userName)) {
                ++paramsLen;
            }
            StringBuilder selectionArgs = new StringBuilder();
            String[] params = new String[paramsLen];
            boolean needAnd = false;
            int index = 0;
            if (!TextUtils.isEmpty(userId)) {
                selectionArgs.append("uid =? ");
                params[index++] = userId;
                needAnd = true;
                if (paramsLen > 1) {
                    selectionArgs.append("AND ");
                }
            }
            if (!TextUtils.isEmpty(userName)) {
                selectionArgs.append("nick =? ");
                // With both filters present, index is 1, so nick fills the second slot. With nick
                // alone, it fills slot 0.
                params[needAnd ? index : 0] = userName;

            }
            // The page size is fixed at 50. For example, an offset of 100 returns rows 101 to 150.
            String order = "last_time DESC LIMIT 50 OFFSET "
                    + offset;
            cursor = db.query(tableName, null, selectionArgs.toString(), params, order
            );

            if (cursor == null) {
                return result;
            }
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    UserInfo info = new UserInfo();
                    info.userId = cursor.getString(cursor.getColumnIndex("uid"));
                    info.userNickName = cursor.getString(cursor.getColumnIndex("nick"));
                    info.icon = cursor.getString
                            (cursor.getColumnIndex("icon"));
                    info.userSex = cursor.getInt(cursor.getColumnIndex("sex"));
                    info.verifyType = cursor.getInt
                            (cursor.getColumnIndex("verify"));
                    info.level = cursor.getInt(cursor.getColumnIndex("level"));
                    info.followStatus = cursor.getInt
                            (cursor.getColumnIndex("follow"));
                    info.lastMsg = cursor.getString
                            (cursor.getColumnIndex("last_msg"));
                    info.lastMsgTime = cursor.getLong
                            (cursor.getColumnIndex("last_time"));
                    info.userType = cursor.getInt
                            (cursor.getColumnIndex("user_type"));
                    result.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DataUtil.logUserInfo("getContactUsersList in database size "
                + result.size(), null);
        return result;
    }

    /**
     * Overwrites the conversation columns of every row with this uid. msg_table_name is left
     * untouched. extra_int_1 is only ever raised to 1 here, under the same type 2 / follow 50008
     * rule as addConversations. Failures are printed and not returned, so addConversation still
     * reports true after calling this.
     */
    private void updateConversation(UserInfo userInfo) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("uid", userInfo.userId);
            values.put("follow", userInfo.followStatus);
            values.put("last_msg", userInfo.lastMsg);
            values.put("last_time", userInfo.lastMsgTime);
            values.put("last_msg_type", userInfo.lastMsgType);
            values.put("user_type", userInfo.userType);

            if (userInfo.lastMsgType == 2 || userInfo.followStatus == 50008) {
                values.put("extra_int_1", 1);
            }

            db.update(DataDef.getTableName(3),
                    values,
                    "uid=?", new String[]{userInfo.userId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the last message columns. Follow status and user type stay as stored. When no
     * row has this uid, nothing is written and no row is created.
     */
    public final void updateLastMsg(String userId, String lastMsg, long lastMsgTime,
            int lastMsgType) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("last_msg", lastMsg);
            values.put("last_time", lastMsgTime);
            values.put("last_msg_type", lastMsgType);

            db.update(DataDef.getTableName(3),
                    values,
                    "uid=?", new String[]{userId
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates every listed uid in one UPDATE with one placeholder per uid. Returns true when at
     * least one row changed, and false when there is no database, no row matched, or the update
     * threw.
     */
    public final boolean updateFollowStatus(List<String> userIds, int followStatus) {

        int updateResult;

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("follow", followStatus);

            List<String> param = new ArrayList<>();
            List<String> fillHolder = new ArrayList<>();
            for (String id : userIds) {
                param.add(id);
                fillHolder.add("?");
            }

            updateResult = db.update(DataDef.getTableName(3),
                    values,
                    "uid in (" + TextUtils.join(",", fillHolder) + ")",
                    param.toArray(new String[param.size()]));

            LogHelper.d("ConversationManager",
                    String.format("updateFollowStatusByUsers user userId[%s] folloStatis[%d] " +
                                    "updateResult[%d]",
                            TextUtils.join(",", userIds), followStatus, updateResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateResult > 0;

    }

    /**
     * A null or empty list wipes the whole table through clearUserInfo instead of deleting
     * nothing. Returns the number of rows removed, or 0 on failure.
     */
    public final int deleteConversations(List<String> uids) {
        WrapperDatabase db = getWrapperDatabase();
        int deleteResult = 0;
        if (db == null) {
            return deleteResult;
        }
        if (uids == null || uids.isEmpty()) {
            DataUtil.logUserInfo("clear conversation!", null);
            return clearUserInfo();
        }

        try {
            List<String> params = new ArrayList<>();
            List<String> fillHolder = new ArrayList<>();
            for (String uid : uids) {
                params.add(uid);
                fillHolder.add("?");
            }
            // Conversations of user_type 8 (greet send) are kept
            deleteResult = db.delete(DataDef.getTableName(3),
                    "uid in (" + TextUtils.join(",", fillHolder) + ")" + " "
                            + "AND user_type != 8",
                    params.toArray(new String[params.size()]));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteResult;
    }

    /**
     * Blanks the last message fields of the listed uids but keeps their rows. There is no try
     * here, so an exception from the update reaches the caller.
     */
    public final void resetLastMessages(List<String> uids) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put("last_msg", "");
        values.put("last_time", 0);
        values.put("last_msg_type", 0);

        List<String> params = new ArrayList<>();
        List<String> fillHolder = new ArrayList<>();
        for (String uid : uids) {
            params.add(uid);
            fillHolder.add("?");
        }
        db.update(DataDef.getTableName(3),
                values, "uid in (" + TextUtils.join(",", fillHolder)
                        + ")",
                params.toArray(new String[params.size()]));
    }

    /**
     * Returns 0 both for an empty table and for a failed delete, so callers cannot tell the two
     * apart.
     */
    private int clearUserInfo() {
        WrapperDatabase db = getWrapperDatabase();
        int deleteResult = 0;
        if (db == null) {
            return deleteResult;
        }
        try {
            deleteResult = db.delete(DataDef.getTableName(3),
                    null, null);
            if (deleteResult > 0) {
                DataUtil.logUserInfo("clear userInfo!", null);
                return deleteResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads each row, clears its last message fields, and writes it back through
     * updateConversation, so follow and type are rewritten with their stored values. Since
     * lastMsgType is already 0 here, extra_int_1 is set to 1 only when the stored follow status is
     * 50008. Uids with no row are skipped.
     */
    public final void resetUserInfos(ArrayList<String> uids) {
        if (uids == null || uids.isEmpty()) {
            return;
        }

        for (String uid : uids) {
            UserInfo info = getUserInfo(uid);
            if (info != null) {
                info.lastMsg = "";
                info.lastMsgTime = 0;
                info.lastMsgType = 0;
                updateConversation(info);
                LogHelper.d("ConversationManager:DB", "Reset UserInfo name:"
                        + info.userNickName + "  id:" + uid);
            }
        }
    }
}
