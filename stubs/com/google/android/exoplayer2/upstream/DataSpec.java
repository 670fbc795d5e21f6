// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): which bytes of which resource to read.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long absoluteStreamPosition;
    public final long length;
    public final String key;

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.length = length;
        this.key = key;
    }
}
