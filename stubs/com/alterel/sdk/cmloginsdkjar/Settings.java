// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): how the account service is reached: by its
// host name, or by one of the IPs set here.
package com.alterel.sdk.cmloginsdkjar;

public class Settings {
    public static final int ACCESS_DOMAIN_HOST_STEP = 0;
    private static String[] ips;
    private static int ipAccessable = ACCESS_DOMAIN_HOST_STEP;

    public static int getIpAccessable() {
        return ipAccessable;
    }

    public static String[] getIpsArray() {
        return ips;
    }

    public static void setIps(String[] newIps) {
        ips = newIps;
    }
}
