/*
 * Sends a crash trace recorded by ExceptionHandlerMangaer as a feedback submission. When the
 * report_name flag in the shared preferences file is set, it builds a FeedbackInfo under a fixed
 * uuid and submits it through FeedbackManager: with the trace file attached and used as content if
 * that file exists and is non-empty, otherwise with the text "file error". Only a successful
 * submission of the file clears the flag and deletes the file, so a failed one is sent again the
 * next time this task runs.
 */
package com.cmcm;

import android.content.SharedPreferences;
import android.os.Build;

import com.cm.common.device.DeviceUtils;
import com.cm.crash.Commons;
import com.cmcm.debug.FormFile;
import com.cmcm.user.FeedbackManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.util.LogUtils;

import java.io.File;
import java.util.Locale;

final class ReportTask implements Runnable {
    final ExceptionHandlerMangaer manager;

    ReportTask(ExceptionHandlerMangaer mangaer) {
        manager = mangaer;
    }

    @Override
    public final void run() {
        // Loads the preferences through the manager and stores them on its shared field, so the
        // handler and this task use the same file.
        manager.preferences = manager.context.getSharedPreferences("exception_1785576886",
                manager.context.MODE_PRIVATE);
        boolean isReport = manager.preferences.getBoolean("report_name", false);//默认是false
        String basedir = Commons.getDumpDirectory() + "crash/temp";
        new StringBuilder("startReport_1785576886 TAG_DUMP_FILE_DIR = crash/temp+isReport = ").append(isReport)
                .append("basedir = ").append(basedir);
        LogUtils.log();
        if (isReport) {
            final File file = new File(Commons.getDumpDirectory() + "crash/temp", "1785576886");
            // A missing or empty file with the flag set leads to a plain-text notice instead of an
            // attachment; this branch leaves both the flag and the file as they are.
            if (!file.exists() || (file.length() <= 0)) {
                FeedbackManager.FeedbackInfo info = new FeedbackManager.FeedbackInfo();
                info.haveLog = false;
                info.uuid = "1785576886";
                info.sysVersion = String.valueOf(Build.VERSION.SDK_INT);
                info.sysLang = Locale.getDefault().getLanguage();
                info.type = "feedback";
                info.version = LoginDataHelper.getVersion();
                info.channel = 0;
                info.content = new String("file error");
                info.model = DeviceUtils.model;
                FeedbackManager.getInstance().submit(info, new AsyncActionCallback() {
                    @Override public void onResult(int error, Object value) {
                        new StringBuilder("startReport_1785576886 onResult = ").append(error == 1);
                        LogUtils.log();
                    }
                });
            } else {
                FeedbackManager.FeedbackInfo info = new FeedbackManager.FeedbackInfo();
                info.haveLog = false;
                info.logFile = new FormFile();
                info.logFile.file = file;
                info.logFile.fileName = "log";
                info.uuid = "1785576886";
                info.sysVersion = String.valueOf(Build.VERSION.SDK_INT);
                info.sysLang = Locale.getDefault().getLanguage();
                info.type = "feedback";
                info.version = LoginDataHelper.getVersion();
                info.channel = 0;
                // The file bytes are decoded with the platform default charset, so the trace is
                // sent both as content text and as the attached file.
                info.content = new String(info.logFile.readBytes());
                info.model = DeviceUtils.model;
                FeedbackManager.getInstance().submit(info, new AsyncActionCallback() {
                    @Override public void onResult(int error, Object value) {
                        new StringBuilder("startReport_1785576886 onResult = ").append(error == 1);
                        LogUtils.log();
                        // Only an error code of 1 counts as success; any other code keeps the flag
                        // and file for the next run.
                        if (error == 1) {
                            //提交成功
                            manager.preferences = manager.context.getSharedPreferences("exception_1785576886",
                                    manager.context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = manager.preferences.edit();
                            editor.putBoolean("report_name", false);//上报完成
                            editor.commit();
                            manager.preferences.getBoolean("report_name", false);
                            LogUtils.log();
                            // The file is deleted only after the flag is committed as false, so a
                            // later run never finds the flag still set with the file already gone.
                            file.delete();
                        }
                    }
                });
            }
        }
    }
}
