/*
 * Requests an SMS code through the SDK's cmSendSms on whichever thread runs it; PhoneLoginRunner
 * starts it on a new Thread. It sends the full number, smsParam, the stored ssoToken, the app's
 * country code and the account's country. The outcome is reduced to two callback results: 1 with
 * the raw object on success, or 2 with null otherwise.
 */
package com.cmcm.user.login.presenter.phone

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl
import com.cm.crash.RuntimeCheck
import com.cmcm.BloodEyeApplication
import com.cmcm.GlobalEnv
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.login.presenter.util.LoginDataHelper

class SendSmsRunnable(
    private val runner: PhoneLoginRunner,
    private val info: AccountInfo,
    private val smsParam: String,
    private val callback: AsyncActionCallback,
) : Runnable {
    override fun run() {
        val myPhoneNum = info.mCountry + info.mPhone
        if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid()) {
            LoginDataHelper.getInstance()
            LoginDataHelper.refreshSid()
        }
        val loginInfo = LoginDataHelper.getInstance().getLoginInfo()
        // Stays empty when no login info is stored; the empty value is still sent to the SDK.
        var deviceToken = ""
        if (loginInfo != null) {
            deviceToken = loginInfo.ssoToken
        }
        val rt = LoginDataHelper.getInstance().getLoginInitSid()
        // Two country values are sent: simCountry is the account's prefix, and countryCode comes
        // from GlobalEnv.
        val simCountry = info.mCountry
        val countryCode = GlobalEnv.getCountryCode()
        var rcode = -1
        var rawObject: CmRawObject? = null
        // The exception is kept and handled after the try block, so the sid reset and error
        // logging run outside it.
        var e: CmLoginSdkException? = null
        try {
            if (rt != null) {
                // Without an init sid no SMS is requested, rawObject stays null and rcode stays
                // -1.
                val userManager = UserManagerImpl.getInstance(
                    BloodEyeApplication.getInstance()
                        .applicationContext,
                )
                LoginDataHelper.getInstance()
                rawObject = userManager.cmSendSms(
                    rt.loginSid,
                    rt.loginSidKey,
                    smsParam,
                    myPhoneNum,
                    deviceToken,
                    countryCode,
                    simCountry,
                    LoginDataHelper.getClientId(),
                )
            }
            if (rawObject != null) rcode = rawObject.ret
        } catch (x: CmLoginSdkException) {
            e = x
        }
        if (e != null) {
            e.printStackTrace()
            // An exception code of 0 keeps rcode at -1.
            if (e.exceptionRet != 0) {
                rcode = e.exceptionRet
            }
            LoginDataHelper.getInstance().resetSid()
            e?.let { runner.logLoginError(info, it) }
        }
        // Only ret 1 counts as success. For example, ret 1 gives onResult(1, raw), while ret 12,
        // -1 or any exception gives onResult(2, null), so the actual failure code is not passed to
        // the callback.
        if (rcode == 1) {
            callback.onResult(1, rawObject)
        } else {
            callback.onResult(2, null)
        }
    }
}
