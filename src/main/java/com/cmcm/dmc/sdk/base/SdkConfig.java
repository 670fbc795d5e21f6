/*
 * Shared SDK settings: the host product, the base URL, and whether each named receiver is switched
 * on, read from configuration with per-key defaults.
 */
package com.cmcm.dmc.sdk.base;

import com.cmcm.dmc.sdk.IHostProduct;

import java.util.HashSet;

public class SdkConfig
{
    private static final String baseUrl = "https://api.example/app";

    /**
     * Eagerly created shared instance, although the public constructor still allows separate
     * instances.
     */
    private static final SdkConfig INSTANCE = new SdkConfig();

    public IHostProduct hostProduct;


    private HashSet pendingKeys;

    private Integer initialValue = Integer.valueOf(0);

    private HashSet enabledKeys;
    
    public static SdkConfig getInstance()
    {
        return INSTANCE;
    }

    public SdkConfig() {
        this.pendingKeys = new HashSet();
        this.enabledKeys = new HashSet();
    }

    public void setHostProduct(IHostProduct product) {
        this.hostProduct = product;
    }

    public final boolean isReceiverEnabled(String key) {
        // The key names the configuration section and "receiver_switch" the entry; only a value of
        // exactly 1 enables the receiver, so 2 counts as off.
        return AppContext.getInt(key, "receiver_switch", getDefaultSwitch(key)) == 1;
    }

    /**
     * Keys photo_stats, music_stats, account and notification_bar default to 0 (off); any other
     * key, including null, defaults to 1. For example "account" stays off unless configuration
     * sets it to 1.
     */
    public int getDefaultSwitch(String key) {
        boolean result = false;
        if (("photo_stats".equals(key)) || ("music_stats".equals(key)) || ("account".equals(key))) {
            result = false;
        } else if ("notification_bar".equals(key)) {
            result = false;
        } else {
            result = true;
        }

        return result ? 1 : 0;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public IHostProduct getHostProduct() {
        return hostProduct;
    }
}
