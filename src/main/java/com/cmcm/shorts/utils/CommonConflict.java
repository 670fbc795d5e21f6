package com.cmcm.shorts.utils;

/**
 * Build switches. This is the release build of the shorts app: no debug or test switches, the
 * default market (no conflict variant), the IM dispatch server rather than a fixed one.
 */
public class CommonConflict {

    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;
    public static final boolean isDebug = DEBUG;
    public static final boolean debugEnabled = DEBUG;
    public static final boolean debugMode = DEBUG;
    public static final boolean isTestMode = DEBUG;
    public static final boolean useQaServer = DEBUG;

    public static final boolean isShortsApp = true;

    /** Variants of the app for other markets; none of them is this build. */
    public static final boolean hasConflict = false;
    public static final boolean hasConflictA = false;
    public static final boolean hasConflictC = false;

    public static final boolean enabled = true;
    public static final boolean CMIM_ENABLED = true;
    public static final boolean useFixedServer = false;
}
