/*
 * Builds one DAO per table for an open database from the master's config map. It clones each
 * config before setting its identity scope, so sessions do not share entity caches. It then
 * registers each DAO under its entity class, so the session's generic methods can find it.
 */
package com.torrovex.db.auto_genx;

import android.database.sqlite.SQLiteDatabase;

import com.cmcm.user.account.social.model.db.DBSnsAcDao;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/** The DAOs of one open database. */
public class DaoSession extends AbstractDaoSession {

    public final MuteUserDao muteUserDao;
    public final TaskListDao taskListDao;
    public final DBSnsAcDao snsAcDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The clone matters because initIdentityScope changes the config, and the master's map is
        // reused by every session.
        DaoConfig muteConfig = daoConfigMap.get(MuteUserDao.class).clone();
        muteConfig.initIdentityScope(type);
        DaoConfig taskConfig = daoConfigMap.get(TaskListDao.class).clone();
        taskConfig.initIdentityScope(type);
        DaoConfig snsConfig = daoConfigMap.get(DBSnsAcDao.class).clone();
        snsConfig.initIdentityScope(type);
        muteUserDao = new MuteUserDao(muteConfig, this);
        taskListDao = new TaskListDao(taskConfig, this);
        snsAcDao = new DBSnsAcDao(snsConfig, this);
        // The mapping from entity class to DAO that the session's insert, load and delete calls
        // use.
        registerDao(MuteUser.class, muteUserDao);
        registerDao(TaskList.class, taskListDao);
        registerDao(DBSnsAcPo.class, snsAcDao);
    }
}
