package com.ralviria.recordlib.service.util;

/**
 * Told when a part of the recorder fails: the kind of source (1 audio, 2 video) and the code.
 */
public interface OnClientErrorListener {
    void onClientError(int errorType, int code);
}
