/*
 * Shows an award notice dialog built from the email-bind award layout. Its single button only
 * dismisses the dialog, and no result is reported back to whoever opened it.
 */
package com.cmcm.user.account.social.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class EmailBindAwardDialog extends Dialog  {
    public EmailBindAwardDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_email_bind_award);
        TextView btnAward = (TextView) findViewById(R.id.button);
        btnAward.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EmailBindAwardDialog.this.dismiss();
            }
        });
    }
}
