/*
 * Runs the shared startup work for one process: cloud configuration, analytics, the crash handler
 * and the native crash dumper. The main process also pulls remote config, schedules config work,
 * registers an event subscriber and queues a background service job. Other processes only
 * initialise cloud config. The static report listener is handed to the dumper, which asks it
 * whether to report and upload native crash dumps. A failed upload asks the dumper to report again
 * later with the same listener.
 */
package com.cmcm.startup.task;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.app.infoc.ChannelUtils;
import com.app.infoc.InfoCommonImpl;
import com.app.infoc.MainJobService;
import com.alterel.base.crash.MyCrashHandler;
import com.alterel.base.crash.util.system.ConflictCommons;
import com.alterel.base.crash.util.system.ProductId;
import com.cm.common.runtime.ApplicationDelegate;
import com.cm.crash.RuntimeCheck;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.CrashDependence;
import com.cmcm.ExceptionHandlerMangaer;
import com.cmcm.cmim.CMIMNetworkHelper;
import com.cmcm.cmim.uploader.CMIMUploadListener;
import com.cmcm.cmim.uploader.CMIMUploaderContext;
import com.cmcm.cmim.uploader.CMIMUploaderHelper;
import com.cmcm.cmim.utils.Base64Utils;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.utils.cloudconfig.ConfigHolder;
import com.cmcm.shorts.utils.cloudconfig.InnerCallBackImpl;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.BugTracerImpl;
import com.cmcm.util.CMCDumper;
import com.ijinshan.cloudconfig.callback.InnerCallBackHelper;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfig;
import com.ijinshan.cloudconfig.deepcloudconfig.PullCloudConfig;
import com.ijinshan.cloudconfig.init.CloudConfigEnv;
import com.ralviria.recordlib.service.util.LogHelper;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.io.UnsupportedEncodingException;

public class CommonTask extends BaseTask {
    /**
     * One listener is shared by every task and by its own upload callback, so a failed upload can
     * schedule another report with this same object.
     */
    static CMCDumper.CMCDumperReportListener reportListener = new CMCDumper.CMCDumperReportListener() {
        @Override
        public boolean isNeedReportToInfoc() {
            return RemoteConfig.isInfocEnabled();
        }

        @Override
        public boolean reportJniCrashToInfoc(long ftime, long fsize, long fcrc, String fdesc) {
            StringBuilder message;

            // ftime is divided by 1000 before it is sent (5000 becomes 5), but the log line below
            // keeps the raw value. String.valueOf turns a null fdesc into the text "null".
            new BaseTracerImpl("shorts_crash_dump_jni")
                    .addLong("ftime", ftime / 1000)
                    .addLong("fsize", fsize)
                    .addLong("fcrc", fcrc)
                    .addString("fdesc", String.valueOf(fdesc))
                    .report();

            // Builds the log text in four steps, each one wrapping the previous builder, giving
            // for example " ftime(1) fsize(2) fcrc(3) fdesc(x)".
            message = new StringBuilder().append(" ftime(")
                    .append(ftime)
                    .append(")");
            message = new StringBuilder().append(message)
                    .append(" fsize(")
                    .append(fsize)
                    .append(")");
            message = new StringBuilder().append(message)
                    .append(" fcrc(")
                    .append(fcrc)
                    .append(")");
            message = new StringBuilder().append(message)
                    .append(" fdesc(")
                    .append(fdesc)
                    .append(")");

            LogHelper.raw("JNI-CRASH", "REPORT-JNI-DUMP " + message);
            return true;
        }

        @Override
        public boolean isNeedUploadDumpFile() {
            // Dump files are uploaded only when the remote upload type is exactly 1.
            return (RemoteConfig.getJniUploadType() == 0x00000001);
        }

        @Override
        public boolean uploadJniCrashFile(final String filePath, final long time, final long size, final long crc, final CMCDumper.CMCDumperUploadListener uploadListener) {
            CMIMNetworkHelper.CMIMNetworkInfo info = CMIMNetworkHelper.getNetworkInfo(true);
            // Without a usable network no upload is started and false is returned.
            if (info != null && info.isUsable()) {
                int uploadResult = CMIMUploaderHelper.uploadDmp(filePath, new CMIMUploadListener() {
                    @Override
                    public void onFailure() {
                        // On failure, asks the dumper to report again after a delay of 180000,
                        // using this same listener.
                        CMCDumper.report(180000L, reportListener);
                    }

                    @Override
                    public void onSuccess(CMIMUploaderContext context) {
                        // download stays null when the response carries no token data, and the
                        // callback below is still made with that null.
                        String download = null;
                        if (context.tokenModel != null
                                && context.tokenModel.data != null) {
                            download = context.tokenModel.data.fdl;
                            byte[] fdlBytes = null;
                            try {
                                // If fdl is null, getBytes throws, the catch blocks below swallow
                                // the error, and fdlBytes stays null.
                                fdlBytes = download.getBytes("UTF-8");
                            } catch(UnsupportedEncodingException e){
                                e.printStackTrace();
                            } catch(Exception e){
                                e.printStackTrace();
                            } catch(Throwable t){
                                t.printStackTrace();
                            }

                            // The Base64 text replaces the raw value only when both the bytes and
                            // the encoded string are non-empty; otherwise the raw value is passed
                            // on.
                            if (fdlBytes != null && fdlBytes.length > 0){
                                String fdlBase64String = Base64Utils.encode(fdlBytes);
                                if (fdlBase64String != null && fdlBase64String.length() > 0){
                                    download = fdlBase64String;
                                }
                            }
                        }

                        if (uploadListener != null) {
                            // Reports status 0 with the dump's own time, size and crc and the link
                            // value chosen above.
                            uploadListener.onCMCDumperUploadCallback(0, time, size, crc, download);
                        }

                        // The local dump is deleted only after a successful upload, so after a
                        // failure the file stays on disk.
                        File file = new File(filePath);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onProgress(CMIMUploaderContext context) {

                    }
                });
                // The result only says whether the upload started with code 0; the outcome arrives
                // later through the listener.
                return (uploadResult == 0);
            }
            return false;
        }
    };

    private long startTime;

    public CommonTask(int type) {
        this.type = type;
        // Mode 2 makes the startup manager run this task on the calling thread.
        this.mode = 2;
    }

    @Override
    public final boolean execute(String processName) {
        // The start time is also passed to the crash handler's init below.
        startTime = System.currentTimeMillis();

        Context ctx = ApplicationDelegate.getContext();
        ServiceConfigManager.setAppStatus(new ServiceConfigManager.IAppStatus() {

        });

        Application application = ApplicationDelegate.getApplication();
        // Both branches set up the cloud config environment and channel. Only the main process
        // sets the callback, pulls remote config, starts the environment, schedules follow-up work
        // and refreshes the presenter.
        if (!RuntimeCheck.isMainProcess()) {
            CloudConfigEnv.init(application);
            CloudConfigEnv.setChannel(""+ChannelUtils.getChannelId(), "cheez");
            CloudConfig.getInstance().init();
        } else {
            CloudConfigEnv.init(application);
            CloudConfigEnv.setChannel(""+ChannelUtils.getChannelId(), "cheez");
            InnerCallBackHelper.setCallBack(new InnerCallBackImpl());
            PullCloudConfig.getInstance().init();
            // The environment is started after the pull config is initialised and before the pull
            // is made.
            CloudConfigEnv.start();
            PullCloudConfig.getInstance().pull();
            CloudConfig.getInstance().init();
            ConfigHolder.getInstance().scheduleDelayTask();
            // The presenter is registered on the default EventBus before its refresh, so events
            // posted during the refresh can reach it.
            EventBus.getDefault().register(PrerogativeTimePresenter.INSTANCE);
            PrerogativeTimePresenter.INSTANCE.refresh();
            // the main process's service: it registers the IM message types and connects the IM
            JobIntentService.enqueueWork(application, MainJobService.class, MainJobService.Companion.getCommonsValue(), new Intent());
        }

        InfoCommonImpl.init();

        // The dependence, the crash listener and the product id are all set before the handler's
        // init call.
        CrashDependence dependence = new CrashDependence(ctx);
        MyCrashHandler.setDependence(dependence);
        MyCrashHandler.getInstance().listener = ExceptionHandlerMangaer.getInstance().crashListener;
        ConflictCommons.setProductId(ProductId.OU);
        MyCrashHandler.getInstance().init(ctx, startTime);

        String msg = "getCurProcessName== ";
        new StringBuilder(msg).append(dependence.getProcessName());

        ApplicationDelegate.setBugTracer(BugTracerImpl.getInstance());
        final Application dumpApplication = ApplicationDelegate.getApplication();

        // The dumper is installed on a background thread only when remote config enables it; only
        // the main process also schedules a report after a delay of 30000.
        if (RemoteConfig.isDumperEnabled()) {
            new BackgroundThread().post(new Runnable() {
                @Override
                public void run() {
                    new StringBuilder("CMCDUMPER MOFANG DUMPER(").append(RemoteConfig.isDumperEnabled()).append(")").append(" REPORTER(").append(RemoteConfig.isInfocEnabled()).append(")");
                    CMCDumper.setDefaultPath(dumpApplication);
                    CMCDumper.install();
                    if (RuntimeCheck.isMainProcess()) {
                        CMCDumper.report(30000L, reportListener);
                    }
                }
            });
        }

        // This flag is set only after the crash handler has been initialised with the dependence.
        if(RuntimeCheck.isMainProcess()) {
            dependence.isMainProcess = true;
        }

        long end = System.currentTimeMillis();
        new StringBuilder("[").append(processName).append("] common task cost ").append(end - startTime).append("ms");
        return true;
    }
}
