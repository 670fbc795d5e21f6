/*
 * Finishes one named resource download, whatever its outcome. Any state other than 1000 deletes
 * that name's json file from the downloads directory. The name is then removed from the helper's
 * in-progress set, and the callback is always invoked, so waiters are released on failure too.
 */
package com.cmcm.milliondance.util;

import com.torrovex.push.http.Download;

import java.io.File;

public final class ResDownloadObserver implements Download.DownloadObserver {

    final MillionDanceResDownloadHelper helper;

    final String name;

    final MillionDanceResDownloadHelper.Callback callback;

    public ResDownloadObserver(MillionDanceResDownloadHelper helper, String name, MillionDanceResDownloadHelper.Callback callback) {
        this.helper = helper;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final void onStateChanged(int downloadId, int state, Object result) {
        // anything but 1000 is a failed download, so drop the partial json
        if (state != 1000) {
            final File jsonFile = MillionDanceResDownloadHelper.getJsonFile(name);
            if (jsonFile != null && jsonFile.exists() && jsonFile.isFile()) {
                jsonFile.delete();
            }
        }
        // The set may never have been created, so removal is skipped rather than failing.
        if (helper.downLoadList != null) {
            helper.downLoadList.remove(name);
        }
        // callback is used without a null check, so it must be supplied.
        callback.onComplete();
    }
}
