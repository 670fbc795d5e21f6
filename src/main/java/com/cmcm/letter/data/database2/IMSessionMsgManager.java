/*
 * Keeps one SQLite row per chat partner holding the conversation summary: total COC, last message,
 * unread count, the two user ids and the times. updateSession is the shared write path. It copies
 * only the fields a partial IMSession sets, updates the row or inserts it when missing, saves the
 * user profiles it carries to IMUserManager, then re-reads the row and hands it to the callback.
 * Readers rebuild sessions through readSession, which resolves each user id with loadUser, a
 * helper IMMsgManager also uses for messages.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.IMSession;
import com.cmcm.letter.data.UserInfo;

import java.util.ArrayList;

/**
 * Table of IM sessions (im_session_uid): one row per chat partner (chat_uid) with the total COC,
 * the last message, the unread count and the times. The partner's profile is kept by IMUserManager.
 */
public class IMSessionMsgManager extends BaseManager {

    /** Told the session as it is after a change. */
    public interface IMSessionCallback {
        void onSessionChanged(IMSession imSession);
    }

    private static volatile IMSessionMsgManager instance = null;

    /**
     * Written through setSessionsLoaded; volatile so a value written on one thread is seen on
     * others.
     */
    private volatile boolean sessionsLoaded = false;

    public static IMSessionMsgManager getInstance() {
        if (instance == null) {
            synchronized (IMSessionMsgManager.class) {
                if (instance == null) {
                    instance = new IMSessionMsgManager();
                }
            }
        }
        return instance;
    }

    public IMSessionMsgManager() {
        super("content://com.cmcm.letter.data.database2/sys_im_session");
    }

    /**
     * chat_uid is UNIQUE, so a second insert for the same partner fails; updateSession therefore
     * tries an update before an insert.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(9)
                + "(_id integer primary key autoincrement, chat_uid TEXT UNIQUE, from_uid TEXT, "
                + "to_uid TEXT, total_coc TEXT, last_msg TEXT, unread_count integer DEFAULT 0, "
                + "local_time integer, online_time integer);");
    }

    private static String table() {
        return DataDef.getTableName(9);
    }

    /** Whether the server's session list has been loaded completely. */
    public void setSessionsLoaded(boolean loaded) {
        sessionsLoaded = loaded;
    }

    /**
     * Returns null for an unknown partner, an empty id, no database, or a query error.
     */
    public IMSession querySession(String chatUid) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(chatUid)) {
            return null;
        }
        Cursor c = null;
        try {
            c = db.query(table(), null, "chat_uid=?", new String[]{chatUid}, null);
            if (c != null && c.moveToFirst()) {
                return readSession(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /** The stored profile of uid, or a bare one with only the id. */
    static UserInfo loadUser(String uid) {
        // Package-private so IMMsgManager can share it. A null or empty id yields null; any other
        // id yields a profile, for example a UserInfo carrying only that id when none is stored.
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        UserInfo info = IMUserManager.getInstance().queryUser(uid);
        if (info == null) {
            info = new UserInfo();
            info.userId = uid;
        }
        return info;
    }

    private static IMSession readSession(Cursor c) {
        IMSession session = new IMSession();
        // Each row costs up to three IMUserManager lookups, one per user column.
        session.sessionUserInfo = loadUser(c.getString(c.getColumnIndex("chat_uid")));
        session.fromUserInfo = loadUser(c.getString(c.getColumnIndex("from_uid")));
        session.toUserInfo = loadUser(c.getString(c.getColumnIndex("to_uid")));
        session.totalCOC = c.getString(c.getColumnIndex("total_coc"));
        session.lastMsg = c.getString(c.getColumnIndex("last_msg"));
        session.unreadCount = c.getInt(c.getColumnIndex("unread_count"));
        session.localTime = c.getLong(c.getColumnIndex("local_time"));
        session.onLineTime = c.getLong(c.getColumnIndex("online_time"));
        return session;
    }

    /** A page of sessions, the newest message first. */
    public ArrayList<IMSession> querySessions(int pageSize, int offset) {
        ArrayList<IMSession> sessions = new ArrayList<IMSession>();
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            // No database gives null, while a query error gives the rows read so far, which may be
            // an empty list.
            return null;
        }
        Cursor c = null;
        try {
            // Paging is carried in the order argument: pageSize 20 with offset 40 returns rows 41
            // to 60 by descending online time.
            c = db.query(table(), null, null, null,
                    "online_time DESC LIMIT " + pageSize + " OFFSET " + offset);
            if (c != null && c.moveToFirst()) {
                do {
                    sessions.add(readSession(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sessions;
    }

    private static String uidOf(UserInfo info) {
        return info == null ? null : info.userId;
    }

    /**
     * Writes the fields of session that are set (not null / not UN_INIT) onto the session of
     * chatUid, adding it when missing; the callback gets the stored session with updateDataType
     * telling what changed.
     */
    public boolean updateSession(String chatUid, IMSession session, IMSessionCallback callback) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(chatUid) || session == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        // updateType tells the callback what changed. Total COC alone gives UPDATE_DATA_TOTAL_COC,
        // unread count alone gives UPDATE_DATA_UNREAD_COUNT, and both give UPDATE_DATA_ALL.
        // Neither gives UPDATE_DATA_NONE, even when the last message or the times change.
        int updateType = IMSession.UPDATE_DATA_NONE;
        if (session.totalCOC != null) {
            cv.put("total_coc", session.totalCOC);
            updateType = IMSession.UPDATE_DATA_TOTAL_COC;
        }
        if (session.unreadCount != IMSession.UN_INIT) {
            cv.put("unread_count", session.unreadCount);
            updateType = updateType == IMSession.UPDATE_DATA_TOTAL_COC
                    ? IMSession.UPDATE_DATA_ALL : IMSession.UPDATE_DATA_UNREAD_COUNT;
        }
        if (session.lastMsg != null) {
            cv.put("last_msg", session.lastMsg);
        }
        if (session.localTime != IMSession.UN_INIT) {
            cv.put("local_time", session.localTime);
        }
        if (session.onLineTime != IMSession.UN_INIT) {
            cv.put("online_time", session.onLineTime);
        }
        // uidOf guards against a null user before the id is read. Each user that has an id is also
        // saved to IMUserManager.
        if (uidOf(session.fromUserInfo) != null) {
            cv.put("from_uid", session.fromUserInfo.userId);
            IMUserManager.getInstance().addUser(session.fromUserInfo);
        }
        if (uidOf(session.toUserInfo) != null) {
            cv.put("to_uid", session.toUserInfo.userId);
            IMUserManager.getInstance().addUser(session.toUserInfo);
        }
        // The session user is saved only when it is this chat's partner. It adds no column, since
        // chat_uid already identifies it.
        if (session.sessionUserInfo != null && chatUid.equals(session.sessionUserInfo.userId)) {
            IMUserManager.getInstance().addUser(session.sessionUserInfo);
        }
        // With nothing to write this returns false, though the user profiles above have already
        // been saved by then.
        if (cv.size() == 0) {
            return false;
        }
        boolean ok;
        try {
            // Update first and insert only when no row matched. An existing session keeps the
            // columns this call does not write, while a new one gets the table defaults, such as
            // unread_count 0.
            ok = db.update(table(), cv, "chat_uid=?", new String[]{chatUid}) > 0;
            if (!ok) {
                cv.put("chat_uid", chatUid);
                ok = db.insert(table(), cv) >= 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (ok && callback != null) {
            // The callback receives the full stored row, not the partial change, so fields this
            // call left alone arrive with their stored values.
            IMSession stored = querySession(chatUid);
            if (stored != null) {
                stored.setUpdateDataType(updateType);
                callback.onSessionChanged(stored);
            }
        }
        return ok;
    }

    /**
     * Sets the count outright; it fires no callback and creates no row for a partner without one.
     */
    public boolean updateUnreadCount(String chatUid, int unreadCount) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(chatUid)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("unread_count", unreadCount);
        return db.update(table(), cv, "chat_uid=?", new String[]{chatUid}) > 0;
    }

    /** Lowers the unread count of chatUid by num, not below 0. */
    public boolean reduceUnreadCount(String chatUid, int num, IMSessionCallback callback) {
        // A missing session or a negative num returns false. Example: a stored count of 5 reduced
        // by 2 becomes 3, and reduced by 7 becomes 0; going through updateSession also fires the
        // callback.
        IMSession stored = querySession(chatUid);
        if (stored == null || num < 0) {
            return false;
        }
        IMSession change = new IMSession();
        change.unreadCount = Math.max(0, stored.unreadCount - num);
        return updateSession(chatUid, change, callback);
    }
}
