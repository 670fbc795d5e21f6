package com.cmcm.util;

import android.view.View;

/**
 * The view helpers of UIUtil, under the name the log-in screens use.
 */
public class ShineUIHelper extends UIUtil {

    private ShineUIHelper() {
    }

    public static void setVisibility(View view, int visibility) {
        setViewVisibility(view, visibility);
    }
}
