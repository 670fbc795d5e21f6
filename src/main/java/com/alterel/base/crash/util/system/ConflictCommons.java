/*
 * Builds the upload URLs for crash dumps and ANR reports from shared static state: the product
 * code, three host fields, a scheme prefix and the app name. setProductId picks which case each
 * getter takes. The boolean argument chooses between a regional host and the default domain host.
 * Product codes 1 and 3 give lang=cn, and codes 2 and 4 give lang=en.
 */
package com.alterel.base.crash.util.system;

import com.alterel.base.crash.BaseDependence;
import com.alterel.base.crash.MyCrashHandler;
import com.cmcm.shorts.utils.ServerAddressUtils;

public class ConflictCommons {

	/**
	 * Public and mutable; any value outside 1 to 4 makes every getter return null.
	 */
	public static int productId = 1;
	private static String domainHost = ServerAddressUtils.SERVER;
	private static String cnIp = ServerAddressUtils.SERVER;
	private static String ouIp = ServerAddressUtils.SERVER;
	private static String scheme = "";

	/**
	 * Read once, when the class is first initialised, so MyCrashHandler's dependence and its
	 * context must already be set before any member here is touched.
	 */
	static String appName;
	static {
		MyCrashHandler.getDependence();
		appName = BaseDependence.getAppName(
				MyCrashHandler.getDependence().getContext());
	}

	/**
	 * Copies the enum's code into productId, so later URL calls switch on it.
	 */
	public static void setProductId(ProductId id) {
		productId = id.code;
	}

	/**
	 * Example: productId 2 with alternative true gives scheme + ouIp +
	 * "/common_dump.php?app_name=" + appName + "&lang=en&type=dump".
	 */
	public static String getDumpUrl(boolean alternative) {
		StringBuilder sb = new StringBuilder();
		// Codes 1 and 3 pair with cnIp, and codes 2 and 4 with ouIp; when alternative is false,
		// domainHost is used in every case.
		switch (productId) {
		case 1:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=dump");
			break;
		case 2:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=dump");
			break;
		// PAD版
		case 3:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=dump");
			break;
		case 4:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=dump");
			break;
		// An unknown product code yields null rather than a URL, so callers must check for it.
		default:
			return null;
		}
		return sb.toString();
	}

	/**
	 * Produces the same URL as getDumpUrl for each product code and each alternative value.
	 */
	public static String getDumpUrlSecondary(boolean alternative) {
		StringBuilder sb = new StringBuilder();
		switch (productId) {
		case 1:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=dump");
			break;
		case 2:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=dump");
			break;
		case 3:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=dump");
			break;
		case 4:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=dump");
			break;
		default:
			return null;
		}
		return sb.toString();
	}

	/**
	 * Same host and language choice as getDumpUrl, but with type=anr at the end.
	 */
	public static String getAnrUrl(boolean alternative) {
		StringBuilder sb = new StringBuilder();
		switch (productId) {
		case 1:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=anr");
			break;
		case 2:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=anr");
			break;
		case 3:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=anr");
			break;
		case 4:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=anr");
			break;
		default:
			return null;
		}
		return sb.toString();
	}

	/**
	 * Produces the same URL as getAnrUrl for each product code and each alternative value.
	 */
	public static String getAnrUrlSecondary(boolean alternative) {
		StringBuilder sb = new StringBuilder();
		switch (productId) {
		case 1:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=anr");
			break;
		case 2:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=anr");
			break;
		case 3:
			sb.append(scheme).append(alternative ? cnIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=cn&type=anr");
			break;
		case 4:
			sb.append(scheme).append(alternative ? ouIp : domainHost)
					.append("/common_dump.php?app_name=").append(appName)
					.append("&lang=en&type=anr");
			break;
		default:
			return null;
		}
		return sb.toString();
	}
}
