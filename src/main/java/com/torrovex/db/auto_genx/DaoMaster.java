/*
 * Declares the greenDAO schema at version 2 and registers the MUTE_USER, TASK_LIST and SNS_ACCOUNT
 * DAOs. OpenHelper creates the tables on the first open. On upgrade it recreates any missing table
 * and adds the version 2 column. newSession wraps the open database with these DAO configs.
 */
package com.torrovex.db.auto_genx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cmcm.user.account.social.model.db.DBSnsAcDao;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Schema of the app's greenDAO database: MUTE_USER, TASK_LIST, SNS_ACCOUNT. Version 2 added
 * SNS_ACCOUNT.IS_PUBLIC.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, so each raise needs a matching
     * step there.
     */
    public static final int SCHEMA_VERSION = 2;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        MuteUserDao.createTable(db, ifNotExists);
        TaskListDao.createTable(db, ifNotExists);
        DBSnsAcDao.createTable(db, ifNotExists);
    }

    public static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // ifNotExists is true so that existing tables and their rows survive; only missing
            // tables are created.
            createAllTables(db, true);
            // For example, a version 1 database opened as version 2 has its tables ensured first,
            // and then gets the IS_PUBLIC column.
            if (oldVersion < 2) {
                DBSnsAcDao.addIsPublicCol(db);
            }
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MuteUserDao.class);
        registerDaoClass(TaskListDao.class);
        registerDaoClass(DBSnsAcDao.class);
    }

    /**
     * Session identity scope: loading the same key twice within one session returns the same
     * cached entity object.
     */
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
