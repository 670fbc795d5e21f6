/*
 * Shows a two-button confirmation over an AddActActivity: one button finishes that activity with a
 * result and reports a tracking event, and the other only closes the dialog.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.AddActActivity;
import com.cmcm.shorts.R;

public class AddActivityDialog extends Dialog {
    private TextView participateButton;
    private TextView returnButton;
    AddActActivity activity;

    /**
     * The context must be an AddActActivity, because it is cast to one and kept for both buttons'
     * callbacks; any other context throws a ClassCastException.
     */
    public AddActivityDialog(Context context) {
        this(context, (byte) 0);
        this.activity = (AddActActivity) context;
    }

    private AddActivityDialog(Context context, byte b) {
        super(context, R.style.christmasResultDialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.add_act_dialog_layout);
        setCanceledOnTouchOutside(false);
        this.participateButton = (TextView) findViewById(R.id.participate_in);
        this.returnButton = (TextView) findViewById(R.id.act_reutrn);
        this.participateButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Finishes the host activity first, then reports action 5 with activity id 0 under
                // the shorts_challenge_creat event.
                activity.finishWithResult();
                new BaseTracerImpl("shorts_challenge_creat").put("action", "5").put("activityid", "0").report();
            }
        });
        this.returnButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                activity.activityDialog.dismiss();
            }
        });
    }
}
