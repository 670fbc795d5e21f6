/*
 * Copies the given context's display metrics into DisplayUtil's static fields, as ZApplication
 * does at startup; each call overwrites them.
 */
package com.cmcm.user.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

import com.cmcm.user.lib_zxing.DisplayUtil;

/**
 * 
 * @ClassName ZXingLibrary
 * @Description Zxing 库初始化类
 */
public class ZXingLibrary {

	/**
	 * @Description: 放入display的长款像素和分辨率
	 */
	public static void init(Context activity) {
		// Only getResources is read, so any Context serves despite the parameter name.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		DisplayUtil.density = dm.density;
		DisplayUtil.densityDpi = dm.densityDpi;
		DisplayUtil.screenWidth = dm.widthPixels;
		DisplayUtil.screenHeight = dm.heightPixels;
		DisplayUtil.screenWidthDp = DisplayUtil.convertPxToDp(activity, dm.widthPixels);
		DisplayUtil.screenHeightDp = DisplayUtil.convertPxToDp(activity, dm.heightPixels);
	}
}
