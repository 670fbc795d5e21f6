/*
 * Queues analytics requests and dispatches them on a consumer thread to KInfocClient. A lazily
 * created singleton starts client initialization in the background and builds an AsyncConsumerTask
 * whose callback waits for initialization before handing each item to Dispatcher; items that
 * arrive while initialization cannot be completed are dropped. Dispatcher routes by item type: 1
 * and 4 send a table and data string as non-urgent and urgent, 2 reports an activity start, and 3
 * reports service activity. postServiceActive builds type 3 items, and post accepts items of any
 * type.
 */
package com.cm.kinfoc;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.text.TextUtils;

import com.cm.kinfoc.base.AsyncConsumerTask;
import com.cm.kinfoc.base.InfocCommonBase;

import java.util.ArrayList;
import java.util.Set;

public class KInfocClientAssist {
    private static volatile KInfocClientAssist instance = null;
    /**
     * Built in the constructor, so post can use it as soon as getInstance returns.
     */
    private AsyncConsumerTask<IRData.InfocDataItemBase> consumer = null;

    /**
     * Payload for item types 1 and 4.
     */
    final class ReportData {
        public String tableName = null;
        public String dataString = null;

        private ReportData() {
        }

        ReportData(byte b) {
            this();
        }
    }

    static final class Dispatcher implements IRData {
        private Dispatcher() {
        }

        /**
         * A null client or item, a null payload or an unknown type is ignored. Payloads are cast
         * according to the type, so a payload of the wrong class for its type throws
         * ClassCastException on the consumer thread.
         */
        public static void dispatch(KInfocClient kInfocClient, InfocDataItemBase infocDataItemBase) {
            if (kInfocClient != null && infocDataItemBase != null) {
                switch (infocDataItemBase.type) {
                    case 1:
                        if (infocDataItemBase.data != null) {
                            String tableName = ((ReportData) infocDataItemBase.data).tableName;
                            String dataString = ((ReportData) infocDataItemBase.data).dataString;
                            // Needs a client context and non-null data; the table name is not
                            // checked here, and report drops an empty one through its sampling
                            // check.
                            if (kInfocClient.context != null && dataString != null) {
                                kInfocClient.report(tableName, dataString, false);
                                return;
                            }
                            return;
                        }
                        return;
                    case 2:
                        if (infocDataItemBase.data != null) {
                            ActivityReportStartInfo activityReportStartInfo = (ActivityReportStartInfo) infocDataItemBase.data;
                            if (activityReportStartInfo != null) {
                                Activity activity = activityReportStartInfo.activity;
                                String startTableName = activityReportStartInfo.tableName;
                                boolean shouldReport = true;
                                // With no activity, a table name must be supplied; with an
                                // activity, its class must have a canonical name.
                                if (activity == null) {
                                    if (TextUtils.isEmpty(startTableName)) {
                                        shouldReport = false;
                                    }
                                } else {
                                    String canonicalName = activity.getClass().getCanonicalName();
                                    if (canonicalName == null) {
                                        shouldReport = false;
                                    } else if (canonicalName.equals("com.ksmobile.launcher.Launcher")) {
                                        // the launcher is reported at most once every six hours
                                        long lastActiveTime = InfocCommonBase.getInstance().getLastActiveTime();
                                        long currentTimeMillis = System.currentTimeMillis();
                                        // A last active time of 0 counts as never active, so the
                                        // first start of that activity is reported and records the
                                        // current time.
                                        if (0 != lastActiveTime && currentTimeMillis - lastActiveTime < 21600000) {
                                            shouldReport = false;
                                        } else {
                                            InfocCommonBase.getInstance().setLastActiveTime(currentTimeMillis);
                                        }
                                    }
                                }
                                if (shouldReport) {
                                    String tableName;
                                    // Any activity, not only the throttled one, is reported under
                                    // launcher_active; the supplied table name is used only when
                                    // no activity is given.
                                    activity = activityReportStartInfo.activity;
                                    if (activity == null) {
                                        tableName = null;
                                    } else {
                                        tableName = "launcher_active";
                                    }
                                    if (tableName == null) {
                                        tableName = activityReportStartInfo.tableName;
                                        if (tableName == null) {
                                            return;
                                        }
                                    }
                                    Bundle bundle = activityReportStartInfo.extras;
                                    Set<String> keys;
                                    String joinParams;
                                    // Extras become key=value pairs joined by &; they are sent
                                    // only for a supplied table name, since launcher_active builds
                                    // its own data.
                                    if (bundle != null && !bundle.isEmpty() && (keys = bundle.keySet()) != null && !keys.isEmpty()) {
                                        ArrayList<String> list = new ArrayList<>(keys.size());
                                        for (String key : keys) {
                                            list.add(key + "=" + bundle.get(key));
                                        }
                                        joinParams = TextUtils.join("&", list);
                                    } else {
                                        joinParams = null;
                                    }
                                    StringBuffer stringBuffer = new StringBuffer("");
                                    if ("launcher_active".equals(tableName)) {
                                        // Data looks like vga=1080x1920&dpi=480; a dpi text longer
                                        // than 20 characters is cut to its first 19.
                                        String dpi = String.valueOf(InfocCommonBase.getInstance().getDensityDpi());
                                        if (dpi.length() > 20) {
                                            dpi = dpi.substring(0, 19);
                                        }
                                        kInfocClient.report(tableName, stringBuffer.append("vga=" + InfocCommonBase.getInstance().getScreenWidth() + "x" + InfocCommonBase.getInstance().getScreenHeight()).append("&dpi=" + dpi).toString(), true);
                                        return;
                                    }
                                    // Empty extras are sent as null data.
                                    kInfocClient.report(tableName, !TextUtils.isEmpty(joinParams) ? joinParams : null, true);
                                    return;
                                }
                            }
                        }
                        return;
                    case 3:
                        if (infocDataItemBase.data != null) {
                            kInfocClient.reportServiceActive((ServiceActiveData) infocDataItemBase.data);
                            return;
                        }
                        return;
                    case 4:
                        if (infocDataItemBase.data != null) {
                            String tableName = ((ReportData) infocDataItemBase.data).tableName;
                            String dataString = ((ReportData) infocDataItemBase.data).dataString;
                            if (kInfocClient.context != null && dataString != null) {
                                kInfocClient.report(tableName, dataString, true);
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Double-checked locking on a volatile field, so the constructor and its background
     * initialization run once.
     */
    public static KInfocClientAssist getInstance() {
        if (instance == null) {
            synchronized (KInfocClientAssist.class) {
                if (instance == null) {
                    instance = new KInfocClientAssist();
                }
            }
        }
        return instance;
    }

    private KInfocClientAssist() {
        KInfocClient.startInitAsync();
        final Dispatcher dispatcher = new Dispatcher();
        AsyncConsumerTask.Builder builder = new AsyncConsumerTask.Builder<>().setWaitTime(17000);
        builder.callback = new AsyncConsumerTask.ConsumerCallback() {
            @Override
            public final void consume(Object item) {
                IRData.InfocDataItemBase infocDataItemBase = (IRData.InfocDataItemBase) item;
                // ensureInitialized can block this consumer thread for about 600 ms; when it gives
                // up, the item is dropped, not requeued.
                if (infocDataItemBase != null && KInfocClient.ensureInitialized() && dispatcher != null) {
                    Dispatcher.dispatch(KInfocClient.getInstance(), infocDataItemBase);
                }
            }
        };
        this.consumer = builder.build();
    }

    /**
     * Returns at once; the item is handled later on the consumer thread.
     */
    final void post(IRData.InfocDataItemBase infocDataItemBase) {
        this.consumer.add(infocDataItemBase);
    }

    /**
     * Packs the service and callback as a type 3 item; the callback later receives the delay until
     * the next report is due.
     */
    public final void postServiceActive(Service service, INRDCallback iNRDCallback) {
        IRData.InfocDataItemBase infocDataItemBase = new IRData.InfocDataItemBase();
        infocDataItemBase.type = 3;
        ServiceActiveData serviceActiveData = new ServiceActiveData();
        serviceActiveData.service = service;
        serviceActiveData.callback = iNRDCallback;
        infocDataItemBase.data = serviceActiveData;
        post(infocDataItemBase);
    }
}
