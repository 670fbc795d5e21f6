/*
 * Stores and reads chat messages in one SQLite table, one row per message filed under the chat
 * partner's id, and keeps that partner's session row current. insertMessage resolves the partner
 * through chatUidOf and replaces any row with the same partner and message id. It writes the row
 * from toValues, then pushes the last message, times, total COC and unread count through
 * IMSessionMsgManager.updateSession, which fires the caller's callback. The update methods change
 * stored rows in place, matching on partner and message id. queryMessagesBefore pages backwards
 * through a conversation, rebuilding each message with readMessage and the profiles that
 * IMSessionMsgManager.loadUser looks up.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.IMMsg;
import com.cmcm.letter.data.IMSession;
import com.cmcm.letter.data.UserInfo;

import java.util.ArrayList;

/**
 * Table of IM messages (im_msg_uid), one row per message, keyed by the chat partner (chat_uid) and
 * the server's message id (msg_id). Each stored message also updates its session.
 */
public class IMMsgManager extends BaseManager {

    /**
     * Declared volatile so the double-checked locking in getInstance cannot hand another thread a
     * half-built manager.
     */
    private static volatile IMMsgManager instance = null;

    /**
     * Checks once without the lock and again inside it, so two threads racing on the first call
     * still create a single instance. The constructor is public, so further instances can still be
     * made directly.
     */
    public static IMMsgManager getInstance() {
        if (instance == null) {
            synchronized (IMMsgManager.class) {
                if (instance == null) {
                    instance = new IMMsgManager();
                }
            }
        }
        return instance;
    }

    public IMMsgManager() {
        super("content://com.cmcm.letter.data.database2/im_msg");
    }

    /**
     * IF NOT EXISTS lets this run on every open without failing. msg_id has no unique constraint,
     * so the delete in insertMessage is what keeps one row per partner and message id.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(11)
                + "(_id integer primary key autoincrement, chat_uid TEXT, msg_id TEXT, from_uid TEXT, "
                + "to_uid TEXT, msg_type integer, content TEXT, msg_status integer, coc TEXT, "
                + "coc_status integer, coc_type integer, receive integer, local_time integer, "
                + "online_time integer);");
        // Every query and update in this class filters on chat_uid, which this index serves.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_im_chat_uid ON " + DataDef.getTableName(11) + "(chat_uid)");
    }

    private static String table() {
        return DataDef.getTableName(11);
    }

    /** The partner of a message: the session user, else the sender of a received one or the receiver. */
    private static String chatUidOf(IMMsg msg) {
        // A session user with a non-empty id wins. Otherwise the direction decides: a message
        // whose receive equals MSG_IM_RECEIVE belongs to its sender's chat, and any other belongs
        // to its receiver's. Returns null when the chosen side is missing, and insertMessage then
        // refuses the message.
        if (msg.sessionUserInfo != null && !TextUtils.isEmpty(msg.sessionUserInfo.userId)) {
            return msg.sessionUserInfo.userId;
        }
        UserInfo partner = msg.receive == IMSession.MSG_IM_RECEIVE ? msg.fromUserInfo : msg.toUserInfo;
        return partner == null ? null : partner.userId;
    }

    /**
     * chat_uid is not set here; insertMessage adds it after resolving the partner. from_uid and
     * to_uid are left out, and so stored as NULL, when that user info is missing.
     */
    private static ContentValues toValues(IMMsg msg) {
        ContentValues cv = new ContentValues();
        cv.put("msg_id", msg.msgId);
        if (msg.fromUserInfo != null) {
            cv.put("from_uid", msg.fromUserInfo.userId);
        }
        if (msg.toUserInfo != null) {
            cv.put("to_uid", msg.toUserInfo.userId);
        }
        cv.put("msg_type", msg.msgType);
        cv.put("content", msg.content);
        cv.put("msg_status", msg.msgStatus);
        cv.put("coc", msg.coc);
        cv.put("coc_status", msg.cocStatus);
        cv.put("coc_type", msg.cocType);
        cv.put("receive", msg.receive);
        // An unset local time is replaced by the current clock, so the row never stores the
        // UN_INIT marker as its time.
        cv.put("local_time", msg.localTime != IMSession.UN_INIT ? msg.localTime : System.currentTimeMillis());
        cv.put("online_time", msg.onLineTime);
        return cv;
    }
    private static IMMsg readMessage(Cursor c) {
        IMMsg msg = new IMMsg();
        // Each user column becomes the full stored profile, or a bare UserInfo holding only the
        // id; a NULL or empty column gives null. Looking columns up by name keeps this independent
        // of the table's column order.
        msg.sessionUserInfo = IMSessionMsgManager.loadUser(c.getString(c.getColumnIndex("chat_uid")));
        msg.fromUserInfo = IMSessionMsgManager.loadUser(c.getString(c.getColumnIndex("from_uid")));
        msg.toUserInfo = IMSessionMsgManager.loadUser(c.getString(c.getColumnIndex("to_uid")));
        msg.msgId = c.getString(c.getColumnIndex("msg_id"));
        msg.msgType = c.getInt(c.getColumnIndex("msg_type"));
        msg.content = c.getString(c.getColumnIndex("content"));
        msg.msgStatus = c.getInt(c.getColumnIndex("msg_status"));
        msg.coc = c.getString(c.getColumnIndex("coc"));
        msg.cocStatus = c.getInt(c.getColumnIndex("coc_status"));
        msg.cocType = c.getInt(c.getColumnIndex("coc_type"));
        msg.receive = c.getInt(c.getColumnIndex("receive"));
        msg.localTime = c.getLong(c.getColumnIndex("local_time"));
        msg.onLineTime = c.getLong(c.getColumnIndex("online_time"));
        return msg;
    }

    /**
     * Stores a message (a row with the same msg_id is replaced) and moves its session to it: the
     * last message and time, the total COC, and one more unread when addUnread is set (a received
     * message). sent marks a message this user sent.
     */
    public boolean insertMessage(IMMsg msg, boolean addUnread, boolean sent, IMSessionMsgManager.IMSessionCallback callback) {
        // Returns false without touching the session when there is no database, no message, no
        // resolvable partner, or the insert fails.
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || msg == null) {
            return false;
        }
        // The partner is resolved from receive as the caller passed it, before sent overrides it
        // below. So for a sent message without sessionUserInfo, the chosen side still follows the
        // incoming receive value.
        String chatUid = chatUidOf(msg);
        if (TextUtils.isEmpty(chatUid)) {
            return false;
        }
        if (sent) {
            msg.receive = IMSession.MSG_IM_SEND;
        }
        boolean ok;
        try {
            // Deleting first makes a repeated message replace its earlier row instead of
            // duplicating it. A message with an empty id cannot be matched and is always added as
            // a new row.
            if (!TextUtils.isEmpty(msg.msgId)) {
                db.delete(table(), "chat_uid=? AND msg_id=?", new String[]{chatUid, msg.msgId});
            }
            ContentValues cv = toValues(msg);
            cv.put("chat_uid", chatUid);
            // A result below 1 counts as failure and stops here, before the session is touched.
            ok = db.insert(table(), cv) >= 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (!ok) {
            return false;
        }
        IMSessionMsgManager sessions = IMSessionMsgManager.getInstance();
        IMSession stored = sessions.querySession(chatUid);
        // Only the fields set on change reach the session row, because updateSession skips null
        // and UN_INIT values; for example, a null totalCOC keeps the stored one.
        IMSession change = new IMSession();
        change.fromUserInfo = msg.fromUserInfo;
        change.toUserInfo = msg.toUserInfo;
        change.sessionUserInfo = msg.sessionUserInfo;
        change.lastMsg = msg.content;
        change.localTime = msg.localTime != IMSession.UN_INIT ? msg.localTime : System.currentTimeMillis();
        change.onLineTime = msg.onLineTime;
        if (msg.totalCOC != null) {
            change.totalCOC = msg.totalCOC;
        }
        // Worked case: a stored count of 3 becomes 4. A missing session or a negative stored count
        // starts from 0 and becomes 1.
        if (addUnread) {
            change.unreadCount = (stored == null || stored.unreadCount < 0 ? 0 : stored.unreadCount) + 1;
        } else if (stored == null) {
            change.unreadCount = 0;
        }
        sessions.updateSession(chatUid, change, callback);
        return true;
    }

    /**
     * Writes to message msgId of chatUid the fields msg sets (its status, coc, coc status and type, server id and
     * online time); those left unset (null or -1) keep their stored values.
     */
    public boolean updateMessage(String chatUid, String msgId, IMMsg msg) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || msg == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        // UN_INIT marks an unset int field and null an unset string, so a partial IMMsg changes
        // only the columns it carries.
        if (msg.msgStatus != IMSession.UN_INIT) {
            cv.put("msg_status", msg.msgStatus);
        }
        if (msg.coc != null) {
            cv.put("coc", msg.coc);
        }
        if (msg.cocStatus != IMSession.UN_INIT) {
            cv.put("coc_status", msg.cocStatus);
        }
        if (msg.cocType != IMSession.UN_INIT) {
            cv.put("coc_type", msg.cocType);
        }
        // The row is found by the msgId parameter, and msg.msgId, when set, becomes its new id.
        // For example, a message saved under a local id can be renamed to the id the server
        // returned.
        if (msg.msgId != null) {
            cv.put("msg_id", msg.msgId);
        }
        if (msg.onLineTime != IMSession.UN_INIT) {
            cv.put("online_time", msg.onLineTime);
        }
        return db.update(table(), cv, "chat_uid=? AND msg_id=?", new String[]{chatUid, msgId}) > 0;
    }

    public boolean updateMsgStatus(String chatUid, String msgId, int status) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("msg_status", status);
        // String.valueOf turns a null argument into the text "null", so a null id is compared as
        // that text rather than as NULL.
        return db.update(table(), cv, "chat_uid=? AND msg_id=?",
                new String[]{String.valueOf(chatUid), String.valueOf(msgId)}) > 0;
    }

    /**
     * The same single-column update as updateMsgStatus, writing the caller's value into
     * coc_status.
     */
    public boolean updateCocInvalid(String chatUid, String msgId, int cocStatus) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("coc_status", cocStatus);
        return db.update(table(), cv, "chat_uid=? AND msg_id=?",
                new String[]{String.valueOf(chatUid), String.valueOf(msgId)}) > 0;
    }

    /** Marks the messages this user sent to chatUid up to readTime as read by the partner. */
    public boolean markMessagesRead(String chatUid, long readTime) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        // Only rows this user sent (receive equals MSG_IM_SEND) at or before readTime are marked,
        // and failed sends are skipped so they keep their failed status. Example: with readTime
        // 1000, sent rows at 900 and 1000 become read, while one at 1001 is left unchanged.
        cv.put("msg_status", IMSession.MSG_STATUS_READ);
        return db.update(table(), cv, "chat_uid=? AND receive=? AND online_time<=? AND msg_status!=?",
                new String[]{String.valueOf(chatUid), String.valueOf(IMSession.MSG_IM_SEND),
                        String.valueOf(readTime), String.valueOf(IMSession.MSG_STATUS_SEND_FAIL)}) > 0;
    }

    /**
     * Up to pageSize messages of chatUid older than queryTime (all when queryTime is -1), the one
     * with id queryMsgId left out, newest first.
     */
    public ArrayList<IMMsg> queryMessagesBefore(String chatUid, int pageSize, long queryTime, String queryMsgId) {
        WrapperDatabase db = getWrapperDatabase();
        // A missing database or partner gives null, not an empty list. A query error gives
        // whatever rows were read before it.
        if (db == null || TextUtils.isEmpty(chatUid)) {
            return null;
        }
        ArrayList<IMMsg> list = new ArrayList<IMMsg>();
        ArrayList<String> args = new ArrayList<String>();
        String where = "chat_uid=?";
        args.add(chatUid);
        // The bound is inclusive, so rows sharing the cut-off time are returned too; the msg_id
        // clause below drops the one message the page continues from.
        if (queryTime != -1) {
            where = where + " AND online_time<=?";
            args.add(String.valueOf(queryTime));
        }
        if (!TextUtils.isEmpty(queryMsgId)) {
            where = where + " AND (msg_id IS NULL OR msg_id!=?)";
            args.add(queryMsgId);
        }
        Cursor c = null;
        try {
            // The limit is carried in the order argument. _id DESC breaks ties between messages
            // with the same online time, so pages come out in a stable order; pageSize 20 gives
            // the 20 newest rows that pass the filter.
            c = db.query(table(), null, where, args.toArray(new String[args.size()]),
                    "online_time DESC, _id DESC LIMIT " + pageSize);
            if (c != null && c.moveToFirst()) {
                do {
                    list.add(readMessage(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
