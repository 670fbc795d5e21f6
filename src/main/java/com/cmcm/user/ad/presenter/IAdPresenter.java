/*
 * Base for the ad presenters. It holds a shared check of whether ads can run, judged by WebView
 * availability, and the playback callback interface that AdDialogPresenter implements.
 */
package com.cmcm.user.ad.presenter;

import android.os.Build;

import com.cm.crash.PackageUtils;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;

public abstract class IAdPresenter {
    public static boolean isWebViewReady(Boolean trace) {
        boolean isReady;

        // && binds tighter than ||, so this reads: Lollipop or later with the
        // com.google.android.webview package installed, or any version before Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                PackageUtils.isInstalled(BloodEyeApplication.getInstance().getApplicationContext(), "com.google.android.webview") ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            isReady = true;
        } else {
            isReady = false;
        }

        // trace is a boxed Boolean, so passing null throws NullPointerException on unboxing here.
        // When trace is true, one event is reported: action 100 if not ready, 101 if ready.
        if (trace) {
            if (!isReady) {
                new BaseTracerImpl("shorts_freecoins_homepage").set("action", 100)
                        .set("userid2", AccountManager.getInstance().getUid()).report();
            } else {
                new BaseTracerImpl("shorts_freecoins_homepage").set("action", 101)
                        .set("userid2", AccountManager.getInstance().getUid()).report();
            }
        }


        return isReady;
    }

    public interface AdInterface {
        void onAdClosed();

        void onAdDismissed(boolean completed);

        void onAdMuted();

        void onAdResumed();
    }
}
