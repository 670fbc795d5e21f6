/*
 * At application start, copies the screen's density, dpi and pixel size into DisplayUtil's static
 * fields. It also converts the width and height to dp, the same steps ZXingLibrary.init performs.
 */
package com.cmcm.user.lib_zxing;

import android.app.Application;
import android.util.DisplayMetrics;

public class ZApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        DisplayUtil.density = dm.density;
        DisplayUtil.densityDpi = dm.densityDpi;
        DisplayUtil.screenWidth = dm.widthPixels;
        DisplayUtil.screenHeight = dm.heightPixels;
        DisplayUtil.screenWidthDp = DisplayUtil.convertPxToDp(getApplicationContext(), dm.widthPixels);
        DisplayUtil.screenHeightDp = DisplayUtil.convertPxToDp(getApplicationContext(), dm.heightPixels);
    }
}
