/*
 * Static entry points that read and change mute state for a (uid, token) pair through the shared
 * DBMuteUser helper; uid is matched against the target uid column and token against the host uid
 * column. Adding a mute replaces any rows for the pair with one row of state 2, and removing
 * deletes them all.
 */
package com.torrovex.db;

import android.text.TextUtils;

import com.torrovex.db.auto_genx.MuteUser;
import com.torrovex.db.auto_genx.MuteUserDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class DataManager {
    private static DataManager instance = null;

    public static DataManager getInstance() {
        if(instance == null) {
            synchronized(DataManager.class) {
                if(instance == null) {
                    instance = new DataManager();
                }
            }
        }

        return instance;
    }

    private DataManager() {
    }

    /**
     * Returns 0 for an empty uid or token and when no row exists; otherwise it returns the state
     * of the first matching row, for example 2 after addMute.
     */
    public  static int getMuteState(String uid, String token) {
        if(TextUtils.isEmpty(uid)) {
            return 0;
        } else if(TextUtils.isEmpty(token)) {
            return 0;
        } else {
            int state = 0;
            List muteUsers = DBInstanceController.getMuteUser().queryMutes(uid, token,DBInstanceController.getMuteUser().dao);
            if(muteUsers != null && muteUsers.size() > 0) {
                MuteUser muteUser = (MuteUser)muteUsers.get(0);
                state = muteUser.getState();
                return state;
            } else {
                return state;
            }
        }
    }

    /**
     * Empty arguments throw IllegalArgumentException, unlike removeMute, which ignores them.
     */
    public  static void addMute(String uid, String token) {
        if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {
            MuteUser user = new MuteUser((Long)null, uid, token, System.currentTimeMillis() + "", Integer.valueOf(2));
            DBMuteUser dbMuteUser = DBInstanceController.getMuteUser();
            MuteUserDao dao = DBInstanceController.getMuteUser().dao;
            WhereCondition targetUidCond = MuteUserDao.Properties.targetUidProperty.eq(user.getTargetUid());
            WhereCondition hostUidCond = MuteUserDao.Properties.hostUidProperty.eq(user.getHostUid());
            WhereCondition whereCondition = dao.queryBuilder().and(targetUidCond, hostUidCond);
            // Deleting first keeps the pair to one row after the insert; the timestamp is stored
            // as a decimal string of milliseconds.
            dbMuteUser.dao.queryBuilder().where(whereCondition).buildDelete().executeDeleteWithoutDetachingEntities();
            List muteUsers = DBInstanceController.getMuteUser().dao.queryBuilder().build().list();
            if(muteUsers != null && muteUsers.size() > 0) {
                muteUsers.size();
            }
            dbMuteUser.insertUser(user);
            return;
        } else {
            throw new IllegalArgumentException("bad mute argument");
        }
    }

    /**
     * Does nothing when uid or token is empty.
     */
    public  static void removeMute(String uid, String token) {
        if(!TextUtils.isEmpty(uid)) {
            if(!TextUtils.isEmpty(token)) {
                new MuteUser(Long.valueOf(0L), uid, token, System.currentTimeMillis() + "", Integer.valueOf(0));
                DBInstanceController.getMuteUser().deleteMutes(uid, token,DBInstanceController.getMuteUser().dao);
                return;
            }
        }
    }
}
