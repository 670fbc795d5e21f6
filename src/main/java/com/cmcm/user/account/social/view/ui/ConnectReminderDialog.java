/*
 * Shows a reminder dialog whose body text is rendered from an HTML string resource and which
 * ignores touches outside it. The close icon only dismisses it, while the button opens
 * SnsConnectActivity first and then dismisses. Both click paths clear the static reminderShown
 * flag.
 */
package com.cmcm.user.account.social.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.social.view.activity.SnsConnectActivity;

public class ConnectReminderDialog extends Dialog implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance in the process. This class only ever sets it to
     * false.
     */
    public static boolean reminderShown;

    protected ConnectReminderDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_reminder);
        ImageView closeImg = (ImageView) findViewById(R.id.close_img);
        TextView disText = (TextView) findViewById(R.id.dis_text);
        TextView button = (TextView) findViewById(R.id.button);

        disText.setText(Html.fromHtml(getContext().getString(R.string.connect_remind_dialog_content)));
        // Outside touches are ignored, so the dialog closes through the click handlers, which also
        // reset reminderShown.
        setCanceledOnTouchOutside(false);

        closeImg.setOnClickListener(this);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_img:
                reminderShown = false;
                this.dismiss();
                break;
            case R.id.button:
                SnsConnectActivity.launch(getContext());
                reminderShown = false;
                this.dismiss();
                break;
        }
    }
}
