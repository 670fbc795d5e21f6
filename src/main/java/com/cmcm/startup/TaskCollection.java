/*
 * Picks the startup tasks for this process: one main-type common task in the main process, one
 * feedback-type task in the feedback process, and none elsewhere.
 */
package com.cmcm.startup;

import com.cm.crash.RuntimeCheck;
import com.cmcm.startup.task.BaseTask;
import com.cmcm.startup.task.CommonTask;

import java.util.ArrayList;
import java.util.List;

public class TaskCollection {
    List<BaseTask> tasks = new ArrayList<>();

    public TaskCollection() {
        if (RuntimeCheck.isMainProcess()){
            this.tasks.add(new CommonTask(BaseTask.TYPE_MAIN));
        } else if (RuntimeCheck.isFeedbackProcess()) {
            this.tasks.add(new CommonTask(BaseTask.TYPE_FEEDBACK));
        }
    }
}
