package com.torrovex.push.push.pushapi;

import android.text.TextUtils;

/**
 * Where the push service registers and reports: the sender id and the server addresses.
 */
public class PushConfigData {

    public String senderId;
    public String apiKey;
    public String appName;
    public String appFlag;
    public String taskBackUrl;
    public String reportUrl;
    public String deviceUrl;

    /** A configuration needs a sender id, an app name and the device address. */
    public boolean isValid() {
        return !TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(appName)
                && !TextUtils.isEmpty(deviceUrl);
    }
}
