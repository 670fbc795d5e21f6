/*
 * When TaskAdapter reports a star change, redraws a single row: position 1 when source is 1 and
 * position 0 otherwise.
 */
package com.cmcm.user.task;

final class TaskListFragment$2$1$2 implements TaskAdapter.OnStarChangeListener {
    final TaskListFragment$2$1 runnable;

    TaskListFragment$2$1$2(TaskListFragment$2$1 listRunnable) {
        this.runnable = listRunnable;
    }

    @Override
    public final void onStarChanged() {
        // For source 1 the result callback inserts an extra task before the one built from
        // lightNumber, which moves that task to position 1.
        if (this.runnable.outer.fragment.source == 1) {
            this.runnable.outer.fragment.adapter.notifyItemChanged(1);
        } else {
            this.runnable.outer.fragment.adapter.notifyItemChanged(0);
        }
    }
}
