package com.cmcm.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.cmcm.shorts.R;

/**
 * Asks before a video plays on a mobile network. Both buttons hand their click to
 * clickListener; the caller tells them apart by id (txt_cancel, txt_watch).
 */
public class WatchAlertDialog extends Dialog implements View.OnClickListener {

    public View.OnClickListener clickListener;

    public WatchAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_watch_alert);
        findViewById(R.id.txt_cancel).setOnClickListener(this);
        findViewById(R.id.txt_watch).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        } else {
            dismiss();
        }
    }
}
