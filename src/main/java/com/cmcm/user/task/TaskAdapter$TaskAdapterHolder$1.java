/*
 * Forwards an asynchronous account result to the main thread by posting a runnable that carries
 * this callback, the result code and the result object; nothing else is done on the calling
 * thread.
 */
package com.cmcm.user.task;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class TaskAdapter$TaskAdapterHolder$1 implements AsyncActionCallback {
    final TaskAdapter.TaskAdapterHolder holder;

    TaskAdapter$TaskAdapterHolder$1(TaskAdapter.TaskAdapterHolder taskAdapterHolder) {
        this.holder = taskAdapterHolder;
    }

    @Override
    public final void onResult(int resultCode, Object result) {
        MainThreadHandler.post(new TaskAdapter$TaskAdapterHolder$1$1(this, resultCode, result));
    }
}
