/*
 * Receives task counts from ReportWatchPresenter and shows them as a percentage on the player's
 * floating progress view, arming its pulse.
 */
package com.cmcm.cmlive.activity.fragment;

import android.text.TextUtils;

import com.cmcm.pullnew.presenter.ReportWatchPresenter;

import org.jetbrains.annotations.NotNull;

final class ReportWatchCallback implements ReportWatchPresenter.IReportWatchView {
    final CMVideoPlayerActivity activity;

    ReportWatchCallback(CMVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void updateTaskStatus(@NotNull int logger, @NotNull String find, @NotNull String input) {
        try {
            if (TextUtils.isEmpty(find) || TextUtils.isEmpty(input)) {
                return;
            }
            if (activity.isFinish2() || activity.isDestroyed()) {
                return;
            }
            int alpha = Integer.parseInt(find);
            int Beta = Integer.parseInt(input);
            // Armed before the range check, so a type other than 2 arms the pulse even when the
            // counts are rejected.
            activity.progressPending = logger != 2;
            if (alpha < 0 || Beta <= 0) {
                return;
            }
            // Integer percent, e.g. 2 of 3 gives 66 and 3 of 3 gives 100.
            int d = alpha * 100 / Beta;
            activity.updateProgress(logger, d);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showToast2(@NotNull String msg) {
    }
}
