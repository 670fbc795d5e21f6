/*
 * Shows a full-width sheet at the bottom of the screen offering reply, delete and cancel for one
 * comment, and reports the chosen action through Callback. All setup happens in the constructor:
 * it inflates the layout, sizes the window, wires the three buttons to this class, hides one
 * button according to mode, and shows itself if the host activity is still alive. onClick passes
 * the stored comment to the matching callback method and dismisses for every button, so one tap
 * always closes the sheet.
 */
package com.cmcm.dynamic.view.widget;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.shorts.R;

public class OperationDialog extends Dialog implements View.OnClickListener {
    private TextView replyView = null;
    private TextView deleteView = null;
    private TextView cancelView = null;
    private int mode = 2;
    private CommentBO comment = null;
    private Callback callback = null;
    private BaseActivity activity = null;

    public interface Callback {
        void onDelete(CommentBO bo);
        void onReply(CommentBO bo);
    }

    /**
     * Mode 1 hides reply, leaving delete. Mode 2 hides delete, leaving reply. Any other value
     * keeps both buttons.
     */
    public OperationDialog(BaseActivity context, int mode, CommentBO comment, Callback callback) {
        super(context, R.style.PhoneEmailDialog);
        activity = context;
        this.mode = mode;
        this.comment = comment;
        this.callback = callback;
        // This has to come before setContentView, because the platform refuses window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_comment_operation);
        super.setCanceledOnTouchOutside(true);

        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height pins the sheet across the
        // full screen width at the bottom edge, only as tall as its buttons.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        replyView = (TextView) findViewById(R.id.txt_reply);
        replyView.setOnClickListener(this);

        deleteView = (TextView) findViewById(R.id.txt_delete);
        deleteView.setOnClickListener(this);

        cancelView = (TextView) findViewById(R.id.txt_cancel);
        cancelView.setOnClickListener(this);
        if (this.mode == 1) {
            replyView.setVisibility(View.GONE);
        }
        else if (this.mode == 2) {
            deleteView.setVisibility(View.GONE);
        }
        // Skips show() when the activity is finishing, since showing a dialog on a finishing
        // activity's window can throw.
        if (activity != null && !activity.isFinishing()) {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_cancel:
                dismiss();
                break;
            case R.id.txt_delete:
                // The callback is optional; the dialog is dismissed whether or not one is set.
                if (this.callback != null) {
                    callback.onDelete(this.comment);
                }
                dismiss();
                break;
            case R.id.txt_reply:
                if (this.callback != null) {
                    callback.onReply(this.comment);
                }
                dismiss();
                break;
            default:break;
        }
    }
}
