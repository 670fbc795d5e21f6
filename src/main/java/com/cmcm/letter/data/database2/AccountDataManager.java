/*
 * Keeps one SQLite table of account profile rows, named by DataDef.getTableName(5), and offers a
 * single shared instance for reading and writing it. Static methods run at schema time: they
 * create the table, add newer columns on upgrade, and copy contact lists into per-type
 * account_data tables. Instance methods work through the inherited WrapperDatabase. The add and
 * update paths first fetch the stored row by acc_uid plus acc_type with queryAccount, then let
 * compareAccountInfo choose between update, insert and skip. Exceptions raised inside the instance
 * methods' try blocks are printed and come back as false, null or an empty list.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.DataUtil;
import com.cmcm.letter.data.UserInfo;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getWrapperDatabase and isValidUser are not declared here, so they come from BaseManager;
 * getWrapperDatabase may return null, and every instance method checks for that before touching
 * the table.
 */
public class AccountDataManager extends BaseManager {
    /**
     * Used only for the upgrade and drop log lines below.
     */
    private static final String TAG = AccountDataManager.class.getCanonicalName();

    /**
     * volatile is what makes the double-checked locking in getInstance work: another thread cannot
     * see a reference to a partly built instance.
     */
    private static volatile AccountDataManager instance = null;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static AccountDataManager getInstance() {
        if (instance == null) {
            synchronized (AccountDataManager.class) {
                if (instance == null) {
                    instance = new AccountDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is private and only getInstance calls it, so the base class gets this
     * content URI and init() runs once for the shared instance.
     */
    private AccountDataManager() {
        super("content://com.cmcm.letter.data.database2/accountdata");
        init();
    }

    /**
     * Static and given a raw SQLiteDatabase, so it can run during database creation or after
     * dropTables. IF NOT EXISTS makes a repeat call do nothing. acc_follow starts at 65532 and the
     * newer integer columns at 0. TEXT columns without a default start as NULL.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + DataDef.getTableName(5)
                + "(_id integer primary key autoincrement,"
                + "acc_uid TEXT, "
                + "acc_nick TEXT, "
                + "acc_icon TEXT, "
                + "acc_sex integer, "
                + "acc_level integer, "
                + "acc_verify integer, "
                + "acc_type integer, "
                + "acc_follow integer DEFAULT 65532, "
                + "acc_follow_time integer DEFAULT 0, "
                + "acc_rid_send_to_sid integer DEFAULT 0, "
                + "last_gift_time integer DEFAULT 0, "
                + "acc_age integer DEFAULT 0, "
                + "acc_offon integer DEFAULT 0, "
                + "acc_reddot integer DEFAULT 0, "
                + "acc_extra_int_1 integer DEFAULT 0, "
                + "acc_extra_int_2 integer DEFAULT 0, "
                + "acc_extra_int_3 integer DEFAULT 0, "
                + "acc_extra_str_1 TEXT, "
                + "acc_extra_str_2 TEXT, "
                + "acc_extra_str_3 TEXT, "
                + "acc_extra TEXT );");

        // The index on acc_uid serves the uid lookups in queryAccount, getAccountsByIds,
        // updateAccount, deleteAccount and unfollowAccounts.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_uid ON "
                + DataDef.getTableName(5)
                + "(acc_uid)");
    }

    /**
     * Adds, to each named table, the eleven columns that createTables has beyond the older layout
     * used by createAccountTable. It acts only when newVersion > oldVersion and oldVersion < 5.
     * Example: 4 to 6 runs eleven ALTERs per table; 5 to 6 changes nothing. A null db or an empty
     * list returns at once.
     */
    public static void upgradeTables(ArrayList<String> invalidTables, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            return;
        }

        if (invalidTables.isEmpty()) {
            return;
        }

        // One try wraps every table and every ALTER. Any failure jumps to the catch, for example
        // SQLite refusing a column name that already exists, so a half-upgraded table is never
        // left as is.
        try {
            if (newVersion > oldVersion) {
                // Tables created at version 5 or later already have these columns from
                // createTables, so this gate keeps the ALTERs from hitting columns that already
                // exist.
                if (oldVersion < 5) {
                    for (String table : invalidTables) {
                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_rid_send_to_sid"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "last_gift_time"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_age"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_offon"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_reddot"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_extra_int_1"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_extra_int_2"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_extra_int_3"
                                + " integer DEFAULT 0");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_extra_str_1"
                                + " TEXT");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_extra_str_2"
                                + " TEXT");

                        db.execSQL("ALTER TABLE " + table
                                + " ADD COLUMN "
                                + "acc_extra_str_3"
                                + " TEXT");
                        // Logged once per table, after all eleven columns of that table have been
                        // added.
                        LogHelper.d(TAG,
                                "ConversationManager on update version "
                                        + oldVersion
                                        + "->"
                                        + newVersion
                                        + "!!! update table= "
                                        + table);
                    }
                }
            }
        } catch (Exception e) {
            // upgrade failed: rebuild the table from scratch
            dropTables(invalidTables, db);
            // The drop must come first: createTables uses IF NOT EXISTS and would skip a table
            // that still exists. createTables rebuilds only the table named by
            // DataDef.getTableName(5), whatever names the list held.
            createTables(db);
            e.printStackTrace();
            new StringBuilder(" e == ").append(e);
        }
    }

    /**
     * Uses plain DROP TABLE, so a name that does not exist throws. Because the try surrounds the
     * whole loop, the first failure ends it, later names in the list are not dropped, and the
     * error is printed and swallowed.
     */
    private static void dropTables(ArrayList<String> invalidTables, SQLiteDatabase db) {
        try {
            for (String table : invalidTables) {
                db.execSQL("DROP TABLE " + table);

                LogHelper.d(TAG, "dropTable on table = " + table);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder(" e == ").append(e);
        }
    }

    /**
     * Null or empty input does nothing. Otherwise one account table is built for each distinct key
     * taken from the table names, and every table's contacts go through createAccountTable.
     */
    public static void createAccountTables(SQLiteDatabase db, List<String> invalidTables) {
        if (invalidTables == null) {
            return;
        }
        if (invalidTables.isEmpty()) {
            return;
        }

        // keyed by the third "_"-separated part of each table name
        HashMap<String, String> userInfoMap = new HashMap<>();
        for (String table : invalidTables) {
            // Example: "x_y_z_w".split("_") gives ["x","y","z","w"], so the key is "z". A name
            // with fewer than two underscores makes groupNames[2] throw
            // ArrayIndexOutOfBoundsException, and nothing here catches it.
            String[] groupNames = table.split("_");
            // When two names share the same third part, put keeps only the later name, so only
            // that source table is copied for the key.
            userInfoMap.put(groupNames[2], table);
        }

        // HashMap iteration order is unspecified, so the account tables are created in no fixed
        // order.
        for (Map.Entry<String, String> entry : userInfoMap.entrySet()) {
            createAccountTable(db, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates the account_data table for accountType, named by DataDef.buildTableName, with the
     * older column set that lacks the gift, age and extra columns. It then copies every contact
     * listed for the source table into it. Nothing here catches SQL errors, so they reach the
     * caller.
     */
    private static void createAccountTable(SQLiteDatabase db, String accountType, String table) {
        String accountTableName = DataDef.buildTableName("account_data", accountType);
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + accountTableName
                + "(_id integer primary key autoincrement,"
                + "acc_uid TEXT, "
                + "acc_nick TEXT, "
                + "acc_icon TEXT, "
                + "acc_sex integer, "
                + "acc_level integer, "
                + "acc_verify integer, "
                + "acc_type integer, "
                + "acc_follow integer DEFAULT 65532, "
                + "acc_follow_time integer DEFAULT 0, "
                + "acc_extra TEXT );");

        db.execSQL("CREATE INDEX IF NOT EXISTS index_uid ON "
                + accountTableName
                + "(acc_uid)");

        // offset steps by count (50) after each round and the loop stops at the first empty list.
        // Example: if each call returns up to 50 of 120 contacts, the calls use offsets 0, 50, 100
        // and 150, and the last one ends the loop.
        int offset = 0;
        int count = 50;
        List<UserInfo> userInfos = ConversationManager.getInstance().getContactUsersList("", "", offset, table);
        int userCount = userInfos.size();
        while (!userInfos.isEmpty()) {
            for (UserInfo userInfo : userInfos) {
                ContentValues values = new ContentValues();
                values.put("acc_uid", userInfo.userId);
                values.put("acc_nick", userInfo.userNickName);
                values.put("acc_icon", userInfo.icon);
                values.put("acc_sex", userInfo.userSex);
                values.put("acc_verify", userInfo.verifyType);
                values.put("acc_level", userInfo.level);
                // Every copied row is stored with acc_type 1, whatever type the source contact
                // had.
                values.put("acc_type", 1);
                long rowId = db.insert(accountTableName, null, values);
                new StringBuilder("UserInfo=").append(table).append(", userId=").append(userInfo.userId)
                        .append(", userName=").append(userInfo.userNickName).append(", rowId=").append(rowId);
            }
            offset += count;
            userInfos = ConversationManager.getInstance().getContactUsersList("", "", offset, table);
        }
    }

    /**
     * Returns true when a row was updated, left as is (result 3), or inserted with rowId of at
     * least 1. Returns false on an invalid account, no database, or a failed update or insert.
     */
    public final boolean addOrUpdateAccount(UserInfo userInfo) {
        if (!isValidUser(userInfo)) {
            return false;
        }

        // The stored row is found by exact uid and type. If none exists, the method skips the
        // switch and goes straight to the insert below.
        UserInfo addedUserInfo = queryAccount(userInfo.userId, userInfo.userType);
        if (addedUserInfo != null) {
            int compareResult = compareAccountInfo(addedUserInfo, userInfo);
            switch (compareResult) {
                // Update path. Empty nick, icon and extra are left out so blanks never overwrite
                // stored text. lastGiftTime and ridSendToSid are written only when positive, so 0
                // keeps the stored value. age, offOn and redDot are always written, so 0 replaces
                // them. acc_type is not changed; it is only part of the match.
                case 1:
                    DataUtil.logUserInfo("update AccountDataManager succ", userInfo);
                    ContentValues values = new ContentValues();
                    values.put("acc_uid", userInfo.userId);
                    if (!TextUtils.isEmpty(userInfo.userNickName)) {
                        values.put("acc_nick", userInfo.userNickName);
                    }
                    if (!TextUtils.isEmpty(userInfo.icon)) {
                        values.put("acc_icon", userInfo.icon);
                    }
                    values.put("acc_sex", userInfo.userSex);
                    values.put("acc_level", userInfo.level);
                    values.put("acc_verify", userInfo.verifyType);
                    if (!TextUtils.isEmpty(userInfo.extra)) {
                        values.put("acc_extra", userInfo.extra);
                    }

                    if (userInfo.lastGiftTime > 0) {
                        values.put("last_gift_time", userInfo.lastGiftTime);
                    }

                    if (userInfo.ridSendToSid > 0) {
                        values.put("acc_rid_send_to_sid", userInfo.ridSendToSid);
                    }

                    values.put("acc_age", userInfo.age);
                    values.put("acc_offon", userInfo.offOn);
                    values.put("acc_reddot", userInfo.redDot);

                    return updateAccount(userInfo.userId, userInfo.userType, values);

                // Breaking out of the switch goes on to the insert below, the same path taken when
                // no row was found.
                case 2:
                    break;

                case 3:
                    return true;
            }
        }

        // Insert path. Unlike the update branch it also writes acc_type, so a later queryAccount
        // with the same uid and type finds this row.
        WrapperDatabase db = getWrapperDatabase();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("acc_uid", userInfo.userId);
                if (!TextUtils.isEmpty(userInfo.userNickName)) {
                    values.put("acc_nick", userInfo.userNickName);
                }
                if (!TextUtils.isEmpty(userInfo.icon)) {
                    values.put("acc_icon", userInfo.icon);
                }
                values.put("acc_sex", userInfo.userSex);
                values.put("acc_level", userInfo.level);
                values.put("acc_verify", userInfo.verifyType);
                values.put("acc_type", userInfo.userType);
                if (!TextUtils.isEmpty(userInfo.extra)) {
                    values.put("acc_extra", userInfo.extra);
                }

                if (userInfo.lastGiftTime > 0) {
                    values.put("last_gift_time", userInfo.lastGiftTime);
                }

                if (userInfo.ridSendToSid > 0) {
                    values.put("acc_rid_send_to_sid", userInfo.ridSendToSid);
                }

                values.put("acc_age", userInfo.age);
                values.put("acc_offon", userInfo.offOn);
                values.put("acc_reddot", userInfo.redDot);
                long rowId = db.insert(DataDef.getTableName(5), values);
                // A rowId below 1 counts as failure and falls through to return false.
                if (rowId >= 1) {
                    DataUtil.logUserInfo("addAccountData succ", userInfo);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs in two phases. Each valid user whose stored row differs is updated at once. Users with
     * no row, or with a result of 2, are collected and written in one bulkInsert. Invalid users
     * are skipped. The return value reflects only the bulkInsert, not the individual updates.
     */
    public final boolean addOrUpdateAccounts(List<UserInfo> userInfos) {
        UserInfo addedUserInfo;
        int compareResult;
        List<UserInfo> addUserInfos = new ArrayList<>();
        for (UserInfo userInfo : userInfos) {
            if (!isValidUser(userInfo)) {
                continue;
            }
            addedUserInfo = queryAccount(userInfo.userId, userInfo.userType);
            if (addedUserInfo != null) {
                compareResult = compareAccountInfo(addedUserInfo, userInfo);
                switch (compareResult) {
                    case 1:
                        ContentValues values = new ContentValues();
                        values.put("acc_uid", userInfo.userId);
                        if (!TextUtils.isEmpty(userInfo.userNickName)) {
                            values.put("acc_nick", userInfo.userNickName);
                        }
                        if (!TextUtils.isEmpty(userInfo.icon)) {
                            values.put("acc_icon", userInfo.icon);
                        }
                        values.put("acc_sex", userInfo.userSex);
                        values.put("acc_level", userInfo.level);
                        values.put("acc_verify", userInfo.verifyType);
                        if (!TextUtils.isEmpty(userInfo.extra)) {
                            values.put("acc_extra", userInfo.extra);
                        }
                        if (userInfo.lastGiftTime > 0) {
                            values.put("last_gift_time", userInfo.lastGiftTime);
                        }
                        if (userInfo.ridSendToSid > 0) {
                            values.put("acc_rid_send_to_sid", userInfo.ridSendToSid);
                        }
                        values.put("acc_age", userInfo.age);
                        values.put("acc_offon", userInfo.offOn);
                        values.put("acc_reddot", userInfo.redDot);
                        // The result of updateAccount is discarded, so a failed update does not
                        // change what this method returns.
                        updateAccount(userInfo.userId, userInfo.userType, values);
                        break;

                    case 2:
                        addUserInfos.add(userInfo);
                        break;

                    case 3:
                        break;

                    default:
                        addUserInfos.add(userInfo);
                        break;
                }
            } else {
                addUserInfos.add(userInfo);
            }
        }

        WrapperDatabase db = getWrapperDatabase();
        if (db != null) {
            try {
                // Unlike the single-row insert, nick, icon and extra are put even when empty or
                // null, so a null here is stored as NULL.
                ContentValues[] valueList = new ContentValues[addUserInfos.size()];
                for (int i = 0; i < addUserInfos.size(); ++i) {
                    UserInfo userInfo = addUserInfos.get(i);
                    valueList[i] = new ContentValues();
                    valueList[i].put("acc_uid", userInfo.userId);
                    valueList[i].put("acc_nick", userInfo.userNickName);
                    valueList[i].put("acc_icon", userInfo.icon);
                    valueList[i].put("acc_level", userInfo.level);
                    valueList[i].put("acc_verify", userInfo.verifyType);
                    valueList[i].put("acc_sex", userInfo.userSex);
                    valueList[i].put("acc_type", userInfo.userType);
                    valueList[i].put("acc_extra", userInfo.extra);

                    if (userInfo.lastGiftTime > 0) {
                        valueList[i].put("last_gift_time", userInfo.lastGiftTime);
                    }

                    if (userInfo.ridSendToSid > 0) {
                        valueList[i].put("acc_rid_send_to_sid", userInfo.ridSendToSid);
                    }

                    valueList[i].put("acc_age", userInfo.age);
                    valueList[i].put("acc_offon", userInfo.offOn);
                    valueList[i].put("acc_reddot", userInfo.redDot);
                }
                // If no user needed inserting, valueList is empty and the result depends entirely
                // on what bulkInsert reports for zero rows.
                boolean isSuccess = db.bulkInsert(DataDef.getTableName(5), valueList);
                if (isSuccess) {
                    DataUtil.logUserInfo("addAccountDataBatch bulkInsert succ", (UserInfo) null);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns 2 when the two records belong to different accounts, 3 when the stored
     * record needs no update, and 1 otherwise.
     */
    private static int compareAccountInfo(UserInfo userInfo1, UserInfo userInfo2) {
        // userId is compared ignoring case and userType exactly. Any difference makes the pair
        // count as two accounts.
        if (!userInfo1.userId.equalsIgnoreCase(userInfo2.userId) || userInfo1.userType != userInfo2.userType) {
            return 2;
        }

        // Result 3 needs every listed field to be equal, and also the stored lastGiftTime and
        // ridSendToSid to be strictly greater than the incoming ones. Example: stored lastGiftTime
        // 100, incoming 100, everything else equal gives 1, so the row is rewritten. age, offOn
        // and redDot are not compared at all.
        if (TextUtils.equals(userInfo1.userNickName, userInfo2.userNickName)
                && TextUtils.equals(userInfo1.icon, userInfo2.icon)
                && userInfo1.verifyType == userInfo2.verifyType
                && userInfo1.level == userInfo2.level
                && userInfo1.userSex == userInfo2.userSex
                && TextUtils.equals(userInfo1.extra, userInfo2.extra)
                && userInfo1.lastGiftTime > userInfo2.lastGiftTime
                && userInfo1.ridSendToSid > userInfo2.ridSendToSid) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Matches acc_uid exactly and acc_type by its decimal text. Errors are printed and, like no
     * row changed, give false.
     */
    private boolean updateAccount(String userId, int accountType, ContentValues values) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }

        String whereClause = "acc_uid=? AND "
                + "acc_type=? ";
        // acc_type is bound as text, e.g. "1". SQLite applies the column's integer affinity to the
        // bound value, so it matches a stored integer 1.
        String[] whereArgs = new String[]{userId, String.valueOf(accountType)};
        try {
            // Every row matching uid and type is updated, and the result is true when at least one
            // row changed.
            return db.update(DataDef.getTableName(5), values, whereClause, whereArgs) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike addOrUpdateAccount, this skips compareAccountInfo and always rewrites an existing
     * row. It writes only the base profile fields, so the gift, rid, age, offOn and redDot columns
     * are left as they are. When no row exists it delegates to addOrUpdateAccount, which looks up
     * again and inserts. No result is returned.
     */
    public final void updateOrAddAccount(UserInfo userInfo) {
        if (!isValidUser(userInfo)) {
            return;
        }

        UserInfo addedUserInfo = queryAccount(userInfo.userId, userInfo.userType);
        if (addedUserInfo == null) {
            addOrUpdateAccount(userInfo);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("acc_uid", userInfo.userId);
        if (!TextUtils.isEmpty(userInfo.userNickName)) {
            values.put("acc_nick", userInfo.userNickName);
        }
        if (!TextUtils.isEmpty(userInfo.icon)) {
            values.put("acc_icon", userInfo.icon);
        }
        values.put("acc_sex", userInfo.userSex);
        values.put("acc_level", userInfo.level);
        values.put("acc_verify", userInfo.verifyType);
        if (!TextUtils.isEmpty(userInfo.extra)) {
            values.put("acc_extra", userInfo.extra);
        }

        updateAccount(userInfo.userId, userInfo.userType, values);
    }

    /**
     * Returns the first row matching uid and type. It returns null for an empty userId, no
     * database, no match, or an exception before the object is built. If a column read throws
     * after the object is created, the catch still returns it with the fields read so far.
     */
    private UserInfo queryAccount(String userId, int accountType) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return null;
        }

        Cursor cursor = null;
        UserInfo userInfo = null;
        String selection = "acc_uid=? AND "
                + "acc_type=? ";
        String[] selectionArgs = new String[]{userId, String.valueOf(accountType)};
        try {
            cursor = db.query(DataDef.getTableName(5), null, selection, selectionArgs, null);
            // Only the first row is read, even when several rows share the uid and type.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    userInfo = new UserInfo();
                    // The id comes from the argument, not the acc_uid column, so the result keeps
                    // the caller's spelling of the uid.
                    userInfo.userId = userId;
                    userInfo.userNickName = cursor.getString(cursor
                            .getColumnIndex("acc_nick"));
                    userInfo.verifyType = cursor.getInt(cursor
                            .getColumnIndex("acc_verify"));
                    userInfo.userSex = cursor.getInt(cursor
                            .getColumnIndex("acc_sex"));
                    userInfo.level = cursor.getInt(cursor
                            .getColumnIndex("acc_level"));
                    userInfo.icon = cursor.getString(cursor
                            .getColumnIndex("acc_icon"));
                    userInfo.userType = cursor.getInt(cursor
                            .getColumnIndex("acc_type"));
                    userInfo.extra = cursor.getString(cursor
                            .getColumnIndex("acc_extra"));
                    userInfo.lastGiftTime = cursor.getLong(cursor
                            .getColumnIndex("last_gift_time"));
                    userInfo.ridSendToSid = cursor.getInt(cursor
                            .getColumnIndex("acc_rid_send_to_sid"));
                    userInfo.age = cursor.getInt(cursor
                            .getColumnIndex("acc_age"));
                    userInfo.offOn = cursor.getInt(cursor
                            .getColumnIndex("acc_offon"));
                    userInfo.redDot = cursor.getInt(cursor
                            .getColumnIndex("acc_reddot"));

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
     * Returns null, not an empty map, when the list is null or empty, there is no database, no row
     * matches, or the query throws. Rows are matched on acc_uid for any acc_type. Because the map
     * is keyed by uid, a uid stored under several types keeps only the last row the cursor
     * returns, and the query sets no order.
     */
    public final HashMap<String, UserInfo> getAccountsByIds(List<String> userIds) {
        if (userIds == null) {
            return null;
        }

        if (userIds.isEmpty()) {
            return null;
        }

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return null;
        }

        Cursor cursor = null;
        HashMap<String, UserInfo> accounts = null;
        // Example: three ids give "acc_uid IN (?,?,?)". SQLite limits how many parameters one
        // statement can bind, so a very long list throws, which the catch turns into null.
        String selection = "acc_uid IN (" + buildPlaceholders(userIds.size()) + ")";
        String[] selectionArgs = userIds.toArray(new String[userIds.size()]);
        try {
            cursor = db.query(DataDef.getTableName(5), null, selection, selectionArgs, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    accounts = new HashMap<>();
                    do {
                        UserInfo userInfo = new UserInfo();
                        userInfo.userId = cursor.getString(cursor.getColumnIndex("acc_uid"));
                        userInfo.userNickName = cursor.getString(cursor.getColumnIndex("acc_nick"));
                        userInfo.icon = cursor.getString(cursor.getColumnIndex("acc_icon"));
                        userInfo.userSex = cursor.getInt(cursor.getColumnIndex("acc_sex"));
                        userInfo.verifyType = cursor.getInt(cursor.getColumnIndex("acc_verify"));
                        userInfo.level = cursor.getInt(cursor.getColumnIndex("acc_level"));
                        userInfo.userType = cursor.getInt(cursor.getColumnIndex("acc_type"));
                        userInfo.extra = cursor.getString(cursor.getColumnIndex("acc_extra"));
                        userInfo.lastGiftTime = cursor.getLong(cursor.getColumnIndex("last_gift_time"));
                        userInfo.ridSendToSid = cursor.getInt(cursor.getColumnIndex("acc_rid_send_to_sid"));
                        userInfo.age = cursor.getInt(cursor.getColumnIndex("acc_age"));
                        userInfo.offOn = cursor.getInt(cursor.getColumnIndex("acc_offon"));
                        userInfo.redDot = cursor.getInt(cursor.getColumnIndex("acc_reddot"));
                        accounts.put(userInfo.userId, userInfo);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return accounts;
    }

    /**
     * Marks each valid user as type 1, changing the caller's objects. Existing rows are updated at
     * once with follow status and time; new ones are collected for one bulkInsert. The return
     * value does not reflect the updates, and it is true when nothing needed inserting.
     */
    public final boolean addFollowBatch(ArrayList<UserInfo> userInfos) {
        if (userInfos == null || userInfos.isEmpty()) {
            return false;
        }

        List<ContentValues> addContentList = new ArrayList<>();
        for (UserInfo userInfo : userInfos) {
            if (!isValidUser(userInfo)) {
                continue;
            }

            userInfo.userType = 1;
            UserInfo addedUserInfo = queryAccount(userInfo.userId, userInfo.userType);
            if (addedUserInfo != null) {
                DataUtil.logUserInfo("exec addFollowInfoBatch...", userInfo);
                ContentValues values = new ContentValues();
                values.put("acc_uid", userInfo.userId);
                if (!TextUtils.isEmpty(userInfo.userNickName)) {
                    values.put("acc_nick", userInfo.userNickName);
                }
                if (!TextUtils.isEmpty(userInfo.icon)) {
                    values.put("acc_icon", userInfo.icon);
                }
                values.put("acc_sex", userInfo.userSex);
                values.put("acc_level", userInfo.level);
                values.put("acc_verify", userInfo.verifyType);
                values.put("acc_follow", userInfo.followStatus);
                values.put("acc_follow_time", userInfo.followTime);
                if (!TextUtils.isEmpty(userInfo.extra)) {
                    values.put("acc_extra", userInfo.extra);
                }

                // Unlike addOrUpdateAccount, these columns are written even when 0, so a zero in
                // the input replaces the stored value.
                values.put("last_gift_time", userInfo.lastGiftTime);
                values.put("acc_rid_send_to_sid", userInfo.ridSendToSid);
                values.put("acc_age", userInfo.age);
                values.put("acc_offon", userInfo.offOn);
                values.put("acc_reddot", userInfo.redDot);

                updateAccount(userInfo.userId, userInfo.userType, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("acc_uid", userInfo.userId);
                values.put("acc_nick", userInfo.userNickName);
                values.put("acc_icon", userInfo.icon);
                values.put("acc_sex", userInfo.userSex);
                values.put("acc_level", userInfo.level);
                values.put("acc_verify", userInfo.verifyType);
                values.put("acc_type", userInfo.userType);
                values.put("acc_follow", userInfo.followStatus);
                values.put("acc_follow_time", userInfo.followTime);
                values.put("acc_extra", userInfo.extra);

                values.put("last_gift_time", userInfo.lastGiftTime);
                values.put("acc_rid_send_to_sid", userInfo.ridSendToSid);
                values.put("acc_age", userInfo.age);
                values.put("acc_offon", userInfo.offOn);
                values.put("acc_reddot", userInfo.redDot);

                addContentList.add(values);
            }
        }

        // This check runs only after the loop; each updateAccount call above already returned
        // false on its own when the database was null.
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }

        try {
            if (addContentList.isEmpty()) {
                return true;
            }

            ContentValues[] valueList = new ContentValues[addContentList.size()];
            addContentList.toArray(valueList);
            boolean isSuccess = db.bulkInsert(DataDef.getTableName(5), valueList);
            if (isSuccess) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns rows whose acc_follow is 50001 or 50008, sorted by nickname. It never returns null:
     * no database, no rows or an error all give an empty list.
     */
    public final ArrayList<UserInfo> getFollowList(int limit, int offset) {
        ArrayList<UserInfo> followAccounts = new ArrayList<>();

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return followAccounts;
        }

        Cursor cursor = null;
        // LIMIT and OFFSET ride inside the order string, so query must place it after ORDER BY.
        // Example: limit 20, offset 40 gives "acc_nick ASC LIMIT 20 OFFSET 40", rows 41 to 60.
        // SQLite sorts NULL nicknames first.
        String order = "acc_nick"
                + " ASC"
                + " LIMIT "
                + limit
                + " OFFSET "
                + offset;
        String selection = "acc_follow =? OR acc_follow=? ";
        String[] selectionArgs = {"50001", "50008"};
        try {
            cursor = db.query(DataDef.getTableName(5), null, selection, selectionArgs, order);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            UserInfo userInfo = new UserInfo();
                            userInfo.userId = cursor.getString(cursor.getColumnIndex("acc_uid"));
                            userInfo.userNickName = cursor.getString(cursor.getColumnIndex("acc_nick"));
                            userInfo.icon = cursor.getString(cursor.getColumnIndex("acc_icon"));
                            userInfo.userSex = cursor.getInt(cursor.getColumnIndex("acc_sex"));
                            userInfo.verifyType = cursor.getInt(cursor.getColumnIndex("acc_verify"));
                            userInfo.level = cursor.getInt(cursor.getColumnIndex("acc_level"));
                            userInfo.userType = cursor.getInt(cursor.getColumnIndex("acc_type"));
                            userInfo.followStatus = cursor.getInt(cursor.getColumnIndex("acc_follow"));
                            userInfo.followTime = cursor.getLong(cursor.getColumnIndex("acc_follow_time"));
                            userInfo.extra = cursor.getString(cursor.getColumnIndex("acc_extra"));
                            userInfo.lastGiftTime = cursor.getLong(cursor.getColumnIndex("last_gift_time"));
                            userInfo.ridSendToSid = cursor.getInt(cursor.getColumnIndex("acc_rid_send_to_sid"));
                            userInfo.age = cursor.getInt(cursor.getColumnIndex("acc_age"));
                            userInfo.offOn = cursor.getInt(cursor.getColumnIndex("acc_offon"));
                            userInfo.redDot = cursor.getInt(cursor.getColumnIndex("acc_reddot"));

                            followAccounts.add(userInfo);
                        } while (cursor.moveToNext());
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

        return followAccounts;
    }

    /**
     * Builds count question marks joined by commas, e.g. 3 gives "?,?,?" and 0 gives "". Both
     * callers reject empty lists first, so this never builds an empty IN ().
     */
    private static String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Deletes only rows whose acc_type is 4, so the same uid stored under other types stays.
     * Returns true when at least one row was removed.
     */
    public final boolean deleteAccount(String userId) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }

        String selection = "acc_uid=? AND "
                + "acc_type=? ";
        String[] selectionArgs = {userId, "4"};
        try {
            int result = db.delete(DataDef.getTableName(5), selection, selectionArgs);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds rows whose nickname contains keywords and whose acc_follow is 50001 or 50008, sorted
     * by nickname and not paged. A % or _ inside keywords acts as a LIKE wildcard, and SQLite LIKE
     * ignores case for ASCII letters by default. A null keywords becomes the text "%null%".
     */
    public final ArrayList<UserInfo> searchFollowedAccounts(String keywords) {
        ArrayList<UserInfo> followAccounts = new ArrayList<>();

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return followAccounts;
        }

        Cursor cursor = null;
        String order = "acc_nick"
                + " ASC";
        String selection = "acc_nick LIKE ?"
                + " AND ("
                + "acc_follow =? OR acc_follow =?"
                + ")";
        String[] selectionArgs = {"%" + keywords + "%", "50001", "50008"};
        try {
            cursor = db.query(DataDef.getTableName(5), null, selection, selectionArgs, order);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            UserInfo userInfo = new UserInfo();
                            userInfo.userId = cursor.getString(cursor.getColumnIndex("acc_uid"));
                            userInfo.userNickName = cursor.getString(cursor.getColumnIndex("acc_nick"));
                            userInfo.icon = cursor.getString(cursor.getColumnIndex("acc_icon"));
                            userInfo.userSex = cursor.getInt(cursor.getColumnIndex("acc_sex"));
                            userInfo.verifyType = cursor.getInt(cursor.getColumnIndex("acc_verify"));
                            userInfo.level = cursor.getInt(cursor.getColumnIndex("acc_level"));
                            userInfo.userType = cursor.getInt(cursor.getColumnIndex("acc_type"));
                            userInfo.followStatus = cursor.getInt(cursor.getColumnIndex("acc_follow"));
                            userInfo.followTime = cursor.getLong(cursor.getColumnIndex("acc_follow_time"));
                            userInfo.extra = cursor.getString(cursor.getColumnIndex("acc_extra"));
                            userInfo.lastGiftTime = cursor.getLong(cursor.getColumnIndex("last_gift_time"));
                            userInfo.ridSendToSid = cursor.getInt(cursor.getColumnIndex("acc_rid_send_to_sid"));
                            userInfo.age = cursor.getInt(cursor.getColumnIndex("acc_age"));
                            userInfo.offOn = cursor.getInt(cursor.getColumnIndex("acc_offon"));
                            userInfo.redDot = cursor.getInt(cursor.getColumnIndex("acc_reddot"));

                            followAccounts.add(userInfo);
                        } while (cursor.moveToNext());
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

        return followAccounts;
    }

    /**
     * Sets acc_follow to 50009 and clears acc_follow_time on every row whose uid is listed, for
     * any acc_type. The rows stay in the table, but getFollowList and searchFollowedAccounts no
     * longer return them because they only match 50001 and 50008. Returns true when at least one
     * row changed.
     */
    public final boolean unfollowAccounts(List<String> userIds) {
        if (userIds == null) {
            return false;
        }

        if (userIds.isEmpty()) {
            return false;
        }

        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }

        String whereClause = "acc_uid IN (" + buildPlaceholders(userIds.size()) + ")";
        String[] whereArgs = userIds.toArray(new String[userIds.size()]);
        ContentValues values = new ContentValues();
        values.put("acc_follow", 50009);
        values.put("acc_follow_time", 0);
        try {
            int result = db.update(DataDef.getTableName(5), values, whereClause, whereArgs);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
