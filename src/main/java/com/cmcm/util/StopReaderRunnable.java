/*
 * Stops the handler's reader when it is set; the handler itself must be non-null.
 */
package com.cmcm.util;

public final class StopReaderRunnable implements Runnable {
    final Mp3Util.Mp3UtilHandler hander;

    public StopReaderRunnable(Mp3Util.Mp3UtilHandler hander) {
        this.hander = hander;
    }

    @Override
    public final void run() {
        if (hander.reader != null) {
            hander.reader.stop();
        }
    }
}
