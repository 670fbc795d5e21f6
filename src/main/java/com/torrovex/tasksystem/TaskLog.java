package com.torrovex.tasksystem;

/**
 * The task system's debug log. Its calls carry no message, so there is nothing to write.
 */
public class TaskLog {
    public static void log() {
    }
}
