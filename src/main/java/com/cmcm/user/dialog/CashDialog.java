/*
 * Wraps a Dialog in a shared frame with a title close button and a bottom confirm button, and
 * subclasses drop their own layout into the middle. Callers construct it, call inflateContent with
 * their layout, then call show. Any dismissal reaches callBack.onDismissed through the listener
 * set in the constructor. The close button also clears the dialog field, after which show, dismiss
 * and findContentView do nothing and isShowing returns false.
 */
package com.cmcm.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class CashDialog {
    public interface CashDialogCallBack {
        void onConfirm();

        void onDismissed();
    }

    protected Dialog dialog;
    public CashDialogCallBack callBack;
    protected Context context;

    public CashDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.cashDialogStyle);
        // Outside taps dismiss the dialog without going through the confirm or close handlers.
        this.dialog.setCanceledOnTouchOutside(true);
        // The feature must be requested before content is set, which
        // inflateContent does later.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                if (callBack != null) {
                    callBack.onDismissed();
                }
            }
        });
    }

    public final Dialog inflateContent(int contentLayoutId) {
        // The common frame replaces any earlier content; the given layout is inflated and added
        // into its cash_dialog_content container.
        this.dialog.setContentView(R.layout.cash_dialog_common);
        View view = LayoutInflater.from(this.context).inflate(contentLayoutId, null);
        if (this.dialog != null) {
            FrameLayout layout = (FrameLayout) this.dialog.findViewById(R.id.cash_dialog_content);
            if (layout != null) {
                layout.addView(view);
            }
        }

        if (this.dialog != null) {
            this.dialog.findViewById(R.id.cash_dialog_title_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                        // Clearing the field turns later calls on this wrapper into no-ops, so the
                        // dialog cannot be shown again after it is closed.
                        dialog = null;
                    }
                }
            });
        }

        if (this.dialog != null) {
            this.dialog.findViewById(R.id.cash_dialog_bottom_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (dialog != null) {
                        // With a callback set, confirming leaves the dialog open, and the callback
                        // is responsible for dismissing it.
                        if (callBack != null) {
                            callBack.onConfirm();
                        } else {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }


        return this.dialog;
    }

    /**
     * Sets the confirm button to a fixed string; this only has an effect after inflateContent.
     */
    public final void setConfirmText() {
        if (this.dialog != null) {
            TextView text = (TextView) this.dialog.findViewById(R.id.cash_dialog_bottom_confirm);
            if (text != null) {
                text.setText(R.string.guide_paypal_dialog_button);
            }
        }

    }

    public final void show() {
        if (this.dialog != null) {
            this.dialog.show();
            Window window = this.dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // These are applied after show, once the
            // window exists.
            window.setGravity(Gravity.CENTER);
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

    }

    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

    }

    public final boolean isShowing() {
        // Returns false after the close button has cleared the dialog.
        return this.dialog != null && this.dialog.isShowing();
    }

    public final View findContentView(int id) {
        // Returns null if the close button has cleared the dialog or the id is not in the current
        // content.
        View view = null;
        if (this.dialog != null) {
            view = this.dialog.findViewById(id);
        }

        return view;
    }
}
