/*
 * Detects the soft keyboard from window resizes. attach registers a global layout listener on the
 * activity's decor view that compares the height of the visible display frame with the last stored
 * height. The first layout only stores a baseline. A drop of more than 300 pixels reports shown
 * and a rise of more than 300 reports hidden, each time updating the baseline. Smaller changes are
 * ignored and leave the baseline untouched, e.g. 1800 to 1100 reports shown, then back to 1800
 * reports hidden.
 */
package com.cmcm.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘弹出监听
 */
public class SoftKeyBoardListener {

    public View decorView;
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            int displayHeight = rect.height();
            if (lastDisplayHeight == 0) {
                lastDisplayHeight = displayHeight;
                return;
            }
            if (lastDisplayHeight == displayHeight) {
                return;
            }
            if (lastDisplayHeight - displayHeight > 300) {
                if (changeListener != null) {
                    changeListener.onKeyboardShown();
                }
                lastDisplayHeight = displayHeight;
            } else if (displayHeight - lastDisplayHeight > 300) {
                if (changeListener != null) {
                    changeListener.onKeyboardHidden();
                }
                lastDisplayHeight = displayHeight;
            }
        }
    };
    int lastDisplayHeight;
    private OnSoftKeyBoardChangeListener changeListener;

    /**
     * A null activity leaves decorView null and registers nothing, so the listener never fires.
     */
    private SoftKeyBoardListener(Activity activity) {
        if (activity != null) {
            decorView = activity.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public static SoftKeyBoardListener attach(Activity activity, OnSoftKeyBoardChangeListener listener){
        SoftKeyBoardListener softKeyBoardListener = new SoftKeyBoardListener(activity);
        softKeyBoardListener.changeListener = listener;
        return softKeyBoardListener;
    }

    public interface OnSoftKeyBoardChangeListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
