/*
 * Second step of the chain. It takes an openid and access_token map, the shape WeChatOpenIdMsg
 * sets as its result, and queues a WeChatUserInfoMsg with them. When that succeeds, it stamps the
 * runner's login type on the returned account and passes it to runner.startLogin. A non-1 ret, a
 * missing map or an empty value ends the chain with nothing reported to the runner.
 */
package com.cmcm.user.login.presenter.wechat;

import android.app.Activity;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;

/**
 * 获取accessToken, open id 的回调
 */
public final class WeChatOpenIdCallback implements AsyncActionCallback {
    final WeChatLoginRunner runner;

    public WeChatOpenIdCallback(WeChatLoginRunner runner) {
        this.runner = runner;
    }

    @Override
    public final void onResult(int ret, Object obj) {
        // 获取open id 回调
        if (ret == 1 && obj != null && obj instanceof HashMap) {
            HashMap params = (HashMap) obj;
            String openid = (String) params.get("openid");
            String access_token = (String) params.get("access_token");
            if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(access_token)) {
                WeChatUserInfoMsg infoMsg = new WeChatUserInfoMsg(openid,
                        access_token, new AsyncActionCallback() {
                    @Override
                    public final void onResult(int ret, Object obj) {
                        // On success obj must be an AccountInfo, as WeChatUserInfoMsg sets; any
                        // other type makes the cast throw.
                        if (ret == 1) {
                            // 获取用户信息回调
                            AccountInfo newAccount = (AccountInfo) obj;
                            // The account is a copy of the current account, so the WeChat type
                            // must overwrite whatever type it carried.
                            newAccount.loginType = runner.getLoginType();
                            Activity activity = runner.activity;
                            runner.startLogin(newAccount);
                        }
                    }
                });
                HttpManager.getInstance().add(infoMsg);
            }
        }
    }
}
