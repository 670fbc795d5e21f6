// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): the environment the config lives in
// (the app context, channel and product).
package com.ijinshan.cloudconfig.init;

import android.content.Context;

public class CloudConfigEnv {
    private static Context context;
    private static String channel;
    private static String product;
    private static boolean started;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static void setChannel(String channelId, String productName) {
        channel = channelId;
        product = productName;
    }

    public static void start() {
        started = true;
    }

    public static Context getContext() {
        return context;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getProduct() {
        return product;
    }
}
