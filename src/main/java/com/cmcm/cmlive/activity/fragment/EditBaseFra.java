/*
 * Base for fragments in the video editing flow. It reaches the host activity (`act`) for its
 * presenter, edit helper, processor and playback flags. Each accessor returns null, false or does
 * nothing when the host is not the expected activity type. It also provides a confirm dialog that
 * calls the `onConfirmed` hook and then closes the fragment, plus empty processor-listener
 * callbacks for subclasses to override.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;

import com.cmcm.cmlive.activity.PublishShortVideoActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.user.fra.BaseFra;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.util.MediaEditHelper;

public class EditBaseFra extends BaseFra implements Processor.InfoListener {
    public boolean dirty;
    public boolean enabled = true;
    /**
     * Both the dialog's positive button and `finishEditing` end here, asking `VideoEditActivity`
     * to close the current fragment.
     */
    protected void refreshEditActivity() {
        if (act != null && act instanceof VideoEditActivity) {
            ((VideoEditActivity) act).closeFragment();
        }
    }
    protected final BgmPresenter getBgmPresenter() {
        if (act != null && act instanceof VideoEditActivity) {
            return ((VideoEditActivity) act).bgmPresenter;
        }
        return null;
    }

    /**
     * Unlike the other accessors, this one also serves `PublishShortVideoActivity`, through its
     * getter.
     */
    protected final MediaEditHelper getMediaEditHelper() {
        if (act != null && act instanceof VideoEditActivity) {
            return ((VideoEditActivity) act).mediaEditHelper;
        } else if (act != null && act instanceof PublishShortVideoActivity) {
            return ((PublishShortVideoActivity) act).getMediaEditHelper();
        }
        return null;
    }

    protected final Mp4InputProcessor getMp4Processor() {
        if (act != null && act instanceof VideoEditActivity) {
            return ((VideoEditActivity) act).mp4Processor;
        }
        return null;
    }

    public Dialog confirmDialog;
    /**
     * Stores the paused flag and sets the play state to 2 on `VideoEditActivity`; any other host
     * is ignored.
     */
    protected void setActivityState(boolean pause) {
        if (act != null && act instanceof VideoEditActivity) {
            ((VideoEditActivity) act).playerPaused = pause;
            ((VideoEditActivity) act).playState = 2;
        }
    }

    public void onPrepare() {
    }

    protected void onEditStart2() {
    }

    /**
     * Returns whatever `togglePlay()` returns on `VideoEditActivity`, so calling it also toggles
     * playback; any other host gives false.
     */
    protected boolean hasEdits() {
        if (act != null && act instanceof VideoEditActivity) {
            return ((VideoEditActivity) act).togglePlay();
        }
        return false;
    }

    /**
     * Shows nothing if the activity is not alive. The dismiss listener clears `confirmDialog`, so
     * the field is non-null only while a dialog is showing.
     */
    protected final void showConfirmDialog(int msgResId, int positiveBtnResId, int negativeBtnResId) {
        if (!isActivityAlive()) {
            return;
        }
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(act);
        builder.setMessage(msgResId);
        builder.setPositiveButton(positiveBtnResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The subclass hook runs before the fragment is closed, so its changes are applied
                // first.
                EditBaseFra.this.onConfirmed();
                refreshEditActivity();
            }
        });
        builder.setNegativeButton(negativeBtnResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
            }
        });
        confirmDialog = builder.create();
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                confirmDialog = null;
            }
        });
        confirmDialog.show();
    }

    protected void onConfirmed() {
    }

    public final void finishEditing() {
        refreshEditActivity();
    }

    @Override
    public void onProcessorReady() {

    }

    @Override
    public void onProcessorError(int code, String msg) {

    }

    @Override
    public void onProcessorDestroyed() {

    }

    @Override
    public void onProgress(long duration, long total) {

    }

    @Override
    public void onProcessorQosStats(Processor.QosStats stats) {

    }
}
