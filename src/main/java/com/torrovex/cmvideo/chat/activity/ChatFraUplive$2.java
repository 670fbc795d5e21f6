/*
 * Click handler for screen recording. It reports the record operation, then, when a ScreenRecorder
 * exists and media projection is supported, asks the system for screen capture permission with
 * request code 4660. The user's answer arrives through the activity's onActivityResult. If no
 * activity can handle the capture intent, the error is logged and a failure toast is shown.
 */
package com.torrovex.cmvideo.chat.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.widget.Toast;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.util.ScreenRecorder;
import com.torrovex.cmvideo.chat.view.RecordDialog;

final class ChatFraUplive$2 implements View.OnClickListener {
    final ChatFraUplive fragment;

    ChatFraUplive$2(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onClick(View v) {
        RecordDialog.reportRecordOp(1, this.fragment.vid, AccountManager.getInstance().getUid(), 0L, 1, 2);
        try {
            // With no recorder, or no projection support, the click only sends the report.
            if (this.fragment.screenRecorder != null) {
                ScreenRecorder screenRecorder = this.fragment.screenRecorder;
                Activity activity = this.fragment.getActivity();
                if (ScreenRecorder.supportsMediaProjection()) {
                    // The MediaProjectionManager is looked up through the media projection system
                    // service name and kept on the recorder.
                    screenRecorder.projectionManager = (MediaProjectionManager) screenRecorder.context.getSystemService("media_projection");
                    activity.startActivityForResult(screenRecorder.projectionManager.createScreenCaptureIntent(), 4660);
                }
            }
        } catch (ActivityNotFoundException e) {
            KewlLiveLogger.log(e.toString());
            Toast.makeText(this.fragment.getActivity(), this.fragment.getActivity().getString(R.string.start_record_fail), Toast.LENGTH_SHORT).show();
        }

    }
}
