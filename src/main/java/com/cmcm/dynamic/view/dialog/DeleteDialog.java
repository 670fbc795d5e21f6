/*
 * Builds a bottom sheet dialog for deleting a feed entry, with a delete button and a cancel
 * button. The delete button calls `FeedPresenter.deleteFeed` with the feed id and, for `REPLAY`
 * feeds only, the resource id. The result goes to the caller's callback unchanged. Cancel only
 * dismisses. The delete click does not dismiss the dialog itself.
 */
package com.cmcm.dynamic.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.dynamic.presenter.FeedPresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;

public class DeleteDialog extends Dialog{
    /**
     * Held per dialog. createDialog sets it, and delete clicks send this dialog's value.
     */
    private String resourceId;

    /**
     * Private so that dialogs are only built through `createDialog`, with the
     * `TransparentBgDialog` style.
     */
    private DeleteDialog(Context context) {
        super(context, R.style.TransparentBgDialog);
    }
    
    public static Dialog createDialog(Context context, final FeedBO feed, final AsyncActionCallback callback) {
        // A null context yields a null dialog, so callers must check the result before showing it.
        if (context == null) {
            return null;
        }
        final DeleteDialog dialog = new DeleteDialog(context);

        // Android requires `requestWindowFeature` to run before `setContentView`; otherwise it
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_delete_dynamic);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Bottom gravity, zero offsets and full width pin the dialog to the screen's bottom edge.
        // Its height follows the content.
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        TextView deleteButton = (TextView)dialog.findViewById(R.id.delete_btn);
        TextView cancelButton = (TextView)dialog.findViewById(R.id.cancel_tv);
        // For example, a `REPLAY` feed sends its `resourceId`, while any other feed type sends "".
        dialog.resourceId = (feed.type == FeedBO.FeedType.REPLAY) ? feed.resourceId : ""; 

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedPresenter.getInstance().deleteFeed(feed.feedId, dialog.resourceId, new AsyncActionCallback() {
                    @Override
                    public void onResult(int resultCode, Object commentData) {
                        // `resultCode` and the data are passed through untouched.
                        callback.onResult(resultCode, commentData);
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
