// Stand-in for the Tencent IM SDK (TIM, native, not served by any registry): the IM manager. There is no IM service: login
// answers with an error and nobody is ever logged in.
package com.tencent;

public class TIMManager {
    public static final int ERR_NOT_AVAILABLE = 6013;
    private static final TIMManager INSTANCE = new TIMManager();

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void login(int sdkAppId, TIMUser user, String userSig, TIMCallBack callback) {
        if (callback != null) {
            callback.onError(ERR_NOT_AVAILABLE, "IM service not available");
        }
    }

    public void logout() {
    }

    public void logout(TIMCallBack callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Nobody is logged in. */
    public String getLoginUser() {
        return "";
    }
}
