/*
 * Builds the device and authentication fields that go out with requests. The device fields are a
 * fixed app version plus device id, brand and model. The authentication fields are user id,
 * session token, network type and an SSO token that is added only when login info exists, returned
 * either as a query string or as a map.
 */
package com.torrovex.cmvideo.chat;

import com.app.infoc.InfoCommonImpl;
import com.cm.common.device.AppEnvUtils;
import com.cm.common.runtime.ApplicationDelegate;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.util.LoginDataHelper;

import java.net.URLEncoder;
import java.util.HashMap;

public class AppUtil {
    public static HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> reMap = new HashMap<String, String>();
        reMap.put("appversion", String.valueOf("3.6.3"));
        reMap.put("deviceid", AppEnvUtils.getDeviceId(ApplicationDelegate.getApplication()));
        reMap.put("phone_brand", AppEnvUtils.getPhoneBrand());
        reMap.put("phone_type", AppEnvUtils.getPhoneModel());
        return reMap;
    }

    /**
     * Produces tuid=..&token=..&netst=.., with &sso_token=.. appended only when login info exists;
     * only the two tokens are URL-encoded, e.g. token "a b+c" becomes "a+b%2Bc".
     */
    public static String buildQueryString() {
        StringBuilder builder = new StringBuilder();
        builder.append("tuid=" + AccountManager.getInstance().getUid());
        builder.append("&token=" + URLEncoder.encode(SessionManager.getInstance().getToken()));
        builder.append("&netst=" + InfoCommonImpl.getNetworkType());
        LoginDataHelper.LoginInfo info = LoginDataHelper.getInstance().getLoginInfo();
        if(null != info) {
            builder.append("&sso_token=" + URLEncoder.encode(info.ssoToken));
        }

        return builder.toString();
    }

    /**
     * Same keys as buildQueryString but in a map; the token values are stored already URL-encoded,
     * while tuid and netst are stored as they are.
     */
    public static HashMap<String, String> getAuthParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tuid", AccountManager.getInstance().getUid());
        params.put("token", URLEncoder.encode(SessionManager.getInstance().getToken()));
        params.put("netst", String.valueOf(InfoCommonImpl.getNetworkType()));
        LoginDataHelper.LoginInfo info = LoginDataHelper.getInstance().getLoginInfo();
        if(null != info) {
            params.put("sso_token", URLEncoder.encode(info.ssoToken));
        }
        return params;
    }
}
