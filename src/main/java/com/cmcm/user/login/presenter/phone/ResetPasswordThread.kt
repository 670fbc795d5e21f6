/*
 * Sets a new password through the SDK's cmSetPwdPassword on its own thread. It uses the stored
 * login init sid and the ssoToken of the stored login info. The sid refresh and the exception
 * handling follow the same steps as PhoneLoginRunner.doLogin. The outcome is a bare code passed to
 * the callback on this background thread, always with null data.
 */
package com.cmcm.user.login.presenter.phone

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl
import com.cm.crash.RuntimeCheck
import com.cmcm.BloodEyeApplication
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.login.presenter.util.LoginDataHelper
import com.ralviria.recordlib.service.util.LogHelper

/**
 * The runner is held only so that errors can be logged through its logLoginError.
 */
class ResetPasswordThread(
    private val runner: PhoneLoginRunner,
    private val info: AccountInfo,
    private val callback: AsyncActionCallback,
) : Thread() {
    override fun run() {
        var ret: CmRawObject? = null
        var rcode = -1
        // The sid is refreshed only in the main process and only when the helper asks for it.
        if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid()) {
            LoginDataHelper.getInstance()
            LoginDataHelper.refreshSid()
        }
        val myPhoneNum = info.mCountry + info.mPhone
        val password = info.mPassword
        try {
            val rt = LoginDataHelper.getInstance().getLoginInitSid()
            // Despite its name, this holds the stored login's ssoToken; it is null when there is
            // no login info.
            val phoneNumber = LoginDataHelper.getInstance().getLoginInfo()?.ssoToken
            // Without an init sid no request is made, ret stays null and the callback receives -1.
            ret = rt?.let { sid ->
                val userManager = UserManagerImpl.getInstance(
                    BloodEyeApplication.getInstance(),
                )
                LoginDataHelper.getInstance()
                val extraInfo = LoginDataHelper.getExtraInfo()
                LoginDataHelper.getInstance()
                userManager.cmSetPwdPassword(
                    sid.loginSid,
                    sid.loginSidKey,
                    phoneNumber,
                    myPhoneNum,
                    password,
                    extraInfo,
                    LoginDataHelper.getClientId(),
                )
            }
            if (ret != null) {
                rcode = ret.ret
            }
        } catch (e: CmLoginSdkException) {
            e.printStackTrace()
            LogHelper.d(PhoneLoginRunner.TAG, myPhoneNum + " reset password result : -1")
            // An exception code of 0 leaves rcode at -1. Any SDK exception also resets the stored
            // sid.
            if (e.exceptionRet != 0) {
                rcode = e.exceptionRet
            }
            LoginDataHelper.getInstance().resetSid()
            runner.logLoginError(info, e)
        }
        LogHelper.d(
            PhoneLoginRunner.TAG,
            myPhoneNum + " reset password result : " + rcode + ", raw : " + ret,
        )
        // The code is the SDK's ret on a returned result, the nonzero exception code on failure,
        // or -1 otherwise.
        callback.onResult(rcode, null)
    }
}
