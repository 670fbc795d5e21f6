package com.torrovex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torrovex.db.auto_genx.DaoMaster;
import com.torrovex.db.auto_genx.DaoSession;

/**
 * Opens one of the app's greenDAO databases by name; subclasses take their DAO from daoSession.
 * Each name is opened once per process and shared.
 */
public class DBBase {

    private static final java.util.Map<String, DaoSession> sessions = new java.util.HashMap<>();

    protected final Context context;
    protected DaoSession daoSession;

    public DBBase(Context context) {
        this.context = context.getApplicationContext();
    }

    protected void initDatabase(String name) {
        synchronized (sessions) {
            DaoSession session = sessions.get(name);
            if (session == null) {
                SQLiteDatabase db = new DaoMaster.OpenHelper(context, name, null).getWritableDatabase();
                session = new DaoMaster(db).newSession();
                sessions.put(name, session);
            }
            daoSession = session;
        }
    }
}
