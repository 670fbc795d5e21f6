/*
 * Maps MuteUser objects to the MUTE_USER table for greenDAO. Properties gives each column an index
 * from 0 to 4. readEntity reads the cursor at offset plus that index. bindValues binds at index
 * plus 1, because SQLite parameters start at 1. The key is an autoincrement row id that is copied
 * back into the entity after insert.
 */
package com.torrovex.db.auto_genx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO of table MUTE_USER. */
public class MuteUserDao extends AbstractDao<MuteUser, Long> {

    public static final String TABLENAME = "MUTE_USER";

    /**
     * Ordinals and column names must match createTable's column order and the offsets in
     * readEntity and bindValues.
     */
    public static class Properties {
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property targetUidProperty = new Property(1, String.class, "targetUid", false, "TARGET_UID");
        public final static Property hostUidProperty = new Property(2, String.class, "hostUid", false, "HOST_UID");
        public final static Property timeProperty = new Property(3, String.class, "time", false, "TIME");
        public final static Property stateProperty = new Property(4, Integer.class, "state", false, "STATE");
    }

    public MuteUserDao(DaoConfig config) {
        super(config);
    }

    public MuteUserDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Called with true from DaoMaster.onUpgrade, so an existing table is left alone.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "'MUTE_USER' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'TARGET_UID' TEXT," +
                "'HOST_UID' TEXT," +
                "'TIME' TEXT," +
                "'STATE' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MUTE_USER'");
    }

    @Override
    protected MuteUser readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; with offset 0, TARGET_UID is
        // column 1 and STATE is column 4.
        return new MuteUser(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    /**
     * Refreshes an existing object in place, using the same column order as the constructing
     * readEntity.
     */
    @Override
    protected void readEntity(Cursor cursor, MuteUser entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setTargetUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHostUid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setState(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MuteUser entity) {
        // The compiled statement is reused between entities, so without clearing, a null field
        // would keep the previous entity's value.
        stmt.clearBindings();
        // A null id stays unbound, that is NULL, so SQLite picks a new row id on insert.
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        if (entity.getTargetUid() != null) {
            stmt.bindString(2, entity.getTargetUid());
        }
        if (entity.getHostUid() != null) {
            stmt.bindString(3, entity.getHostUid());
        }
        if (entity.getTime() != null) {
            stmt.bindString(4, entity.getTime());
        }
        if (entity.getState() != null) {
            // The Integer state widens to long, as SQLiteStatement binds integers only as long.
            stmt.bindLong(5, entity.getState());
        }
    }

    /**
     * Copies SQLite's row id into the entity, so a later update or delete can find the row.
     */
    @Override
    protected Long updateKeyAfterInsert(MuteUser entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(MuteUser entity) {
        return entity == null ? null : entity.getId();
    }

    /**
     * Lets update() write changed fields back to the row matched by the key.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
