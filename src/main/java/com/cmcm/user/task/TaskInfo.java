package com.cmcm.user.task;

/**
 * One cell of the task grid: the kind of task (1 check-in, 2 watch a live, 3 invite friends, 4 the
 * ad task), its title, the coins it gives, its picture and its background.
 */
public class TaskInfo {
    public int type;
    public String title;
    public String coin;
    public String image;
    public int background;
}
