/*
 * Builds crash and ANR report URLs on the server address. The protocol prefix is empty, so each
 * URL is the host constant followed by the report path. The two dump getters return the same
 * English dump URL, and the two ANR getters return the same ANR URL with lang=cn. The file-dump
 * URL uses the server constant directly with a different app_name. getBackupIp returns only the
 * host name parsed from that address and does no DNS lookup.
 */
package com.cm.crash;

import android.net.Uri;

import com.cmcm.shorts.utils.ServerAddressUtils;

public class ConflictCommons {
    private static String protocolPrefix = "";
    private static String dumpHost = ServerAddressUtils.SERVER;

    public static String getDumpVersion() {
        return "20";
    }

    public static String getDumpUrl() {
        return new StringBuilder(String.valueOf(protocolPrefix)).append(dumpHost).append("/common_dump.php?app_name=").append("ishow").append("&lang=en&type=dump").toString();
    }

    public static String getDumpUrlEn() {
        return new StringBuilder(String.valueOf(protocolPrefix)).append(dumpHost).append("/common_dump.php?app_name=").append("ishow").append("&lang=en&type=dump").toString();
    }

    public static String getAnrUrl() {
        return new StringBuilder(String.valueOf(protocolPrefix)).append(dumpHost).append("/common_dump.php?app_name=").append("ishow").append("&lang=cn&type=anr").toString();
    }

    public static String getBackupIp() {
        return Uri.parse(ServerAddressUtils.SERVER).getHost();
    }

    public static String getFileDumpUrl() {
        return ServerAddressUtils.SERVER + "/common_dump.php?app_name=" + "com.cmcm.shorts" + "&lang=en&type=file";
    }

    public static String getAnrUrlCn() {
        return new StringBuilder(String.valueOf(protocolPrefix)).append(dumpHost).append("/common_dump.php?app_name=").append("ishow").append("&lang=cn&type=anr").toString();
    }
}
