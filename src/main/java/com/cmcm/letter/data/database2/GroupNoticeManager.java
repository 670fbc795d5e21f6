package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.MessageRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Table of group notices (group_notice_uid): one row per notice, with the group (gid), the user it
 * is about (uid), the notice type (type), its JSON (msg) and its time. When a join request or
 * invitation is answered, its row takes the result's type and JSON, and the operator's uid goes
 * to extra. Unread rows have status 2, read ones status 1.
 */
public class GroupNoticeManager extends BaseManager {

    private static volatile GroupNoticeManager instance = null;

    public static GroupNoticeManager getInstance() {
        if (instance == null) {
            synchronized (GroupNoticeManager.class) {
                if (instance == null) {
                    instance = new GroupNoticeManager();
                }
            }
        }
        return instance;
    }

    public GroupNoticeManager() {
        super("content://com.cmcm.letter.data.database2/groupnotice");
    }

    public void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(7)
                + "(_id integer primary key autoincrement, gid TEXT, uid TEXT, msg TEXT, extra TEXT, "
                + "send_rec integer, type integer, status integer, send_status integer, "
                + "local_time integer, online_time integer, time_display integer, version integer, "
                + "miniVersion integer, extra1 TEXT, reserved TEXT, msgId TEXT);");
    }

    private static String table() {
        return DataDef.getTableName(7);
    }

    public boolean saveMessage(BaseMessage message) {
        if (message == null || TextUtils.isEmpty(message.groupId)) {
            return false;
        }
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return false;
        }
        try {
            ContentValues cv = MsgContentManager.toValues(message.friendId, message);
            cv.put("gid", message.groupId);
            cv.put("time_display", 1);
            return db.insert(table(), cv) >= 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns the notice of type requestType about user uid in group gid into its result: the row is
     * updated when it exists. None is added: a received result is also saved as a notice of its own.
     */
    public boolean updateNotice(String gid, String uid, int requestType, String objectName, int messageType,
                                String message, long sentTime) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(gid)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("extra", objectName);
        cv.put("type", messageType);
        cv.put("msg", message);
        cv.put("online_time", sentTime);
        String[] args = new String[]{gid, String.valueOf(uid), String.valueOf(requestType)};
        return db.update(table(), cv, "gid=? AND uid=? AND type=?", args) > 0;
    }

    public int deleteNotice(String gid, String uid, int type) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return 0;
        }
        return db.delete(table(), "gid=? AND uid=? AND type=?",
                new String[]{String.valueOf(gid), String.valueOf(uid), String.valueOf(type)});
    }

    public int deleteByGroup(String gid) {
        WrapperDatabase db = getWrapperDatabase();
        if (db == null || TextUtils.isEmpty(gid)) {
            return 0;
        }
        return db.delete(table(), "gid=?", new String[]{gid});
    }

    private MessageRecord query(String where, String[] args, String order) {
        MessageRecord record = new MessageRecord();
        record.msgList = new ArrayList<BaseMessage>();
        WrapperDatabase db = getWrapperDatabase();
        if (db == null) {
            return record;
        }
        Cursor c = null;
        try {
            c = db.query(table(), null, where, args, order);
            record.msgList = MsgContentManager.readMessages(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return record;
    }

    /** A page of all notices, newest first. */
    public MessageRecord getNotices(int pageSize, int offset) {
        return query(null, null, "online_time DESC, _id DESC LIMIT " + pageSize + " OFFSET " + offset);
    }

    public MessageRecord getLatestUnread() {
        return query("status=?", new String[]{"2"}, "online_time DESC, _id DESC LIMIT 1");
    }

    /** The newest notice of each of the given groups. */
    public ArrayList<BaseMessage> getLatestMessages(List<String> gids) {
        ArrayList<BaseMessage> result = new ArrayList<BaseMessage>();
        if (gids == null) {
            return result;
        }
        for (String gid : new HashSet<String>(gids)) {
            MessageRecord record = query("gid=?", new String[]{String.valueOf(gid)},
                    "online_time DESC, _id DESC LIMIT 1");
            if (!record.msgList.isEmpty()) {
                result.add(record.msgList.get(0));
            }
        }
        return result;
    }

    public ArrayList<DataController.UnReadMsgInfo> getUnReadMsgInfos(List<String> gids) {
        return MsgContentManager.queryUnreadInfos(getWrapperDatabase(), table(), "gid", gids);
    }

    /** Marks the notices of the given groups read, all notices when null. */
    public boolean markRead(ArrayList<String> gids) {
        return MsgContentManager.markReadIn(getWrapperDatabase(), table(), "gid", gids);
    }

    public int countUnread() {
        return MsgContentManager.countRows(getWrapperDatabase(), table(), "status=?", new String[]{"2"});
    }
}
