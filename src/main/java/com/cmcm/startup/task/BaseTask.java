package com.cmcm.startup.task;

public abstract class BaseTask {
    public static final int TYPE_MAIN = 1;
    public static final int TYPE_FEEDBACK = 6;

    public int type = TYPE_MAIN;
    // 2 runs the task on the calling thread, any other value on a background pool
    public int mode = 2;

    /**
     * Receives the name of the process being started.
     */
    public abstract boolean execute(String processName);
}
