/*
 * Routes CMIM log calls into the app's live logger as "[tag] message" lines; errors are also
 * written raw through LogHelper.
 */
package com.torrovex.cmvideo.chat.cmim;

import com.cmcm.cmim.log.ILogger;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.LogHelper;

public class IMLogger implements ILogger {

    private static IMLogger instance;
    private static final Object lock = new Object();

    public static IMLogger getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new IMLogger();
            }

            return instance;
        }
    }

    private static String formatMessage(String tag, String msg) {
        // For example tag "cmim:client" and msg "x" give "[cmim:client] x".
        return "[" + tag + "] " + msg;
    }

    @Override
    public final void info(String tag, String msg) {
        KewlLiveLogger.log(formatMessage(tag, msg));
    }

    @Override
    public final void error(String tag, String error) {
        KewlLiveLogger.log(formatMessage(tag, error));
        // Errors go to both sinks, unlike info and debug.
        LogHelper.raw(tag, error);
    }

    @Override
    public final void debug(String tag, String msg) {
        KewlLiveLogger.log(formatMessage(tag, msg));
    }
}
