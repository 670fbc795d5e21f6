/*
 * Stores group membership rows (group id, user id, role, last message time) in one SQLite table
 * and reads them back as UserInfo objects. The table and its index come from createTable. Every
 * other method gets the database through getWrapperDatabase and returns null, false or 0 when that
 * is null. saveMember reads the stored row first and then either skips the write, updates the row
 * or inserts a new one. getMembers and getMemberMap read a group's rows and then fill profile
 * fields from AccountDataManager, and deleteMember removes one member or a whole group.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.DataUtil;
import com.cmcm.letter.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupMemberManager extends BaseManager {
    public static final String TAG = GroupMemberManager.class.getCanonicalName();

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * manager.
     */
    private static volatile GroupMemberManager instance;

    public GroupMemberManager() {
        super("content://com.cmcm.letter.data.database2/groupmember");

        init();
    }

    public static GroupMemberManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check, made under the
        // class lock, stops two threads that both saw null from each creating a manager.
        if(instance == null) {
            synchronized (GroupMemberManager.class) {
                if (instance == null) {
                    instance = new GroupMemberManager();
                }
            }
        }
        return instance;
    }

    /**
     * IF NOT EXISTS makes this safe to run again on an existing database. The schema puts no
     * unique constraint on (gid, uid), so keeping one row per pair rests on saveMember reading
     * before it writes. No method in this class writes the extra column.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(DataDef.getTableName(6));
        sb.append('(');
        sb.append("_id integer primary key autoincrement");
        sb.append(',');
        sb.append("gid TEXT");
        sb.append(", ");
        sb.append("uid TEXT");
        sb.append(", ");
        sb.append("group_role integer");
        sb.append(", ");
        sb.append("last_time integer");
        sb.append(", ");
        sb.append("extra TEXT");
        sb.append(" );");
        db.execSQL(sb.toString());

        // The composite index serves the gid=? AND uid=? lookups. Because gid is its leading
        // column, it also serves the gid-only queries and deletes.
        sb = new StringBuilder();
        sb.append("CREATE INDEX IF NOT EXISTS ");
        sb.append("index_member_gid_uid");
        sb.append(" ON ");
        sb.append(DataDef.getTableName(6));
        sb.append('(');
        sb.append("gid");
        sb.append(',');
        sb.append("uid");
        sb.append(')');
        db.execSQL(sb.toString());
    }

    /**
     * Returns true when the stored row already matches or when a write changed or added a row.
     * Returns false on invalid input, a missing database or a caught exception. The read and the
     * write are separate statements with no transaction here.
     */
    public final boolean saveMember(UserInfo from) {
        boolean succ = false;
        do {
            if(!isValidUser(from))
                break;

            // If no stored row is found, actType stays 0 and falls into the insert branch.
            // Example: with role 1 and time 500 both stored and incoming, the result is 3 and
            // nothing is written. An incoming time of 600 gives 1 and an update.
            int actType = 0; // 1:update,2:insert,3:finish
            UserInfo cacheInfo = queryMember(from.userInGroup, from.userId);
            if(cacheInfo != null) {
                // queryMember copies its own arguments into userId and userInGroup, so for a found
                // row these fields hold the same strings that were passed in.
                if (cacheInfo.userId.equalsIgnoreCase(from.userId) && cacheInfo.userInGroup.equalsIgnoreCase(from.userInGroup)) {
                    if( cacheInfo.role == from.role && cacheInfo.lastMsgTime == from.lastMsgTime) {
                        actType = 3;
                    } else {
                        actType = 1;
                    }
                } else {
                    actType = 2;
                }
            }

            // succ is set to true on this path only when a database is available and the update
            // changes a row.
            if(actType == 1) { // update
                DataUtil.logUserInfo("updateGroupMemberData succ", from);
                WrapperDatabase wrapperDatabase = getWrapperDatabase();
                if (wrapperDatabase != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("gid", from.userInGroup);
                        values.put("uid", from.userId);
                        values.put("group_role", from.role);
                        values.put("last_time", from.lastMsgTime);
                        // The update writes last_time even when it is 0 and leaves the extra
                        // column untouched. Success requires at least one changed row.
                        succ = wrapperDatabase.update(DataDef.getTableName(6), values,
                                "gid=? AND uid=?", new String[]{from.userInGroup, from.userId}) > 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if(actType == 3){ // finish
                succ = true;
            } else { // insert
                WrapperDatabase wrapperDatabase = getWrapperDatabase();
                if (wrapperDatabase != null) {
                    try {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("gid", from.userInGroup);
                        initialValues.put("uid", from.userId);
                        initialValues.put("group_role", from.role);
                        // On insert, a zero time leaves last_time NULL instead of storing 0.
                        if(from.lastMsgTime != 0) {
                            initialValues.put("last_time", from.lastMsgTime);
                        }
                        long rowId = wrapperDatabase.insert(
                                DataDef.getTableName(6),
                                initialValues);
                        // Only a row id of 1 or more counts as a stored row.
                        if (rowId >= 1) {
                            DataUtil.logUserInfo("addGroupMember succ", from);
                            succ = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } while (false);
        return succ;
    }

    /**
     * Each entry is saved on its own with no shared transaction, so a failure partway leaves the
     * earlier members stored. The per-item results are dropped.
     */
    public final void saveMembers(ArrayList<UserInfo> mems) {
        if(mems == null || mems.isEmpty())
            return;

        for(UserInfo each : mems) {
            saveMember(each);
        }
    }

    /**
     * Returns null for an empty user id, a missing database, no matching row or a caught
     * exception. gid is not checked here. Only role and last_time come from the row; the ids are
     * the arguments themselves.
     */
    private UserInfo queryMember(String gid, String usr) {
        UserInfo usrInfo = null;

        do {
            if (TextUtils.isEmpty(usr))
                break;

            WrapperDatabase wrapperDatabase = getWrapperDatabase();
            if (wrapperDatabase == null) {
                break;
            }
            Cursor cursor = null;
            try {
                cursor = wrapperDatabase.query(
                        DataDef.getTableName(6),
                        null,
                        "gid=? AND uid=?",
                        new String[]{gid, usr},
                        null
                );

                // If duplicate rows exist for the pair, only the first one is read.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    usrInfo = new UserInfo();
                    usrInfo.userInGroup = gid;
                    usrInfo.userId = usr;
                    usrInfo.role = cursor.getInt(cursor.getColumnIndex("group_role"));
                    usrInfo.lastMsgTime = cursor.getLong(cursor.getColumnIndex("last_time"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } while (false);

        return usrInfo;
    }

    /**
     * Returns null, not an empty list, for an empty gid or a missing database. Otherwise it
     * returns rows ordered newest last_time first. The list can be partial if reading throws
     * midway.
     */
    public final ArrayList<UserInfo> getMembers(@NonNull String gid) {
        // The set removes duplicate ids, so the account lookup asks for each user once even when
        // rows repeat.
        Set<String> usrIds = new HashSet<>(100);
        ArrayList<UserInfo> members = new ArrayList<>();
        WrapperDatabase wrapperDatabase;

        if(TextUtils.isEmpty(gid))
            return null;

        wrapperDatabase = getWrapperDatabase();
        if (wrapperDatabase == null)
            return null;

        Cursor cursor = null;
        try {
            cursor = wrapperDatabase.query(
                    DataDef.getTableName(6),
                    null,
                    "gid=?",
                    new String[]{gid},
                    "last_time DESC"
            );

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    UserInfo each = new UserInfo();
                    each.userInGroup = cursor.getString(cursor.getColumnIndex("gid"));
                    each.userId = cursor.getString(cursor.getColumnIndex("uid"));
                    each.role = cursor.getInt(cursor.getColumnIndex("group_role"));
                    each.lastMsgTime = cursor.getLong(cursor.getColumnIndex("last_time"));
                    each.userType = 1;

                    members.add(each);
                    usrIds.add(each.userId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // The account lookup runs after the cursor is closed. A member with no account entry keeps
        // only its membership fields, and nickname, icon and the other profile fields stay unset.
        HashMap<String, UserInfo> accounts = AccountDataManager.getInstance().getAccountsByIds(new ArrayList<String>(usrIds));
        if(!members.isEmpty() && (accounts != null && !accounts.isEmpty())) {
            for(UserInfo each : members) {
                UserInfo fromAccountInfo = accounts.get(each.userId);
                if(fromAccountInfo != null) {
                    each.userNickName = fromAccountInfo.userNickName;
                    each.icon = fromAccountInfo.icon;
                    each.verifyType = fromAccountInfo.verifyType;
                    each.level = fromAccountInfo.level;
                    each.userSex = fromAccountInfo.userSex;
                    each.extra = fromAccountInfo.extra;
                }
            }
        }

        return members;
    }

    /**
     * ids must be non-null. An empty list selects every member of gid, and a non-empty one narrows
     * the query to those uids. The result is keyed by user id and, unlike getMembers, can hold
     * users who have no membership row, taken straight from the account data.
     */
    public final HashMap<String, UserInfo> getMemberMap(@NonNull String gid, List<String> ids) {
        HashMap<String, UserInfo> memberMap = new HashMap<>(100);
        WrapperDatabase wrapperDatabase;

        if(TextUtils.isEmpty(gid))
            return null;

        wrapperDatabase = getWrapperDatabase();
        if (wrapperDatabase == null)
            return null;

        Cursor cursor = null;
        try {
            String selection = "gid=?";
            String[] args;
            if (ids.isEmpty()) {
                args = new String[]{ gid };
            } else {
                // ids are written into the IN list as escaped SQL literals
                List<String> quotedIds = new ArrayList<>(ids.size());
                for (String id : ids) {
                    // A null id becomes the SQL literal NULL, and uid IN (NULL) never matches, so
                    // such an id adds no row. Example: ids ["a", null] give uid IN ('a',NULL).
                    quotedIds.add(id == null ? "NULL" : DatabaseUtils.sqlEscapeString(id));
                }
                selection += " AND uid IN (" +
                        TextUtils.join(",", quotedIds) +
                        ")";
                // Only gid is bound as an argument, because the ids are already written into the
                // selection.
                args = new String[]{ gid };
            }
            cursor = wrapperDatabase.query(
                    DataDef.getTableName(6),
                    null,
                    selection,
                    args,
                    "last_time DESC"
            );

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    UserInfo each = new UserInfo();
                    each.userInGroup = cursor.getString(cursor.getColumnIndex("gid"));
                    each.userId = cursor.getString(cursor.getColumnIndex("uid"));
                    each.role = cursor.getInt(cursor.getColumnIndex("group_role"));
                    each.lastMsgTime = cursor.getLong(cursor.getColumnIndex("last_time"));
                    each.userType = 1;

                    // Rows arrive newest first, so when a uid has several rows the later put wins
                    // and the map keeps the oldest one. Example: times 50 then 10 for one uid
                    // leave the row with 10. The HashMap does not keep the last_time order.
                    memberMap.put(each.userId, each);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // With explicit ids, the lookup covers every requested id, including ids with no
        // membership row. With an empty list, it covers only the uids found in the table.
        HashMap<String, UserInfo> accounts = AccountDataManager.getInstance().getAccountsByIds(
                ids.isEmpty() ? new ArrayList<String>(memberMap.keySet()) : ids);
        if(accounts == null || accounts.isEmpty())
            return memberMap;

        // Account entries are matched by their own userId. A match copies the profile fields onto
        // the member; otherwise the account object itself is added to the map.
        for(UserInfo each : accounts.values()) {
            if(each == null)
                continue;

            UserInfo fromAccountInfo = memberMap.get(each.userId);
            if(fromAccountInfo != null) {
                fromAccountInfo.userNickName = each.userNickName;
                fromAccountInfo.icon = each.icon;
                fromAccountInfo.verifyType = each.verifyType;
                fromAccountInfo.level = each.level;
                fromAccountInfo.userSex = each.userSex;
                fromAccountInfo.extra = each.extra;
            } else {
                memberMap.put(each.userId, each);
            }
        }


        return memberMap;
    }

    /**
     * Returns the number of rows deleted, or 0 for an empty groupId or a missing database. An
     * empty or null userId removes every member of the group. Unlike the other methods, an
     * exception thrown by delete is not caught here.
     */
    public final int deleteMember(String groupId, String userId) {
        int result = 0;
        do {
            if (TextUtils.isEmpty(groupId)) {
                break;
            }
            WrapperDatabase wrapperDatabase = getWrapperDatabase();
            if (wrapperDatabase == null) {
                break;
            }

            String selection;
            String[] whereArgs;
            if (TextUtils.isEmpty(userId)) {
                selection = "gid =? ";
                whereArgs = new String[]{groupId};
            } else {
                selection = "gid =? AND uid =? ";
                whereArgs = new String[]{groupId, userId};
            }

            result = wrapperDatabase.delete(DataDef.getTableName(6),
                    selection, whereArgs);
        } while (false);

        return result;
    }
}
