/*
 * Receives the check-in result, hands the status, StatusBO and reward names to a runnable posted
 * to the main thread, and clears the holder's checkingIn flag so a later check-in can start.
 */
package com.cmcm.user.task;

import android.util.SparseArray;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.checkin.presenter.CheckInPresenter;
import com.cmcm.user.checkin.presenter.bo.StatusBO;

final class TaskAdapter$CheckInButtonHolder$2 implements CheckInPresenter.OnCheckInListener {
    final TaskAdapter.CheckInButtonHolder holder;

    TaskAdapter$CheckInButtonHolder$2(TaskAdapter.CheckInButtonHolder checkInButtonHolder) {
        this.holder = checkInButtonHolder;
    }

    @Override
    public final void onCheckInResult(boolean status, StatusBO statusBO, SparseArray<String> rewardNames) {
        MainThreadHandler.post(new TaskAdapter$CheckInButtonHolder$2$1(this, status, statusBO, rewardNames));
        // The flag is cleared right after posting, not when the posted runnable runs, so it drops
        // before the UI update happens.
        this.holder.checkingIn = false;
    }
}
