// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): the cache folder. Nothing is stored in it by
// this stand-in: reads go to the upstream source.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache {
    final File cacheDir;
    final CacheEvictor evictor;

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        cacheDir.mkdirs();
    }
}
