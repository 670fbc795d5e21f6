/*
 * Runs on the main thread once the task request has finished. It hides the spinner and finds the
 * first task whose taskId is 4. When task ads are off in the cloud config, that task is moved out
 * of the list into removedTask. It then builds a new TaskAdapter over the remaining tasks, wires
 * the popup click handler and the star-change listener, and sets the adapter on the recycler view.
 */
package com.cmcm.user.task;

import android.view.View;

import com.cmcm.util.CloudConfigDefine;

final class TaskListFragment$2$1 implements Runnable {
    final TaskListFragment$2 outer;

    TaskListFragment$2$1(TaskListFragment$2 callback) {
        this.outer = callback;
    }

    @Override
    public final void run() {
        final TaskListFragment taskListFragment = this.outer.fragment;
        taskListFragment.progressBar.setVisibility(View.GONE);
        if (!(taskListFragment.tasks == null || taskListFragment.tasks.size() == 0)) {
            // Reset to -1 on each run so that a list without task 4 leaves no stale index; only
            // the first match is kept.
            taskListFragment.specialTaskIndex = -1;
            for (int i = 0; i < taskListFragment.tasks.size(); i++) {
                if (taskListFragment.tasks.get(i).taskId == 4) {
                    taskListFragment.specialTaskIndex = i;
                    break;
                }
            }
            // Without task ads the ad task is taken out of the list.
            if (!CloudConfigDefine.isTaskAdShow() && taskListFragment.specialTaskIndex >= 0) {
                // The removed task is kept in removedTask rather than dropped.
                taskListFragment.removedTask = taskListFragment.tasks.remove(taskListFragment.specialTaskIndex);
            }
        }
        // A new adapter is built on every response, including an empty or failed one, and replaces
        // the previous adapter.
        taskListFragment.adapter = new TaskAdapter(taskListFragment.activity, taskListFragment.tasks, taskListFragment.source);
        taskListFragment.adapter.clickListener = new TaskListFragment$2$1$1(this);
        taskListFragment.adapter.starChangeListener = new TaskListFragment$2$1$2(this);
        taskListFragment.recyclerView.setAdapter(taskListFragment.adapter);
    }
}
