/*
 * Process-wide SQLiteOpenHelper for "msg.db" at schema version 6. It caches whatever
 * SQLiteDatabase the framework hands it and passes table work to the manager classes. Each open
 * creates tables through every manager. An upgrade first reads the existing table names from
 * sqlite_master and filters them by prefix, so each manager migrates its own per-account tables.
 * releaseIfIdle checks DataController's three tasks to decide whether to close the helper, release
 * all managers and clear the singleton, so the next getInstance builds a new helper.
 */
package com.cmcm.letter.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.letter.data.database2.AccountDataManager;
import com.cmcm.letter.data.database2.BaseManager;
import com.cmcm.letter.data.database2.ConversationManager;
import com.cmcm.letter.data.database2.GroupMemberManager;
import com.cmcm.letter.data.database2.GroupMsgManager;
import com.cmcm.letter.data.database2.GroupNoticeManager;
import com.cmcm.letter.data.database2.IMMsgManager;
import com.cmcm.letter.data.database2.IMSessionMsgManager;
import com.cmcm.letter.data.database2.IMUserManager;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.data.database2.SysMsgManager;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper{

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * partly built helper.
     */
    private static volatile DatabaseHelper instance;
    private static String TAG = "DB:HELPER";
    /**
     * This field is set by onCreate, onUpgrade and onOpen. Once set, getWritableDatabase returns
     * it directly.
     */
    public SQLiteDatabase database;
    /**
     * loadTableNames fills this list and getTablesWithPrefix reads it. Only onUpgrade loads it.
     */
    private ArrayList<String> tableNames = new ArrayList<String>();

    private DatabaseHelper(Context context) {
        // Raising the version number above 6 makes the framework call onUpgrade with the old and
        // new versions.
        super(context, "msg.db", null, 6);
    }

    /**
     * Only the first call's context builds the helper. Contexts passed later are ignored while the
     * instance exists.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // No tables are created here. The framework calls onOpen next, and that is where the
        // managers create the tables.
        database = sqLiteDatabase;
        // The log includes the stack trace of the caller that caused creation.
        LogHelper.d(TAG, "onCreate: " + Log.getStackTraceString(new Throwable()));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        database = sqLiteDatabase;
        LogHelper.d(TAG, "onUpgrade: oldVersion:" + oldVer + " newVersion:" + newVer);
        // Names are read before any migration so that the prefix filters below see the existing
        // per-account tables.
        loadTableNames(sqLiteDatabase);
        // Prefix matching is how each manager finds its own tables. For example, "user_info"
        // matches "user_info_123", the name DataDef.getTableName(3) builds for uid "123".
        ConversationManager.getInstance().upgradeTables(getTablesWithPrefix("user_info"), sqLiteDatabase, oldVer, newVer);
        MsgContentManager.getInstance().upgradeTables(getTablesWithPrefix("user_msg"), sqLiteDatabase, oldVer, newVer);
        SysMsgManager.getInstance().upgradeTables(getTablesWithPrefix("sys_msg"), sqLiteDatabase, oldVer, newVer);

        // When upgrading from below 4, for example from 3 to 6, account tables are created from
        // the list of user_info tables. The names are then reloaded so that the account_data
        // tables just made are visible on the next line.
        if (newVer > oldVer && oldVer < 4) {
            AccountDataManager.getInstance().createAccountTables(sqLiteDatabase, getTablesWithPrefix("user_info"));
            loadTableNames(sqLiteDatabase);
        }

        AccountDataManager.getInstance().upgradeTables(getTablesWithPrefix("account_data"), sqLiteDatabase, oldVer, newVer);
        // The call re-caches the database and logs, the same as a fresh create.
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        // The handle is cached before any manager runs, so a manager that asks this helper for a
        // writable database gets it back without re-entering open.
        database = sqLiteDatabase;
        super.onOpen(sqLiteDatabase);
        // Each manager's create method runs on every open, not only on first creation. The three
        // IM managers are called through static methods.
        ConversationManager.getInstance().createTable(sqLiteDatabase);
        MsgContentManager.getInstance().createTable(sqLiteDatabase);
        SysMsgManager.getInstance().createTable(sqLiteDatabase);
        AccountDataManager.getInstance().createTables(sqLiteDatabase);
        GroupMemberManager.getInstance().createTable(sqLiteDatabase);
        GroupMsgManager.getInstance().createTables(sqLiteDatabase);
        GroupNoticeManager.getInstance().createTables(sqLiteDatabase);
        IMSessionMsgManager.createTable(sqLiteDatabase);
        IMUserManager.createTable(sqLiteDatabase);
        IMMsgManager.createTable(sqLiteDatabase);
        LogHelper.d(TAG, "onOpen");
    }

    /**
     * Drops the singleton when any of the three tasks exists and reports status 0. A null task
     * never counts as idle. The next getInstance call builds a fresh helper, which opens the next
     * account's tables. The helper is closed only when no existing task is still running, so a
     * running task is not left on a closed database.
     */
    public final void releaseIfIdle() {
        DataController dataController = DataController.getInstance();

        // A task counts as idle only if it exists and its status is 0.
        boolean receiveIdle = dataController.receiveTask != null && dataController.receiveTask.getStatus() == 0;
        boolean sendIdle = dataController.sendTask != null && dataController.sendTask.getStatus() == 0;
        boolean batchIdle = dataController.batchTask != null && dataController.batchTask.getStatus() == 0;

        // For example, if receive is idle, send is null and batch has status 1, the outer test
        // passes but the inner test fails. The managers are released and the singleton is cleared,
        // but the helper stays open.
        if (receiveIdle || sendIdle || batchIdle) {
            if ((receiveIdle || dataController.receiveTask == null)
                    && (sendIdle || dataController.sendTask == null)
                    && (batchIdle || dataController.batchTask == null)) {
                super.close();
            }
            BaseManager.releaseAll();
            instance = null;
        }
    }

    private void loadTableNames(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        Cursor cursor = null;
        try {
            // Lists the name of every table in sqlite_master, including tables that belong to
            // other accounts.
            cursor = db.query("sqlite_master", new String[] {"name"}, "type=?", new String[] {"table"}, null, null, null);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String tableName = cursor.getString(0);
                        if (!TextUtils.isEmpty(tableName)) {
                            // Rows with an empty name are skipped.
                            tableNames.add(tableName);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // The exception is printed and not rethrown, so the upgrade goes on with whatever
            // names were read before the failure.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including after an exception.
                cursor.close();
            }
        }
    }

    private ArrayList<String> getTablesWithPrefix(String prefix) {
        ArrayList<String> result  = new ArrayList<String>();
        // Outside onUpgrade the list is empty, so this returns an empty result.
        if (tableNames.isEmpty()) {
            return result;
        }
        for (String tableName : tableNames) {
            // The match is a case-sensitive prefix test.
            if (tableName.startsWith(prefix)) {
                result.add(tableName);
            }
        }
        return result;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Before any callback has run, the call goes to the framework, which opens the file and
        // runs onCreate or onUpgrade and then onOpen. Those callbacks fill the cached handle used
        // by later calls.
        if (database != null) {
            return database;
        } else {
            return super.getWritableDatabase();
        }
    }
}
