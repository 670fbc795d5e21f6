/*
 * Wraps a list of watch-live tasks in a TaskInfoNew built from fixed constructor values.
 */
package com.cmcm.user.task;

import java.util.ArrayList;

public class WatchLiveTaskInfo  extends TaskInfoNew{
    ArrayList<TaskInfoNew> watchLiveTasks;
    public WatchLiveTaskInfo(ArrayList<TaskInfoNew> watchLiveTasks) {
        super(2, 3, 1, 1, 1);
        this.watchLiveTasks = watchLiveTasks;
    }
}
