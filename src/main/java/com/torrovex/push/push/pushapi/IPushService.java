package com.torrovex.push.push.pushapi;

import android.content.Context;

/**
 * The push service: started, given its configuration and the handler of its messages, stopped.
 */
public interface IPushService {

    void initialize();

    void initPush(Context context, PushConfigData config);

    void setPushHandle(Context context, IPushHandle handle);

    void stop();
}
