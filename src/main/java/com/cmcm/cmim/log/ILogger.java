package com.cmcm.cmim.log;

/**
 * Where the IM client writes its log lines.
 */
public interface ILogger {

    void info(String tag, String msg);

    void error(String tag, String error);

    void debug(String tag, String msg);

    /** A plain log line, at info level. */
    default void log(String tag, String msg) {
        info(tag, msg);
    }
}
