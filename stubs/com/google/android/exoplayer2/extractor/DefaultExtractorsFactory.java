// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): the container formats to read.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
