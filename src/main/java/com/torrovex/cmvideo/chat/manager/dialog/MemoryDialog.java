/*
 * An Android Dialog that sends show and dismiss through the room's dialog manager when it is built
 * on a context wrapping a live context, and otherwise acts as a plain Dialog. Its own dismiss
 * listener stays installed on the base class, and a caller's listener is stored and called first
 * from it. The listener then reaches Dialog's private show, dismiss and cancel Message fields by
 * reflection and recycles each one. It also clears each field unless CommonConflict.hasConflictA
 * is set, so the dialog lets go of those messages.
 */
package com.torrovex.cmvideo.chat.manager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.support.annotation.NonNull;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.torrovex.cmvideo.chat.manager.ILiveContext;
import com.torrovex.cmvideo.chat.manager.ILiveContextWrapper;

import java.lang.reflect.Field;

/**
 * Releases the dialog's pending messages via reflection on dismiss to avoid memory leaks.
 */
public class MemoryDialog extends Dialog {

    private IDialogManager dialogManager = null;
    /**
     * Caller-supplied listener, kept here because the override of setOnDismissListener does not
     * reach the base class.
     */
    private DialogInterface.OnDismissListener userDismissListener = null;
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public final void onDismiss(DialogInterface dialog) {
            if (userDismissListener != null) {
                userDismissListener.onDismiss(dialog);
            }
            try {
                // Each of the three fields has its own try block, so a field missing on some
                // platform build skips only that field.
                Field field = Dialog.class.getDeclaredField("mDismissMessage");
                field.setAccessible(true);
                Message m = (Message) field.get(MemoryDialog.this);
                if (m != null) {
                    try {
                        // A failure in recycle is logged, and the field is still cleared below.
                        m.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // While hasConflictA is true, the field keeps its now-recycled message.
                if (!CommonConflict.hasConflictA)
                field.set(MemoryDialog.this, null);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            try {
                Field field = Dialog.class.getDeclaredField("mShowMessage");
                field.setAccessible(true);
                Message m = (Message) field.get(MemoryDialog.this);
                if (m != null) {
                    try {
                        m.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!CommonConflict.hasConflictA)
                field.set(MemoryDialog.this, null);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            try {
                Field field = Dialog.class.getDeclaredField("mCancelMessage");
                field.setAccessible(true);
                Message m = (Message) field.get(MemoryDialog.this);
                if (m != null) {
                    try {
                        m.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!CommonConflict.hasConflictA)
                field.set(MemoryDialog.this, null);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    };

    protected boolean dismissed = false;

    public MemoryDialog(@NonNull Context context) {
        super(context, R.style.cashDialogStyle);
        // Installed through super because this class's own override only stores a caller listener.
        super.setOnDismissListener(dismissListener);
        if (context instanceof ILiveContextWrapper) {
            ILiveContext liveContext = ((ILiveContextWrapper) context).getLiveContext();
            if (liveContext != null) {
                // Stays null if the context is not a wrapper or has no live context; show and
                // dismiss then act directly on the dialog.
                dialogManager = (IDialogManager) liveContext.getManager("MANAGER_DIALOG");
            }
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Does not call super, so the cleanup listener stays in place and runs this listener
        // before its own work.
        this.userDismissListener = listener;
    }

    @Override
    public void show() {
        if (dialogManager != null) {
            dialogManager.showDialog(this);
        } else {
            showDirectly();
        }
    }

    public final void showDirectly() {
        // Reinstalls the cleanup listener before every direct show.
        super.setOnDismissListener(dismissListener);
        super.show();
    }

    @Override
    public void dismiss() {
        if (dialogManager != null) {
            // The manager dismisses the dialog at once and takes it out of its list later, on the
            // main thread.
            dialogManager.dismissDialog(this);
        } else {
            super.dismiss();
        }
    }

    public final void dismissDirectly() {
        super.dismiss();
    }

    public final boolean isDismissed() {
        return dismissed;
    }
}
