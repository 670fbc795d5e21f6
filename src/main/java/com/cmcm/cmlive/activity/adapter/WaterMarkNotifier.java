/*
 * Runnable that redraws every row of the given WaterMarkAdapter, so a full refresh can be queued
 * as a task.
 */
package com.cmcm.cmlive.activity.adapter;

/**
 * 界面刷新任务
 */
public final class WaterMarkNotifier implements Runnable {
    final WaterMarkAdapter adapter;

    public WaterMarkNotifier(WaterMarkAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.notifyDataSetChanged();
    }
}
