// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): the account calls (log in, register, codes,
// passwords). The account service is not reachable from here, so no account ever signs in: each call throws
// CmLoginSdkException with RET_NO_SERVICE. The callers pass values of their own types, so the calls take
// them as they come.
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

    public CmRawObject cmIsAccountExist(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmLoginWithExtra(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmLoginWithIdentifyingCode(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmRegistWithExtra(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmSendMail(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmSendSms(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject cmSetPwdPassword(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject facebookLoginWithExtra(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject googleLoginWithExtra(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject twitterLoginWithExtra(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject LineLoginWithExtra(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject weChatLoginWithExtra(Object... args) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject thirdPartyLogin(Object... args) throws CmLoginSdkException {
        return noService();
    }
}
