// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): told of each transfer's start, bytes and end.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
