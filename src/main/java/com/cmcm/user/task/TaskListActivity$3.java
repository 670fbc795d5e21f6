package com.cmcm.user.task;

import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

final class TaskListActivity$3 implements AsyncActionCallback {
    final TaskListActivity activity;
    private final String requestUid;

    TaskListActivity$3(TaskListActivity taskListActivity) {
        this.activity = taskListActivity;
        this.requestUid = AccountManager.getInstance().getUid();
    }

    @Override
    public final void onResult(int status, Object result) {
        // Copies only gold onto a copy of the current account, and saves it only if the signed-in
        // uid still matches the one present when the request was made.
        if (status == 1 && result != null && (result instanceof AccountInfo)) {
            AccountInfo clone = AccountManager.getInstance().getCurrentAccount().copy();
            clone.gold = ((AccountInfo) result).gold;
            if (this.requestUid != null && this.requestUid.equals(clone.uid)) {
                AccountManager.getInstance().setAccountInfo(clone);
            }
        }
    }
}
