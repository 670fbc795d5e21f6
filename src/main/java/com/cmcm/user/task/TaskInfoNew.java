package com.cmcm.user.task;

/**
 * One task of the task list as the server sends it: its id (1 check-in, 2 watching lives, 4 the
 * ad task...), how many steps it takes and how many are done, its status (0 waiting, 1 under way,
 * 2 done and claimable, 3 claimed) and the stars (lights) it gives.
 */
public class TaskInfoNew {
    public int taskId;
    public int totalNumber;
    public int doneNumber;
    public int status;
    public int lightNumber;
    public int lightId;
    public int starNumber;
    public long secondNumber;

    public TaskInfoNew(int taskId, int totalNumber, int doneNumber, int status, int lightNumber) {
        this.taskId = taskId;
        this.totalNumber = totalNumber;
        this.doneNumber = doneNumber;
        this.status = status;
        this.lightNumber = lightNumber;
    }
}
