/*
 * Runnable that sets the check-in button of a CheckInButtonHolder from a status answer. It reaches
 * the button through the holder field of the callback object that created it. True gives the
 * check-in text, the active background and an enabled button; false gives the checked-in text, the
 * gray background and a disabled button. It changes views, so it belongs on the main thread.
 */
package com.cmcm.user.task;

import android.util.SparseArray;

import com.cmcm.shorts.R;
import com.cmcm.user.checkin.presenter.bo.StatusBO;

/**
 * Shows on the check-in button whether today's check-in is still open (status true) or done.
 */
final class TaskAdapter$CheckInButtonHolder$2$1 implements Runnable {
    final TaskAdapter$CheckInButtonHolder$2 callback;
    final boolean status;
    final StatusBO statusBO;
    final SparseArray<String> rewardNames;

    TaskAdapter$CheckInButtonHolder$2$1(TaskAdapter$CheckInButtonHolder$2 callback, boolean status,
                                        StatusBO statusBO, SparseArray<String> rewardNames) {
        this.callback = callback;
        this.status = status;
        this.statusBO = statusBO;
        this.rewardNames = rewardNames;
    }

    @Override
    public final void run() {
        TaskAdapter.CheckInButtonHolder holder = this.callback.holder;
        if (this.status) {
            holder.checkInButton.setText(R.string.task_daily_btn_check_in);
            holder.checkInButton.setBackgroundResource(R.drawable.bg_btn_checkin);
            // Enabling here undoes the setEnabled(false) that bind() applies while the status
            // request is pending.
            holder.checkInButton.setEnabled(true);
        } else {
            holder.checkInButton.setText(R.string.task_daily_btn_checked_in);
            holder.checkInButton.setBackgroundResource(R.drawable.bg_btn_checkin_gray);
            holder.checkInButton.setEnabled(false);
        }
    }
}
