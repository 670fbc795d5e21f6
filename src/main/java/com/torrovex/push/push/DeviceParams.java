/*
 * Collects app, locale, carrier and device details and joins them into URL-style query strings of
 * key=value pairs separated by &. buildFullParams gathers up to fifteen keys and buildShortParams
 * three. Both return null without a context or without an app flag from DependsData. Most helpers
 * return null (the install flag returns -1) when a value is unavailable, which makes the builders
 * leave that key out.
 */
package com.torrovex.push.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cm.crash.Md5Util;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceParams {
	
	/*返回app的version code**/
	public static String getAppVersionCode(Context context) {
		String versionCode = null;
		
		if (context == null) {
			return null;
		}
		
		PackageManager packageManage = context.getPackageManager();
		if (packageManage == null) {
			return null;
		}
		
		String packageName = context.getPackageName();
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}
		try {
			// Flags 0 request basic package info; any exception, such as an unknown package,
			// leaves the result null.
			PackageInfo packageInfo = packageManage.getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				// The int version code is widened to long and turned into text, e.g. 302 becomes
				// "302".
				long iVercode = packageInfo.versionCode;
				versionCode = String.valueOf(iVercode);
			}
		} catch (Exception e) {
			
		}
		
		return versionCode;
	}
	
	public static String getChannel(Context context) {
		String ret = null;
		
		if (context == null) {
			return null;
		}
		
		try {
			// GET_META_DATA is required for metaData to be filled. If the manifest has no
			// meta-data, metaData is null and the resulting exception is swallowed, so null is
			// returned.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			Object channel = appInfo.metaData.get("CHANNEL");
			ret = (channel != null) ? channel.toString() : null;
		} catch (Exception e) {
			
		}
		
		return ret;
	}
	
	/**获取手机区域和语言*/
	public static String getLocaleCountryLanguage(Context context) {
		String ret = null;
		String strCountry = null;
		String strLanuage = null;
		
		if (context == null) {
			return null;
		}
		
		Configuration config = context.getResources().getConfiguration();
		// Reads the locale from the resource configuration, so US/en gives "US_en".
		strCountry = config.locale.getCountry();
		strLanuage = config.locale.getLanguage();
		
		// If either part is empty, the result is null rather than a half pair.
		if (!(TextUtils.isEmpty(strCountry)) && !(TextUtils.isEmpty(strLanuage))) {
			ret = strCountry + "_" + strLanuage;
			ret.replace(" ", "");
		}
		
		return ret;
	}
	
	/**判断cm支持的语言, 并返回*/
	public static String getLanguage3(Context context) {
		String ret = null;
		
		if (context == null) {
			return null;
		}
		
		// Returns null when PushConfigManager reports no supported language. Otherwise it returns
		// the configuration's language code, e.g. "en", whatever that lookup returned.
		if (PushConfigManager.getSupportedLanguage(context) == null) {
			return null;
		}
		
		Configuration config = context.getResources().getConfiguration();
		ret = config.locale.getLanguage();
		
		return ret;
	}
	
	public static String getMcc(Context context) {
		String ret = null;
		
		if (context == null) {
			return null;
		}
		
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM operator string is MCC followed by MNC, so "310260" yields MCC "310"; strings
		// shorter than three characters give null.
		String operator = telManager.getSimOperator();
		
		if (operator != null) {
			if (operator.length() >= 3) {
				ret = operator.substring(0, 3);
			}
		}
		
		return ret;
	}
	
	public static String getMnc(Context context) {
		String ret = null;
		
		if (context == null) {
			return null;
		}
		
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getSimOperator();
		
		if (operator != null) {
			// Takes characters 3 and 4, so "310260" gives "26"; strings shorter than five
			// characters give null.
			if (operator.length() >= 5) {
				ret = operator.substring(3, 5);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns "0" when privacy is not enabled. When it is, it returns the MD5 of the Android ID
	 * via Md5Util if a context exists, or "" if not or on any exception.
	 */
	private static String getHashedAndroidId(Context context) {
		try {
			boolean hashed = BloodEyeApplication.getInstance().isPrivacyEnabled();
			if (!hashed) {
				return "0";
			}

			if (context != null) {
				String androidId = Settings.System.getString(
						context.getContentResolver(), Settings.System.ANDROID_ID);
				return Md5Util.stringMd5(androidId);
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Keys come in fixed order, with appflag first and without a leading &, e.g.
	 * appflag=X&phonelanguage=US_en&cmlanguage=en&mcc=310&...&enabled=1.
	 */
	public static String buildFullParams(Context context) {
		if (context == null) {
			return null;
		}

		StringBuilder bldParams = new StringBuilder();
		String args;
		
		DependsData data = DependsData.getInstance();
		if (data == null) {
			return null;
		}
		
		//1.appflag string
		args = data.getAppFlag();
		// A missing app flag aborts the whole string, so nothing is built before DependsData has a
		// config.
		if (TextUtils.isEmpty(args)) {
			return null;
		}
		bldParams.append("appflag=".concat(String.valueOf(args)));
		
		//2.Phone language string 手机区域和语言
		args = getLocaleCountryLanguage(context);
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&phonelanguage=");
			// Spaces are stripped from free-text values so they do not break the query string.
			bldParams.append(args.replace(" ", ""));
		}
		
		//3.cmlanguage string CM SDK的语言
		args = getLanguage3(context);
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&cmlanguage=");
			bldParams.append(args);
		}
		
		//4.MCC string 国家编码
		args = getMcc(context);
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&mcc=");
			bldParams.append(args);
		}
		
		//5.MNC string 供应商编码
		args = getMnc(context);
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&mnc=");
			bldParams.append(args);
		}
		
		//6.APKVersion string 版本号
		args = getAppVersionCode(context);
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&apkversion=");
			bldParams.append(args.replace(" ", ""));
		}
		
		//7.SDKVersion string SDK版本号
		args = Build.VERSION.RELEASE;
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&sdkversion=");
			bldParams.append(args.replace(" ", ""));
		}
		
		//8.Manufacture string 制造商
		args = Build.MANUFACTURER;
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&manufacture=");
			bldParams.append(args.replace(" ", ""));
		}
		
		//9.Channel string 从APK的meta-data读取
		args = getChannel(context);
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&channel=");
			bldParams.append(args.replace(" ", ""));
		}
		
		//10.trdmarket byte/int 从系统拿数据
		long iInstallNonMarket = getInstallNonMarketFlag(context);
		// Only 0 or 1 get appended; -1 (unknown) leaves trdmarket out.
		if (iInstallNonMarket >= 0) {
			bldParams.append("&trdmarket=");
			bldParams.append(Long.toString(iInstallNonMarket));
		}
		
		//11.cl string 手机区域、语言
		bldParams.append("&cl=");
		String strCountry = Locale.getDefault().getCountry();
		String strLanuage = Locale.getDefault().getLanguage();
		if (!(TextUtils.isEmpty(strCountry)) && !(TextUtils.isEmpty(strLanuage))) {
			args = strCountry + "_" + strLanuage;
			bldParams.append(args);
		}
		
		if (TextUtils.isEmpty(strCountry)) {
			args = getLocaleCountryLanguage(context);
			bldParams.append(args == null ? "" : args);
		}
		
		//12.aid string 从系统拿数据
        bldParams.append("&aid=" + getHashedAndroidId(context));
        
        //13.timezone
        bldParams.append("&timezone=" + TimeZone.getDefault().getID());
        
        //14.country
        args = GlobalEnv.getCountryCode();
        // Country is added only when GlobalEnv supplies a non-empty code.
        if (!TextUtils.isEmpty(args)) {
            bldParams.append("&country=".concat(String.valueOf(args)));
        }
        
        //15.enbaled
        bldParams.append("&enabled=").append(Integer.toString(1));
		
		return bldParams.toString();
	}
	
	/**
	 * Unlike the full string, this one starts with aid, so appflag comes last with a leading &,
	 * e.g. aid=0&apkversion=302&appflag=X. A missing flag still returns null after the earlier
	 * parts were built.
	 */
	public static String buildShortParams(Context context) {
		if (context == null) {
			return null;
		}
		String args;
		StringBuilder bldParams = new StringBuilder();

		//1.aid string 从系统拿数据
		bldParams.append("aid=" + getHashedAndroidId(context));
		
		//2.APKVersion string 版本号
		args = getAppVersionCode(context);
		if (!(TextUtils.isEmpty(args))) {
			bldParams.append("&apkversion=");
			bldParams.append(args.replace(" ", ""));
		}
		
		//3.appflag string
		DependsData data = DependsData.getInstance();
		if (data == null) {
			return null;
		}
		args = data.getAppFlag();
		if (TextUtils.isEmpty(args)) {
			return null;
		}
		bldParams.append("&appflag=".concat(String.valueOf(args)));
		
		return bldParams.toString();
	}
	
	private static int getInstallNonMarketFlag(Context context) {
		int ret = -1;

		if (context == null) {
			return -1;
		}

		/**return: -1--unknown, 0--non-market installs off, 1--trd market */
		try {
			// A missing setting reads as the default 0; any positive value maps to 1, and a thrown
			// exception keeps -1.
			int iAllowNonmarket = Settings.Secure.getInt(
					context.getContentResolver(),
					Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
			if (iAllowNonmarket > 0) {
				ret = 1;
			} else {
				ret = 0;
			}
		} catch (Exception e) {

		}

		return ret;
	}
}
