// Stand-in for the orion ad SDK (com.cmcm.orion.adsdk, vendor, not served by any registry; its R class is made by aapt): the SDK entry point. It keeps the app context
// and the report proxy; it has no ad server, so reports go nowhere. init(context, appId, channel) keeps
// the context and app id, setReportProxy(proxy) the proxy; d() and e() are shrunk switches with nothing to switch.
package com.cmcm.orion.adsdk;

import android.content.Context;

import java.util.Map;

public class OrionSdk {
    public static final class InitConfig {
        final boolean enableLog;

        InitConfig(boolean enableLog) {
            this.enableLog = enableLog;
        }
    }

    private static Context context;
    private static String appId;
    private static ReportProxy reportProxy;

    public static void d() {
    }

    public static void e() {
    }

    public static void init(Context ctx, String mid, String channelId) {
        context = ctx;
        appId = mid;
    }

    public static void setReportProxy(ReportProxy proxy) {
        reportProxy = proxy;
    }

    public static InitConfig buildInitConfig(Context ctx, boolean enableLog) {
        return new InitConfig(enableLog);
    }

    public static void initialize(Context ctx, String mid, String channelId, boolean isTest, InitConfig config) {
        init(ctx, mid, channelId);
    }

    public static Context getContext() {
        return context;
    }

    public static void report(String placementId, String adType, long duration, String errorCode, Map<String, String> extras) {
    }

    public static void reportEvent(String placementId, String adType, long position, InternalAdError error, Map<String, String> extras) {
    }
}
