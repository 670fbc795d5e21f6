/*
 * Stores mute records through a greenDAO session opened on the "forbidDB" database, keyed by pairs
 * of target and host uid.
 */
package com.torrovex.db;

import android.content.Context;

import com.torrovex.db.auto_genx.MuteUser;
import com.torrovex.db.auto_genx.MuteUserDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.Iterator;
import java.util.List;

public class DBMuteUser extends DBBase {
    MuteUserDao dao;
    
    public DBMuteUser(Context context) {
        super(context);
        this.initDatabase("forbidDB");
        this.dao = daoSession.muteUserDao;
    }
    
    public final synchronized long insertUser(MuteUser user) {
        return this.dao.insert(user);
    }
    
    /**
     * Returns every record whose target uid and host uid both equal the given values, possibly
     * none, and queries through the dao it is passed.
     */
    public static List<MuteUser> queryMutes(String targetUid, String hostUid, MuteUserDao dao) {
        WhereCondition targetUidCond = MuteUserDao.Properties.targetUidProperty.eq(targetUid);
        WhereCondition hostUidCond = MuteUserDao.Properties.hostUidProperty.eq(hostUid);
        WhereCondition whereCondition = dao.queryBuilder().and(targetUidCond,hostUidCond);      
        return dao.queryBuilder().where(whereCondition).build().list();
    }

    /**
     * Matches are found through the passed dao but deleted through this instance's dao; with no
     * match it returns without a delete.
     */
    public final void deleteMutes(String targetUid, String hostUid, MuteUserDao dao) {
        List<MuteUser> mutes = queryMutes(targetUid, hostUid, dao);
        if (mutes == null || mutes.size() <= 0) {
            return;
        }
        Iterator iterator = mutes.iterator();
        while (iterator.hasNext()) {
            this.dao.delete((MuteUser) iterator.next());
        }
    }
}
