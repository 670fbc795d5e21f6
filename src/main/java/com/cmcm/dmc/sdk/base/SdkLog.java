/*
 * Logging helpers whose work depends on the debug flag in SdkEnvironment.
 */
package com.cmcm.dmc.sdk.base;

import android.text.TextUtils;

/**
 * Log helpers whose output is disabled; messages are at most formatted.
 */
public class SdkLog
{
    private static final String TAG = "DMC";

    public static void logDebug(String tag, String content)
    {
        // Empty or null content returns early.
        if (TextUtils.isEmpty(content))
            return;

        boolean debug = SdkEnvironment.debugEnabled;
    }

	/**
	 * With debugging on, formats the message and then prefixes the tag, e.g. tag "X", format "%d
	 * items", argument 3 gives "[X] 3 items".
	 */
	public static void logFormatted(String tag, String format, Object... fmtArgs)
    {
		if (TextUtils.isEmpty(format))
            return;

        boolean debug = SdkEnvironment.debugEnabled;
        if (debug)
        {
			try
            {
                // A format and argument mismatch throws an IllegalFormatException, which the empty
                // catch swallows.
                String content = String.format(format, fmtArgs);

                String msg = String.format("[%s] %s", tag, content);
            } catch (Exception e) {
        	
            }
        }
    }

    /**
     * Same as logFormatted but without a tag; formatting happens only when debugging is on.
     */
    public static void logMessage(String format, Object... fmtArgs)
    {
        if (TextUtils.isEmpty(format))
            return;

        boolean debug = SdkEnvironment.debugEnabled;
        if ((debug) )
        {
            try {
                String msg = String.format(format, fmtArgs);
            } catch (Exception e) {
            }
        }
    }
}
