package com.cmcm;

import android.app.Application;

import com.cm.common.runtime.ApplicationDelegate;

/**
 * The app's Application: one instance per process, reached through getInstance().
 */
public class BloodEyeApplication extends Application {
    private static BloodEyeApplication instance;

    public static BloodEyeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApplicationDelegate.setApplication(this);
    }
}
