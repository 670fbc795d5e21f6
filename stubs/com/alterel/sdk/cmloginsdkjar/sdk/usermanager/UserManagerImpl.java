// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): the account calls (log in, register, codes,
// passwords). The account service is not reachable from here, so no account ever signs in: each call throws
// CmLoginSdkException with RET_NO_SERVICE.
package com.alterel.sdk.cmloginsdkjar.sdk.usermanager;

import android.content.Context;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;

public class UserManagerImpl {
    private static UserManagerImpl instance;

    public static synchronized UserManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new UserManagerImpl();
        }
        return instance;
    }

    private static CmRawObject noService() throws CmLoginSdkException {
        throw new CmLoginSdkException(CmLoginSdkException.RET_NO_SERVICE, "account service not reachable");
    }

    public CmRawObject cmIsAccountExist(String sid, String sidKey, String account, String extraInfo, String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmLoginWithExtra(String sid, String sidKey, String account, String password, String refreshCode,
            String extraInfo, String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmLoginWithIdentifyingCode(String sid, String sidKey, String phone, String code, String refreshCode,
            String extraInfo, String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmRegistWithExtra(String sid, String sidKey, String account, String password, String refreshCode,
            String verifyCode, String extraInfo, String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmSendMail(String sid, String sidKey, String cmLoginId, int mailType, int flag, String account,
            String extraInfo, String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmSendSms(String sid, String sidKey, String smsParam, String phone, String deviceToken, String countryCode,
            String simCountry, String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmSetPwdPassword(String sid, String sidKey, String ssoToken, String phone, String password, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject facebookLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject googleLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject twitterLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject LineLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject weChatLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject thirdPartyLogin(String sid, String sidKey, String nickName, String s, String openId, boolean b,
            String clientVersion, String channel) throws CmLoginSdkException {
        return noService();
    }
}
