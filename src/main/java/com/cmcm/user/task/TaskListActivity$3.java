package com.cmcm.user.task;

import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

final class TaskListActivity$3 implements AsyncActionCallback {
    final TaskListActivity activity;

    TaskListActivity$3(TaskListActivity taskListActivity) {
        this.activity = taskListActivity;
    }

    @Override
    public final void onResult(int status, Object result) {
        // Copies only gold onto a copy of the current account, and saves it only if the uid still
        // matches the signed-in one.
        if (status == 1 && result != null && (result instanceof AccountInfo)) {
            AccountInfo clone = AccountManager.getInstance().getCurrentAccount().copy();
            clone.gold = ((AccountInfo) result).gold;
            if (AccountManager.getInstance().getUid().equals(clone.uid)) {
                AccountManager.getInstance().setAccountInfo(clone);
            }
        }
    }
}
