/*
 * Maps the SNS_ACCOUNT table to DBSnsAcPo objects for greenDAO, keyed by the text column SNS_TYPE.
 * The static methods create, extend and drop the table. readEntity and readKey pull the eight TEXT
 * columns out of a cursor by position, and bindValues writes an entity into a prepared statement.
 * getKey and updateKeyAfterInsert let the framework find a row by its key. Positions 0 to 7 follow
 * the column order in createTable and Properties.
 */
package com.cmcm.user.account.social.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DBSnsAcDao extends AbstractDao<DBSnsAcPo, String> {

    public static final String TABLENAME = "SNS_ACCOUNT";

    public DBSnsAcDao(DaoConfig config) {
        super(config);
    }

    public DBSnsAcDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, a repeat call does nothing; with false, a second call fails
        // because the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'SNS_ACCOUNT' (" +
                "'SNS_TYPE' TEXT PRIMARY KEY NOT NULL ," +
                "'UID' TEXT," +
                "'SNS_UID' TEXT," +
                "'SNS_NAME' TEXT," +
                "'SNS_LINK' TEXT," +
                "'SNS_ACCESS_TOKEN' TEXT," +
                "'BIND_STATUS' TEXT," +
                "'IS_PUBLIC' TEXT"
                + ");");
    }

    /**
     * For tables that lack IS_PUBLIC; rows already present read it as '1'. SQLite rejects adding a
     * column that exists, and createTable already includes this one.
     */
    public static void addIsPublicCol(SQLiteDatabase db) {
        db.execSQL(
                "ALTER TABLE SNS_ACCOUNT ADD COLUMN IS_PUBLIC TEXT DEFAULT" +
                        "('1')");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SNS_ACCOUNT'";
        db.execSQL(sql);
    }

    @Override
    protected DBSnsAcPo readEntity(Cursor cursor, int offset) {
        // The eight constructor arguments are taken in column order, and each NULL column gives
        // null. offset is where this table's columns start in the cursor row.
        DBSnsAcPo entity = new DBSnsAcPo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)
        );
        return entity;
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected void readEntity(Cursor cursor, DBSnsAcPo entity, int offset) {
        // Column 0 (SNS_TYPE, the key) goes into the snsName setter and column 3 (SNS_NAME) into
        // userName. bindValues, getKey and updateKeyAfterInsert use the same pairing, so the key
        // lives in snsName.
        entity.setSnsName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSnsUid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSnsLink(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSnsAccessToken(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBindStatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIsPublic(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DBSnsAcPo entity) {
        // Clears earlier values first, so a null field is bound as NULL instead of keeping the
        // previous entity's value on the reused statement.
        stmt.clearBindings();

        String snsName = entity.getSnsName();
        if (snsName != null) {
            // Statement indexes start at 1 and cursor offsets at 0, so index 1 is SNS_TYPE.
            stmt.bindString(1, snsName);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        String snsUid = entity.getSnsUid();
        if (snsUid != null) {
            stmt.bindString(3, snsUid);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(4, userName);
        }

        String snsLink = entity.getSnsLink();
        if (snsLink != null) {
            stmt.bindString(5, snsLink);
        }

        String snsAccessToken = entity.getSnsAccessToken();
        if (snsAccessToken != null) {
            stmt.bindString(6, snsAccessToken);
        }

        String bindStatus = entity.getBindStatus();
        if (bindStatus != null) {
            stmt.bindString(7, bindStatus);
        }

        String isPublic = entity.getIsPublic();
        if (isPublic != null) {
            stmt.bindString(8, isPublic);
        }
    }

    @Override
    protected String updateKeyAfterInsert(DBSnsAcPo entity, long rowId) {
        // The key is text, so the SQLite rowId is ignored and the entity's own key is returned.
        return entity.getSnsName();
    }

    @Override
    protected String getKey(DBSnsAcPo entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getSnsName();
        } else {
            return null;
        }
    }

    @Override
    public boolean isEntityUpdateable() {
        // true lets greenDAO refresh an existing object in place, which the three-argument
        // readEntity supports.
        return true;
    }

    /**
     * Properties of entity DBSnsAcPo.
     */
    public static class Properties {
        /**
         * The arguments are the ordinal, Java type, property name, whether it is the key, and
         * column name. The ordinal is the cursor position used above.
         */
        public final static Property snsType = new Property(0, String.class, "snsType", true, "SNS_TYPE");
        public final static Property uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property snsUid = new Property(2, String.class, "snsUid", false, "SNS_UID");
        public final static Property snsName = new Property(3, String.class, "snsName", false, "SNS_NAME");
        public final static Property snsLink = new Property(4, String.class, "snsLink", false, "SNS_LINK");
        public final static Property snsAccessToken = new Property(5, String.class, "snsAccessToken", false, "SNS_ACCESS_TOKEN");
        public final static Property bindStatus = new Property(6, String.class, "bindStatus", false, "BIND_STATUS");
        public final static Property isPublic = new Property(7, String.class, "isPublic", false, "IS_PUBLIC");
    }

}
