/*
 * Opens a link either in an installed shopping app or through the app's own page opener. openUrl
 * checks for either of two hard-coded package names through the PackageManager. When the app URL
 * is non-empty and one of them is installed, it fires a VIEW intent; otherwise it hands the web
 * URL to ActivityAct.openPage.
 */
package com.cmcm.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.cmcm.notification.ActivityAct;

public class AmazonHelper {
    private static boolean isAmazonInstalled(Context context) {
        if (context != null && context.getPackageManager() != null) {
            PackageInfo packageInfo = null;
            try {
                // Each lookup throws NameNotFoundException when the package is absent. The catch
                // leaves packageInfo null, so the check falls through to the second name and then
                // returns false.
                packageInfo = context.getPackageManager().getPackageInfo(
                        "com.amazon.mShop.android.shopping", 0);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
            if (packageInfo != null) {
                return true;
            }
            packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        "cn.amazon.mShop.android", 0);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
            if (packageInfo != null) {
                return true;
            }
        }

        return false;
    }

    public static void openUrl(Context context, String webUrl, String amazonUrl) {
        if (context == null) {
            return;
        }
        if (!TextUtils.isEmpty(amazonUrl) && isAmazonInstalled(context)) {
            //亚马逊
            AmazonHelper.openWeb(context, amazonUrl);
        } else {
            ActivityAct.openPage(context, webUrl, false);
        }
    }


    private static void openWeb(Context context, String url) {
        if (context != null) {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            Intent i = new Intent("android.intent.action.VIEW");
            i.setData(Uri.parse(url.trim()));
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. The URL is
            // trimmed first, and the start is skipped if nothing resolves it.
            if (!(context instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (i.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(i);
            }
        }
    }
}
