/*
 * Static helpers for social sharing: copying text to the clipboard, checking whether given
 * packages are installed, and sending plain text to LINE.
 */
package com.cmcm.user.snsUtils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class SnsUtils {
    //复制到粘贴板
    public static void copyToClipboard(String url,Context context){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is trimmed before it is copied, so url must not be null.
        clipboard.setText(url.trim());
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // that case ends up returning false.
            if (pm.getPackageInfo(packageName, 0) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    //检查Zalo是否安装
    public static boolean isZaloInstalled(Context context){
        return isAppInstalled(context,"com.ralravel.zalo");
    }

    //检查Line是否安装
    public static boolean isLineInstalled(Context context){
        return isAppInstalled(context,"jp.naver.line.android");
    }



    //分享到line
    public static void shareToLine(String url, Activity activity){
        try{
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // Setting the package sends the intent only to LINE, with no app chooser.
            i.setPackage("jp.naver.line.android");
            i.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(i);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
