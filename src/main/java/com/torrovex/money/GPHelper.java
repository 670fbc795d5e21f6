/*
 * Opens web pages from the app and reads the stored date of the payment-failed message. The static
 * open and openPaymentUrl and the instance method handleFailedMessage all pass to openUrl, which
 * sends an ACTION_VIEW intent for the URL. getCurrentDate gives today as yyyy-MM-dd, and
 * getLastFailedMsgDate reads the string stored under FAILED_MSG_DATE_KEY, with empty as the
 * default.
 */
package com.torrovex.money;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Opens the payment pages that are paid outside Google Play, and keeps the day the last
 * "payment failed" letter was sent.
 */
public class GPHelper {
    private static final String FAILED_MSG_DATE_KEY = "tw_gp_pay_failed_msg_send_date";
    private static GPHelper instance;

    private GPHelper() {
    }

    public static synchronized GPHelper getInstance() {
        if (instance == null) {
            instance = new GPHelper();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    public static String getCurrentDate() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getLastFailedMsgDate() {
        return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                .getStringPref(FAILED_MSG_DATE_KEY, "");
    }

    public static void open(String url, Activity activity) {
        openUrl(url, activity);
    }

    public static void openPaymentUrl(String url, Activity activity) {
        openUrl(url, activity);
    }

    /**
     * The link of the "payment failed" letter opens the page it names.
     */
    public void handleFailedMessage(String url, Context context) {
        openUrl(url, context);
    }

    private static void openUrl(String url, Context context) {
        // An empty URL or a null context does nothing.
        if (TextUtils.isEmpty(url) || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task of its own, and starting an activity from
        // it without NEW_TASK throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no app can take the URI, startActivity throws, and the error is only printed.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
