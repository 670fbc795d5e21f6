/*
 * Persists TaskList rows in "forbidDB", keyed by tid, through synchronized methods on one
 * instance.
 */
package com.torrovex.db;

import android.content.Context;

import com.torrovex.db.auto_genx.TaskList;
import com.torrovex.db.auto_genx.TaskListDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class DBTaskList extends DBBase {
    private TaskListDao dao;

    public DBTaskList(Context context) {
        super(context);
        this.initDatabase("forbidDB");
        this.dao = daoSession.taskListDao;
    }

    private synchronized long saveTask(TaskList task) {
        return this.dao.insertOrReplace(task);
    }

    public final synchronized void saveTaskList(TaskList task) {
        WhereCondition wc;
        // Deleting every row with the task's tid before the insert leaves one row for that tid
        // after a save, even if the table held several.
        wc = TaskListDao.Properties.tidProperty.eq(task.getTid());
        this.dao.queryBuilder().where(wc).buildDelete().executeDeleteWithoutDetachingEntities();
        saveTask(task);
    }

    public final synchronized List<TaskList> queryTaskList(String tid) {
        WhereCondition tidCondition;
        tidCondition = TaskListDao.Properties.tidProperty.eq(tid);
        return this.dao.queryBuilder().where(tidCondition).build().list();
    }
}
