/*
 * Runs after a check-in to give the check-in button its checked-in text and background and to
 * record any bonus star on the account. It then notifies the adapter's star listener, if one is
 * set. Last, it either shows a limit toast or builds the coin reward dialog for the stored
 * position.
 */
package com.cmcm.user.task;

import android.app.Dialog;
import android.content.DialogInterface;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.checkin.presenter.bo.CheckInBO;
import com.cmcm.user.checkin.view.dialog.CoinExpDialog;
import com.torrovex.cmvideo.chat.util.CustomToast;

final class TaskAdapter$CheckInButtonHolder$4 implements Runnable {
    final TaskAdapter.CheckInButtonHolder holder;
    final CheckInBO checkIn;
    final int position;

    TaskAdapter$CheckInButtonHolder$4(TaskAdapter.CheckInButtonHolder checkInButtonHolder, CheckInBO checkInBO, int i) {
        this.holder = checkInButtonHolder;
        this.checkIn = checkInBO;
        this.position = i;
    }

    @Override
    public final void run() {
        this.holder.checkInButton.setText(R.string.task_daily_btn_checked_in);
        this.holder.checkInButton.setBackgroundResource(R.drawable.bg_btn_checkin_gray);
        this.holder.checkInButton.setTextColor(1308622847);
        // A bonusType of 0 leaves the account's star untouched; any other value is passed to
        // setStar.
        if (this.checkIn.bonusType != 0) {
            AccountManager.getInstance().setStar(this.checkIn.bonusType);
        }
        if (this.holder.adapter.starChangeListener != null) {
            this.holder.adapter.starChangeListener.onStarChanged();
        }
        // Only a reached limit with zero coins ends in the toast; a reached limit with coinReward
        // 5 still goes on to the dialog.
        if (this.checkIn.limitReached == 1 && this.checkIn.coinReward == 0) {
            CustomToast.show(this.holder.adapter.context, R.string.task_star_done_limit, 1000);
            return;
        }
        Dialog dialog = CoinExpDialog.createDialog(this.holder.adapter.context, this.position, this.checkIn.coinReward, 1);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
            }
        });
        // The dialog is always built, but it is only shown when the holder's canShowDialog allows
        // it.
        if (this.holder.canShowDialog()) {
            dialog.show();
        }
    }
}
