// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): what the app tells the SDK about itself.
package com.ijinshan.cloudconfig.callback;

public interface InnerCallBack {
    String getAppVersion();

    String getPackageName2();

    String getUniqueId();

    String getChannel();
}
