/*
 * Starts the push client from a context and a configuration, and registers handlers for push
 * callbacks. initPush first stores the context in the PushUtil singleton and records the
 * configuration in DependsData. It then either initializes the client, or, once the client reports
 * itself initialized and its state is not -1, runs a RegIdReportTask. A single call can therefore
 * only initialize the client, and a later call is what starts the report. initialize sets the
 * running flag and stop clears it.
 */
package com.torrovex.push.push.pushapi;

import android.content.Context;

import com.torrovex.push.push.CMPushLog;
import com.torrovex.push.push.DependsData;
import com.torrovex.push.push.PushUtil;
import com.torrovex.push.push.RegIdReportTask;
import com.torrovex.push.push.commonmsg.FunctionHandleManager;

public class PushApi implements IPushService {
    private boolean running = true;

    @Override
    public final void initialize() {
        running = true;
    }

    @Override
    public final void initPush(Context paramContext, PushConfigData paramPushConfigData) {
        // A null context makes the whole method do nothing, including the report step.
        if (paramContext != null) {
            PushUtil pushutil = PushUtil.getInstance();
            if (paramContext != null) {
                pushutil.context = paramContext;
                DependsData dependsdata = DependsData.getInstance();
                // Only the first valid configuration is kept. Once enable is set, later
                // configurations are ignored. An invalid one leaves DependsData uninitialized, so
                // the steps below return early. paramPushConfigData must be non-null whenever a
                // context is given.
                if (paramPushConfigData.isValid() && !dependsdata.enable && paramPushConfigData.isValid()) {
                    dependsdata.config = paramPushConfigData;
                    dependsdata.enable = true;
                }
                // The client's own init runs only when the singleton and its client field are both
                // non-null.
                if (PushUtil.instance != null && PushUtil.instance.client != null) {
                    PushUtil.instance.client.init(paramContext);
                }
            }
            PushUtil current = PushUtil.getInstance();
            DependsData dependsdata = DependsData.getInstance();
            if (dependsdata != null) {
                // Without an accepted configuration the method stops here, so neither initialize
                // nor the report happens.
                if (!dependsdata.enable) {
                    return;
                }
                // Initialization and reporting never happen in the same call, because initialize
                // is followed by an immediate return.
                if (!current.client.isInitialized()) {
                    current.client.initialize();
                    return;
                }
                if (current.client.getState() != -1) {
                    CMPushLog.getInstance();
                    CMPushLog.log();
                    new RegIdReportTask(current).execute(new Void[]{null, null, null});
                }
            }
        }
    }

    @Override
    public final void setPushHandle(Context paramContext, IPushHandle paramIPushHandle) {
        if (paramContext == null) {
            return;
        }
        // This method only adds handles, one per call. A null context returns before the manager
        // is looked up.
        FunctionHandleManager functionhandlemanager = FunctionHandleManager.getInstance(paramContext);
        if (functionhandlemanager != null) {
            functionhandlemanager.addHandle(paramIPushHandle);
        }
    }

    @Override
    public final void stop() {
        running = false;
    }
}
