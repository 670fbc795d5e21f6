package com.cmcm.game.christmas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Base of the event dialogs. A dialog either closes without a result (click type 1) or hands
 * one on through deliverResult (click type 2), which closes it; the resolve listener is told
 * when it closes.
 */
public class ChristmasDialog<T> extends Dialog implements DialogInterface.OnDismissListener {

    private OnResolveListener resolveListener;
    private T result;
    private int clickType = 1;

    public ChristmasDialog(Context context, int themeResId) {
        super(context, themeResId);
        setOnDismissListener(this);
    }

    public void setOnResolveListener(OnResolveListener listener) {
        this.resolveListener = listener;
    }

    public T getResult() {
        return result;
    }

    public int getClickType() {
        return clickType;
    }

    protected void deliverResult(T result) {
        this.result = result;
        this.clickType = 2;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (resolveListener != null) {
            resolveListener.onResolve(this);
        }
    }
}
