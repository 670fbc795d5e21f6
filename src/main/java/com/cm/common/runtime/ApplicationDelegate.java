/*
 * Holds process-wide static references to the Application and an optional crash tracer, so code
 * without a Context can reach them. setApplication must run before getContext, which dereferences
 * the stored Application.
 */
package com.cm.common.runtime;

import android.app.Application;
import android.content.Context;

public class ApplicationDelegate {
    private static Application application;
    private static BugTracer bugTracer;

    public static String getAppName() {
        return "cmcheez";
    }

    public static void setApplication(final Application application) {
        ApplicationDelegate.application = application;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application.getApplicationContext();
    }

    public static void setBugTracer(final BugTracer tracer) {
        bugTracer = tracer;
    }

    /**
     * Forwards to the registered tracer, or does nothing when none has been set.
     */
    public static void dispatchTrace(final int level, final int crashType, final String context) {
        if (bugTracer != null) {
            bugTracer.trace(level, crashType, context);
        }
    }

    public interface BugTracer {
        void trace(final int level, final int crashType, final String context);
    }
}
