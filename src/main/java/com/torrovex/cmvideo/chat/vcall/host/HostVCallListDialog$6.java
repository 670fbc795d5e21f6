/*
 * A Runnable that holds a list dialog and calls its updateList when run, so the redraw can be
 * posted to a handler.
 */
package com.torrovex.cmvideo.chat.vcall.host;

public final class HostVCallListDialog$6 implements Runnable {
    final HostVCallListDialog dialog;

    public HostVCallListDialog$6(HostVCallListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.dialog.updateList();
    }
}
