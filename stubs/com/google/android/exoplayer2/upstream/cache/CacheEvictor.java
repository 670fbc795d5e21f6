// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): decides which cached spans go.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}
