package com.torrovex.tasksystem;

import android.app.Activity;

import com.cmcm.cmlive.activity.fragment.ShareBaseFragment;

/**
 * The share callback of the task system: a share made from the given activity, of the given share
 * type, that counts toward the share task.
 */
public class TaskShareCallBack implements ShareBaseFragment.ILiveShareCallBack {
    public final Activity activity;
    public final int shareType;

    public TaskShareCallBack(Activity activity, int shareType) {
        this.activity = activity;
        this.shareType = shareType;
    }
}
