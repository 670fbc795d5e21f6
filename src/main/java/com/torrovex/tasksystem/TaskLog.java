package com.torrovex.tasksystem;

/**
 * The task system's debug log. Its calls carry no message (the text was dropped from the build),
 * so there is nothing to write.
 */
public class TaskLog {
    public static void log() {
    }
}
