// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): something the player can prepare.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
