/*
 * Records selected crashes so they can be sent later as feedback. A lazily created singleton keeps
 * the application context and exposes a crash listener. When the crash text contains either of two
 * marker strings, the listener reports a tracer event, writes the stack trace to one fixed file in
 * the dump directory's crash/temp folder and sets a report_name flag in a private preferences
 * file. ReportTask reads that flag and file through this singleton's context and preferences
 * fields, so the folder, file name, preference file name and key must match in both classes.
 */
package com.cmcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alterel.base.crash.MyCrashHandler;
import com.cm.crash.Commons;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.util.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

//@formatter:off
public class ExceptionHandlerMangaer {
    public Context context;

    public static ExceptionHandlerMangaer instance;

    public SharedPreferences preferences;

    private ExceptionHandlerMangaer() {
        context = BloodEyeApplication.getInstance();
    }

    public static synchronized ExceptionHandlerMangaer getInstance() {
        if (instance == null) {
            instance = new ExceptionHandlerMangaer();
        }
        return instance;
    }

    public MyCrashHandler.CrashListener crashListener = new MyCrashHandler.CrashListener() {
        @Override
        public void onCrashHandled(final String s, Throwable throwable, String exceptionDump) {
            new StringBuilder("  1111  exception dump = ").append(exceptionDump).append("  s = ").append(s);
            LogUtils.log();
            // Crashes whose text holds neither marker, or a null s, pass through with nothing
            // written.
            if ((s != null) && (s.contains("1785576886") || s.contains("1708917054"))) {
                //写日志
                new BaseTracerCacheImpl("shorts_130001")
                        .set("path", s)
                        .set("status", 11)
                        .set("reason", Log.getStackTraceString(throwable))
                        .set("downtime", 0)
                        .set("downsize", 0)
                        .set("alltime", 0)
                        .set("contime", 0)//连接网络时间
                        .set("dnsip", "")
                        .set("pinggoogle", 0)
                        .set("userid2", "")
                        .report();

                // The folder must exist before the FileWriter opens the file; if it cannot be
                // created, that shows up as an exception caught below.
                String basedir = Commons.getDumpDirectory() + "crash/temp";
                File dir = new File(basedir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Each recorded crash overwrites this same file, so only the latest trace waits to
                // be sent.
                File feedback = new File(Commons.getDumpDirectory() + "crash/temp", "1785576886");
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(feedback);
                    fileWriter.write(Log.getStackTraceString(throwable));
                    fileWriter.flush();
                    //修改状态为需要上报
                    preferences = context.getSharedPreferences("exception_1785576886", context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("report_name", true);//标记为需要上报
                    editor.commit();
                    preferences.getBoolean("report_name", false);
                    LogUtils.log();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != fileWriter) {
                        try {
                            fileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This pause runs whether or not the write succeeded and delays the return to the
                // crash handler.
                try {
                    Thread.sleep(600);
                } catch (Exception ex) {

                }
            }
        }
    };
}
