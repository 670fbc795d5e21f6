// Stand-in for the Tencent IM SDK (TIM, native, not served by any registry): the answer of a call.
package com.tencent;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
