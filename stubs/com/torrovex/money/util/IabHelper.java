// Stand-in for the Google Play in-app billing helper (the billing service is not rebuilt): billing is unavailable, so nothing is ever paid.
package com.torrovex.money.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Google Play in-app billing helper. There is no Play billing service here:
 * setup reports billing as unavailable, and every purchase, inventory query and consumption
 * answers "not paid" (response 3) to its listener, on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public Context context;
    public boolean debugLog = false;
    public boolean setupDone = false;
    public boolean subscriptionsSupported = false;
    public ServiceConnection serviceConnection;
    public final Object asyncLock = new Object();
    public boolean asyncInProgress = false;
    public boolean disposeAfterAsync = false;
    private boolean disposed = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        // base64PublicKey is dropped here, whereas the Google sample helper keeps it to check
        // purchase signatures; only the application context is kept.
        this.context = context.getApplicationContext();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The connection to the billing service; it reports the setup result to the listener.
     */
    public static class SetupConnection implements ServiceConnection {
        private final IabHelper helper;
        private final OnIabSetupFinishedListener listener;

        public SetupConnection(IabHelper helper, OnIabSetupFinishedListener listener) {
            this.helper = helper;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (helper.disposed) {
                return;
            }
            // The sample helper sets setupDone only after the service reports billing support;
            // here it is set even though the result passed on is always unavailable.
            helper.setupDone = true;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation is in progress.");
            }
        }
        setupDone = false;
        if (serviceConnection != null && context != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
                // the service was never bound
            }
        }
        disposed = true;
        context = null;
        serviceConnection = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        // No check that setup has finished is made here, unlike the sample helper, which throws
        // IllegalStateException before setup is done; the inventory and consume calls skip it too.
        flagStartAsync("launchPurchaseFlow");
        // No purchase activity is started, so the answer never comes through handleActivityResult
        // as it does in the sample helper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (listener != null) {
                    listener.onIabPurchaseFinished(unavailable(), null);
                }
            }
        });
    }

    /**
     * False: no purchase flow of this helper runs in an activity, so no result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        flagStartAsync("refresh inventory");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(unavailable(), new Inventory());
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        flagStartAsync("consume");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (listener != null) {
                    listener.onConsumeFinished(purchase, unavailable());
                }
            }
        });
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation is in progress.");
            }
            asyncInProgress = true;
        }
    }

    private void flagEndAsync() {
        synchronized (asyncLock) {
            asyncInProgress = false;
            if (disposeAfterAsync) {
                try {
                    dispose();
                } catch (IabAsyncInProgressException ignored) {
                    // cannot happen: no operation is in progress any more
                }
            }
        }
    }
}
