/*
 * Converts dp and sp to pixels and reads screen sizes. Each value comes from a given Context's
 * resources, or from the system resources when the context is null or not passed. The dp2px
 * methods only forward to dpToPx. The height helpers differ in what they count: the metrics
 * height, the real display size with system bars, the default display size, and the top of the
 * window's visible frame.
 */
package com.cmcm.shorts.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

/**
 * Screen sizes and unit conversions. The methods without a Context use the system display
 * metrics.
 */
public class DimenUtils {

    protected DimenUtils() {}

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to the system metrics instead of failing.
        return context == null ? metrics() : context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to nearest for positive values: 10 dp at density 2.75
        // is 27.5, plus 0.5 is 28.0, which gives 28.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * metrics(context).density + 0.5f);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int spToPx(float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()) + 0.5f);
    }

    public static float pxToSp(float px) {
        // Divides by scaledDensity, which includes the user's font scale, and returns the result
        // unrounded.
        return px / metrics().scaledDensity;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getDpi() {
        return metrics().densityDpi;
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's status bar dimension by name; when the resource is not found (id
        // 0), 24 dp is used instead.
        return id > 0 ? res.getDimensionPixelSize(id) : dpToPx(24f);
    }

    /** The screen height less the status bar. */
    public static int getContentHeight() {
        return getScreenHeight() - getStatusBarHeight();
    }

    /** The height of the whole display, system bars included. */
    public static int getScreenRealHeight() {
        Context context = com.cmcm.BloodEyeApplication.getContext();
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Point size = new Point();
                // getRealSize includes system decorations; the metrics height is the fallback when
                // there is no application context or window manager.
                wm.getDefaultDisplay().getRealSize(size);
                return size.y;
            }
        }
        return getScreenHeight();
    }

    /** The height apps can use, the navigation bar left out. */
    public static int getUsableHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return getScreenHeight(context);
        }
        Point size = new Point();
        // getSize leaves out decorations such as the navigation bar, unlike getRealSize above.
        wm.getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int getVisibleFrameTop(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Gives the top of the part of the window not covered by system windows such as the status
        // bar.
        return rect.top;
    }
}
