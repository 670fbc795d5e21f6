/*
 * Host bonus dialog: a bottom-anchored alert built from the host_bonus_layout view. It passes user
 * choices to a HostBonusInterface, which the separate cancel and confirm listeners call before
 * they dismiss the dialog. A click on this class's own onClick confirms without dismissing.
 * refreshGold shows the current account's gold in goldText once a text view has been assigned.
 */
package com.torrovex.cmvideo.chat.gift;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.ixvatra.security.util.MyAlertDialog;

public class HostBonusDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private Context context;
    public View contentView;
    public MyAlertDialog dialog;
    public TextView goldText;
    HostBonusInterface listener;

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }

    /**
     * Calls onConfirm but leaves the dialog open, unlike HostBonusConfirmListener.
     */
    @Override
    public void onClick(View v) {
        this.listener.onConfirm();
    }

    public interface HostBonusInterface {
        void onCancel();

        void onConfirm();
    }

    /**
     * The dialog is fully built here but not shown; a touch outside it cancels it.
     */
    public HostBonusDialog(Context context, HostBonusInterface listener) {
        MyAlertDialog.Builder builder;
        this.context = context;
        this.listener = listener;
        builder = new MyAlertDialog.Builder(this.context, R.style.hostBonusDialog);
        this.contentView = LayoutInflater.from(this.context).inflate(R.layout.host_bonus_layout, null);
        builder.setView(this.contentView).setViewWithoutPadding(this.contentView);
        this.dialog = builder.create();
        this.dialog.setBottomGravity();
        this.dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Does nothing while goldText is null, which it is until a caller assigns a view.
     */
    public final void refreshGold() {
        if (this.goldText != null) {
            this.goldText.setText("" + AccountManager.getInstance().getCurrentAccount().gold);
        }
    }

    /**
     * False when no dialog exists; otherwise reports the dialog's current visibility.
     */
    public final boolean isShowing() {
        if (this.dialog == null) {
            return false;
        }
        return this.dialog.isShowing();
    }

    public final void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
