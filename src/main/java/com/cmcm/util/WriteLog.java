/*
 * Static log-to-file settings: a tag, a US-locale timestamp format, a time taken at class load,
 * and a path.
 */
package com.cmcm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WriteLog{
    private static String logTag = "LogToFile";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.US);
    private static Date lastTime = new Date();
    private static String logFilePath;


}
