// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): the pull of new config values. There is no
// config server: a pull reloads the values kept on the device.
package com.ijinshan.cloudconfig.deepcloudconfig;

public class PullCloudConfig {
    private static final PullCloudConfig INSTANCE = new PullCloudConfig();

    public static PullCloudConfig getInstance() {
        return INSTANCE;
    }

    public void init() {
        CloudConfig.getInstance().init();
    }

    public void pull() {
        CloudConfig.getInstance().init();
    }

    public void pullConfig() {
        pull();
    }
}
