/*
 * Wraps DBSnsAcDao with save, delete, update and load calls on a database opened in the
 * constructor, each synchronized on this instance. Each call first checks sqlite_master; when the
 * table is missing, it does nothing or returns 0 or null.
 */
package com.cmcm.user.account.social.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrovex.db.DBBase;

import java.util.ArrayList;

public class DBSnsAcManager extends DBBase {

    private DBSnsAcDao dao = null;

    public DBSnsAcManager(Context context) {
        super(context);

        initDatabase("forbidDB");

        dao = daoSession.snsAcDao;
    }

    public final synchronized long saveAccount(DBSnsAcPo po) {
        long rowId = 0;

        if (!tableExists()) {
            return 0;
        }

        // SNS_TYPE is the primary key, so saving an account whose type is already stored replaces
        // that row.
        rowId = dao.insertOrReplace(po);
        return rowId;
    }

    public final synchronized void deleteAccount(DBSnsAcPo po) {
        if (!tableExists()) {
            return;
        }
        dao.delete(po);
    }

    public final synchronized void updateAccount(DBSnsAcPo po) {
        if (!tableExists()) {
            return;
        }
        dao.update(po);
    }

    public final synchronized ArrayList<DBSnsAcPo> loadAccounts() {
        if (!tableExists()) {
            // A null result here, unlike an empty list, means the table is missing.
            return null;
        }

        return (ArrayList<DBSnsAcPo>) dao.queryBuilder().build().list();
    }

    /**
     * Checks through sqlite_master whether the SNS_ACCOUNT table exists.
     */
    private boolean tableExists() {
        SQLiteDatabase db = dao.getDatabase();
        Cursor cursor = null;
        try {
            int count = 0;
            cursor = db.rawQuery("select count(*) as c from sqlite_master where type ='table' and name ='"
                    + DBSnsAcDao.TABLENAME.trim() + "' ", null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                }
            }

        } catch (Exception e) {
            // Any exception is printed and reported as a missing table.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

}
