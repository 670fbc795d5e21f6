// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): result codes.
package com.tencent.av.sdk;

public final class AVError {
    public static final int AV_OK = 0;
    public static final int AV_ERR_FAILED = 1;
    public static final int AV_ERR_CONTEXT_NOT_START = 1101;

    private AVError() {
    }
}
