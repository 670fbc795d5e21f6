/*
 * A plain guide dialog with two buttons; both buttons dismiss it, and so does the back button
 * since it is cancelable.
 */
package com.cmcm.game.voice.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cmcm.shorts.R;

public class VoiceGuideDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {

    public interface OnVoteClickListener {
    }

    OnVoteClickListener voteListener;

    protected VoiceGuideDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById can find the two buttons.
        setContentView(R.layout.voice_guide_layout);
        findViewById(R.id.vote_now).setOnClickListener(this);
        findViewById(R.id.vote_ignore).setOnClickListener(this);
        setOnShowListener(this);
        
        setCancelable(true);
        Window window = getWindow();
        // The window attributes are read and written back unchanged.
        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
    }

    @Override
    public void onShow(DialogInterface dialog) {

    }

    @Override
    public void onClick(View v) {
        // vote_now and vote_ignore both do nothing but dismiss.
        switch (v.getId()) {
            case R.id.vote_now:
                dismiss();
                break;
            case R.id.vote_ignore:
                dismiss();
                break;
        }
    }
}
