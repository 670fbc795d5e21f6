package com.torrovex.tasksystem;

import java.util.ArrayList;

/**
 * The task list of the task centre, as last loaded.
 */
public class TaskDatas {

    public final ArrayList<TaskData> tasks = new ArrayList<>();

    /**
     * One task: what it asks, the coins it gives and how far the user has come.
     */
    public static class TaskData {
        public final String id;
        public final String title;
        public final String desc;
        public final String icon;
        public final String gold;
        public final String pace;
        public final String loop;
        public final String addgold;
        public final String status;
        public final String order;
        public final int type;
        public final String task;
        public final int pacecount;

        public TaskData(String id, String title, String desc, String icon, String gold, String pace, String loop,
                String addgold, String status, String order, int type, String task, int pacecount) {
            this.id = id;
            this.title = title;
            this.desc = desc;
            this.icon = icon;
            this.gold = gold;
            this.pace = pace;
            this.loop = loop;
            this.addgold = addgold;
            this.status = status;
            this.order = order;
            this.type = type;
            this.task = task;
            this.pacecount = pacecount;
        }
    }
}
