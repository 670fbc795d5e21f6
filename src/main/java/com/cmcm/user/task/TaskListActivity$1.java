/*
 * Click handler that closes the owning TaskListActivity; it is wired to the action bar back
 * button.
 */
package com.cmcm.user.task;

import android.view.View;

final class TaskListActivity$1 implements View.OnClickListener {
    final TaskListActivity activity;

    TaskListActivity$1(TaskListActivity taskListActivity) {
        this.activity = taskListActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }
}
