/*
 * Per-user video state: the uid, a soft reference to the user's SurfaceView that the garbage
 * collector may clear, a status and a volume.
 */
package com.cmcm.match.ui;

import android.view.SurfaceView;

import java.lang.ref.SoftReference;

public class VideoStatusData {
    public int uid;
    public SoftReference<SurfaceView> view;
    public int status;
    public int volume;

    @Override
    public String toString() {
        // uid is printed as unsigned, so -1 shows as 4294967295.
        return "VideoStatusData{"
                + "mUid=" + (uid & 0xFFFFFFFFL)
                + ", mView=" + view
                + ", mStatus=" + status
                + ", mVolume=" + volume
                + '}';
    }
}
