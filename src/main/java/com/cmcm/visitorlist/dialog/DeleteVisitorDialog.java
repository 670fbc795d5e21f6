/*
 * Bottom-anchored, full-width dialog that deletes one visitor by uid or cancels. Tapping delete
 * queues a VisitorDeleteMsg through HttpManager and dismisses at once. When the request answers,
 * the result goes to the main thread, which shows a success or failure toast and, on result 1
 * only, runs deleteCallback.
 */
package com.cmcm.visitorlist.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.visitorlist.msg.VisitorDeleteMsg;

/**
 *  删除访客弹窗
 */

public class DeleteVisitorDialog extends Dialog implements View.OnClickListener {

    private String visitorUid;

    /**
     * Optional hook set by the caller. It is read only when the delete reply arrives, and it is
     * run only when the result is 1.
     */
    public Runnable deleteCallback;

    public DeleteVisitorDialog(@NonNull Context context, String visitorUid) {
        this(context);
        this.visitorUid = visitorUid;
    }

    /**
     * Private, so a dialog is built only through the public constructor that also sets the visitor
     * uid.
     */
    private DeleteVisitorDialog(Context context) {
        super(context, R.style.PhoneEmailDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_visitor_delete);

        // Gravity BOTTOM with zero offsets and MATCH_PARENT width pins the dialog to the bottom
        // edge across the full width, as tall as its content.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0 ;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        findViewById(R.id.visitor_dialog_delete_container).setOnClickListener(this);
        findViewById(R.id.visitor_dialog_cancel_container).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break after the request is queued, so control falls into the cancel case
            // and the dialog dismisses without waiting for the reply.
            case R.id.visitor_dialog_delete_container:
                VisitorDeleteMsg msg = new VisitorDeleteMsg(visitorUid, new AsyncActionCallback() {
                    @Override
                    public void onResult(final int result, Object obj) {
                        // The toasts and deleteCallback are posted to the main thread, whatever
                        // thread delivers the result.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result == 1) {
                                    Toast.makeText(getContext(), R.string.visitor_dialog_delete_success, Toast.LENGTH_SHORT).show();
                                    if (deleteCallback != null) {
                                        deleteCallback.run();
                                    }
                                } else {
                                    Toast.makeText(getContext(), R.string.visitor_dialog_delete_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                HttpManager.getInstance().add(msg);
            case R.id.visitor_dialog_cancel_container:
                dismiss();
                break;
        }
    }
}
