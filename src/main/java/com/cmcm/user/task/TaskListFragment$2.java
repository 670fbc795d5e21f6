package com.cmcm.user.task;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.task.message.TaskListMessage;

import java.util.ArrayList;

final class TaskListFragment$2 implements AsyncActionCallback {
    final TaskListFragment fragment;

    TaskListFragment$2(TaskListFragment taskListFragment) {
        this.fragment = taskListFragment;
    }

    @Override
    public final void onResult(int resultCode, Object obj) {
        // Results that arrive after the activity is gone are dropped. A failed request, or one
        // that is not a TaskListMessage.Result, adds no tasks but still ends the spinner.
        if (this.fragment.isActivityAlive()) {
            if (resultCode == 1 && obj != null && (obj instanceof TaskListMessage.Result)) {
                TaskListMessage.Result result = (TaskListMessage.Result) obj;
                ArrayList<TaskInfoNew> dailyTasks = result.tasks;
                ArrayList<TaskInfoNew> watchLiveTasks = result.watchLiveTasks;
                final int lightNumber = result.lightNumber;
                // Fixed order: optional check-in task, type-99 task holding lightNumber,
                // watch-live group, then daily tasks.
                if (this.fragment.source == 1) {
                    this.fragment.tasks.add(new TaskInfoNew(1, 3, 1, 1, 1));
                }
                this.fragment.tasks.add(new TaskInfoNew(99, 3, 1, 1, lightNumber));
                this.fragment.tasks.add(new WatchLiveTaskInfo(watchLiveTasks));
                this.fragment.tasks.addAll(dailyTasks);
            }
            MainThreadHandler.runOnMainThread(new TaskListFragment$2$1(this));
            // Cleared on any result, after the UI update is queued, so the next onResume asks again.
            this.fragment.requesting = false;
        }
    }
}
