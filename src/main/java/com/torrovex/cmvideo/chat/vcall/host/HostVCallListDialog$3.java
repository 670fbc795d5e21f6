/*
 * A Runnable that redraws the given list dialog by calling updateList. The switch handler posts it
 * to the main thread after clearing topUsers.
 */
package com.torrovex.cmvideo.chat.vcall.host;

final class HostVCallListDialog$3 implements Runnable {
    final HostVCallListDialog dialog;

    HostVCallListDialog$3(HostVCallListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.dialog.updateList();
    }
}
