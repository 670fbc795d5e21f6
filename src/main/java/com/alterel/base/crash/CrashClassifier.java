package com.alterel.base.crash;

import android.content.Context;

/**
 * Decides what a crash report carries beyond the stack trace: dex details for class-loading
 * errors, a dump of all threads for out-of-memory errors (often too many threads), the logcat
 * for errors raised inside the Android framework.
 */
public final class CrashClassifier {

    private static Context appContext;

    private CrashClassifier() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static Throwable root(Throwable ex) {
        Throwable t = ex;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    public static boolean needsDexInfo(Throwable ex) {
        Throwable t = root(ex);
        return t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError
                || t instanceof VerifyError || t instanceof LinkageError;
    }

    public static boolean needsThreadDump(Throwable ex) {
        return root(ex) instanceof OutOfMemoryError;
    }

    public static boolean needsLogcat(Throwable ex) {
        StackTraceElement[] stack = root(ex).getStackTrace();
        if (stack.length == 0) {
            return false;
        }
        String cls = stack[0].getClassName();
        return cls.startsWith("android.") || cls.startsWith("com.android.");
    }
}
