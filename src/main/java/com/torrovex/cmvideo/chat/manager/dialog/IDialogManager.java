/*
 * Contract a dialog uses to hand its show and dismiss to the room's manager. Each Priority carries
 * a rank: NO_LIMIT the largest int, HIGH 2 and LOW 1.
 */
package com.torrovex.cmvideo.chat.manager.dialog;

/**
 * Manage the dialogs shown in a live room.
 */
public interface IDialogManager {

    void showDialog(MemoryDialog dialog);

    void dismissDialog(MemoryDialog dialog);

    interface OnBottomEntryDialogListener {

    }

    enum Priority{
        NO_LIMIT(Integer.MAX_VALUE), HIGH(2), LOW(1);
        private int mPriority;
        Priority(int priority){
            mPriority = priority;
        }
    }
}
