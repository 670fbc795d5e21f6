/*
 * Shows the Instagram-not-installed toast only while ShareMgr's fragment is attached to an
 * activity, then clears direct-share state through resetDirectShare whether or not the toast
 * appeared.
 */
package com.cmcm.shorts.utils;

import android.widget.Toast;

import com.cmcm.shorts.R;

final class InstagramFallbackTask implements Runnable {
    final ShareMgr shareMgr;

    InstagramFallbackTask(final ShareMgr shareMgr) {
        this.shareMgr = shareMgr;
    }

    @Override
    public final void run() {
        if (!(this.shareMgr.fragment == null || this.shareMgr.fragment.getActivity() == null)) {
            Toast.makeText(this.shareMgr.fragment.getActivity(), R.string.share_error_instagram_not_install, Toast.LENGTH_SHORT).show();
        }
        this.shareMgr.resetDirectShare();
    }
}
