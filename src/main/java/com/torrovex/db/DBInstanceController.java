/*
 * Lazily creates and caches one instance each of the task-list, mute-user and account database
 * helpers, each built from the application context.
 */
package com.torrovex.db;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.social.model.db.DBSnsAcManager;

public class DBInstanceController {
    private static DBForbidSpeake forbidSpeakDb = null;
    private static DBTaskList taskList = null;
    private static DBMuteUser muteUser = null;

    private static DBSnsAcManager snsAcManager = null;

    public static DBTaskList getTaskList() {
        // All three getters lock the same interned "dbmanager" literal, so creating any one helper
        // is serialized with creating the others.
        synchronized("dbmanager") {
            if(taskList == null) {
                taskList = new DBTaskList(BloodEyeApplication.getInstance().getApplicationContext());
            }
        }
        return taskList;
    }

    public static DBMuteUser getMuteUser() {
        synchronized("dbmanager") {
            if(muteUser == null) {
                muteUser = new DBMuteUser(BloodEyeApplication.getInstance().getApplicationContext());
            }
        }
        return muteUser;
    }

    public static DBSnsAcManager getSnsAcManager() {
        synchronized("dbmanager") {
            if(snsAcManager == null) {
                snsAcManager = new DBSnsAcManager(BloodEyeApplication.getInstance().getApplicationContext());
            }
        }
        return snsAcManager;
    }
}
