// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, not served; the served opensdk uses another
// package): the API handle of a registered app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    void unregisterApp();
}
