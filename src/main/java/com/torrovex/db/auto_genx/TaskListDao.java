/*
 * Maps TaskList objects to the TASK_LIST table. Unlike MUTE_USER, the key is the caller's text
 * tid, not a generated row id. Properties indexes 0 to 2 line up with the cursor offsets and with
 * the statement parameters 1 to 3.
 */
package com.torrovex.db.auto_genx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO of table TASK_LIST; the task id is the key. */
public class TaskListDao extends AbstractDao<TaskList, String> {

    public static final String TABLENAME = "TASK_LIST";

    /**
     * Indexes must follow the column order in createTable: TID, TIME, PARAM1.
     */
    public static class Properties {
        public final static Property tidProperty = new Property(0, String.class, "tid", true, "TID");
        public final static Property timeProperty = new Property(1, Long.class, "time", false, "TIME");
        public final static Property param1Property = new Property(2, Integer.class, "param1", false, "PARAM1");
    }

    public TaskListDao(DaoConfig config) {
        super(config);
    }

    public TaskListDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // TID NOT NULL means an insert with a null tid fails, since bindValues leaves it unbound.
        db.execSQL("CREATE TABLE " + constraint + "'TASK_LIST' (" +
                "'TID' TEXT PRIMARY KEY NOT NULL ," +
                "'TIME' INTEGER," +
                "'PARAM1' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TASK_LIST'");
    }

    @Override
    protected TaskList readEntity(Cursor cursor, int offset) {
        // Reads from offset onward: tid at offset, time at offset + 1, param1 at offset + 2.
        return new TaskList(
                cursor.isNull(offset) ? null : cursor.getString(offset),
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    protected void readEntity(Cursor cursor, TaskList entity, int offset) {
        entity.setTid(cursor.isNull(offset) ? null : cursor.getString(offset));
        entity.setTime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setParam1(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TaskList entity) {
        // Clears the previous entity's values so that null fields bind as NULL.
        stmt.clearBindings();
        if (entity.getTid() != null) {
            stmt.bindString(1, entity.getTid());
        }
        if (entity.getTime() != null) {
            stmt.bindLong(2, entity.getTime());
        }
        if (entity.getParam1() != null) {
            stmt.bindLong(3, entity.getParam1());
        }
    }

    /**
     * rowId is ignored because the entity's own tid already identifies the row.
     */
    @Override
    protected String updateKeyAfterInsert(TaskList entity, long rowId) {
        return entity.getTid();
    }

    @Override
    protected String getKey(TaskList entity) {
        return entity == null ? null : entity.getTid();
    }

    /**
     * Allows update() to rewrite time and param1 of the row whose TID matches.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
