/*
 * Runnable that applies the answer of a TaskDoneMessage claim to the TaskAdapterHolder that sent
 * it, reaching the holder and its adapter through the callback object. Result code 3 changes
 * nothing. Any other code but 1, or a result that is not a TaskDoneMessage.Result, shows a failure
 * toast. Otherwise the server status decides whether the task is marked claimed, the stars are
 * updated and the listener is told.
 */
package com.cmcm.user.task;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.task.message.TaskDoneMessage;
import com.torrovex.cmvideo.chat.util.CustomToast;

/**
 * Applies a claim result on the main thread, as the watch-live rows do: the task becomes claimed
 * and the star count is refreshed, or a toast tells why not.
 */
final class TaskAdapter$TaskAdapterHolder$1$1 implements Runnable {
    final TaskAdapter$TaskAdapterHolder$1 callback;
    final int resultCode;
    final Object result;

    TaskAdapter$TaskAdapterHolder$1$1(TaskAdapter$TaskAdapterHolder$1 callback, int resultCode, Object result) {
        this.callback = callback;
        this.resultCode = resultCode;
        this.result = result;
    }

    @Override
    public final void run() {
        TaskAdapter.TaskAdapterHolder holder = this.callback.holder;
        TaskAdapter adapter = holder.adapter;
        if (this.resultCode == 3) {
            return;
        }
        if (this.resultCode != 1 || !(this.result instanceof TaskDoneMessage.Result)) {
            CustomToast.show(adapter.context, R.string.task_star_done_failed, 1000);
            return;
        }
        TaskDoneMessage.Result done = (TaskDoneMessage.Result) this.result;
        // Statuses 4001 and 4003 leave the task and its row untouched.
        if (done.status == 4001 || done.status == 4003) {
            return;
        }
        holder.task.status = 3;
        adapter.notifyItemChanged(holder.position);
        // 4002 still marks the task claimed and redraws it, but skips the star count, the toast
        // and the listener.
        if (done.status == 4002) {
            return;
        }
        // A star of 0 leaves AccountManager's stored count as it is.
        if (done.star != 0) {
            AccountManager.getInstance().setStar(done.star);
        }
        // Example: limited 1 with addStar 0 shows the limit toast and does not call the listener;
        // limited 1 with addStar 5 calls the listener.
        if (done.limited == 1 && done.addStar == 0) {
            CustomToast.show(adapter.context, R.string.task_star_done_limit, 1000);
        } else if (adapter.starChangeListener != null) {
            adapter.starChangeListener.onStarChanged();
        }
    }
}
