/*
 * A lazily created singleton bound to the application context. Its unregister method posts a
 * background task that reads the stored GCM id and user id and reports them to the push utility as
 * an unregistration.
 */
package com.torrovex.push;

import android.content.Context;

import com.cmcm.BloodEyeApplication;
import com.cmcm.util.BackgroundThread;
import com.torrovex.push.push.PushConfigManager;
import com.torrovex.push.push.PushUtil;
import com.torrovex.push.push.base.PushRegister;

public class PushRegisterMananger {

    private static PushRegisterMananger instance;
    private Context context;

    private PushRegisterMananger() {
        context = BloodEyeApplication.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized PushRegisterMananger getInstance() {
        if (instance == null) {
            instance = new PushRegisterMananger();
        }

        return instance;
    }

    public final void unregister() {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                PushConfigManager configManager = PushConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext());
                // If the config manager is null nothing is reported. Otherwise the stored ids are
                // passed on as they are, with no emptiness check.
                if (configManager != null) {
                    String gcmId = configManager.getGcmId();
                    String userId = configManager.getUserId();
                    // 尝试删除旧token
                    PushUtil.getInstance().reportIds(BloodEyeApplication.getInstance().getApplicationContext(),
                            PushRegister.ReportType.TYPE_UNREG, gcmId, userId);

                }
            }
        });

    }
}
