package com.cmcm.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Locale;

/**
 * Small view helpers shared by the screens.
 */
public class UIUtil {

    protected UIUtil() {}

    /** The file helpers, under the name some callers use. */
    public static class FileUtils extends com.cm.common.io.FileUtils {
        private FileUtils() {}
    }

    /** A TextWatcher whose callbacks do nothing until overridden. */
    public static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /** true if any of the views is null. */
    public static boolean isAnyNull(View[] views) {
        if (views == null) {
            return true;
        }
        for (View v : views) {
            if (v == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNull(View[] views) {
        return isAnyNull(views);
    }

    public static boolean hasNullView(View[] views) {
        return isAnyNull(views);
    }

    /** 999 stays "999"; 1200 gives "1.2K", 3400000 "3.4M". */
    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 999950) {
            return trim(String.format(Locale.US, "%.1f", count / 1000f)) + "K";
        }
        return trim(String.format(Locale.US, "%.1f", count / 1000000f)) + "M";
    }

    public static String formatNumber(long number) {
        return formatCount(number);
    }

    private static String trim(String s) {
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** No title bar, and the content drawn under a see-through status bar. */
    public static void setupWindow(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /** true when the touch falls outside the focused text field, so the keyboard should go. */
    public static boolean shouldHideInput(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + v.getWidth();
            int bottom = top + v.getHeight();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }
}
