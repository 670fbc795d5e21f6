// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): holds the app's InnerCallBack.
package com.ijinshan.cloudconfig.callback;

public class InnerCallBackHelper {
    private static InnerCallBack callBack;

    public static void setCallBack(InnerCallBack cb) {
        callBack = cb;
    }
}
