// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): picks tracks by bandwidth.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    public static final class Factory {
        final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
