// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the answer of an asynchronous call (result 0 is
// success).
package com.tencent.av.sdk;

public interface AVCallback {
    void onComplete(int result, String errMsg);
}
