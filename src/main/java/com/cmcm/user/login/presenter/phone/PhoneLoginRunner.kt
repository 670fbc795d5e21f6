/*
 * Runs phone-number login, registration or verification-code login through the login SDK's
 * UserManagerImpl, with the mode fixed at construction by PHONE_TYPE. doLogin builds the full
 * number from country and phone, refreshes the session id in the main process when needed, and
 * calls the SDK method for the mode with the stored init sid's keys. It then hands the raw result,
 * a back code and a return code to handleLoginResult. Sliding-block verification is a round trip:
 * onPhoneVerify registers with EventBus and opens SlidingBlockVerifyActivity, and
 * onEventMainThread takes the result, forwards it and unregisters. SMS sending and password reset
 * run off the calling thread through SendSmsRunnable and ResetPasswordThread.
 */
package com.cmcm.user.login.presenter.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl
import com.cm.common.run.MainThreadHandler
import com.cm.crash.RuntimeCheck
import com.cmcm.BloodEyeApplication
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.login.model.bean.SlidingBlockVerifyBean
import com.cmcm.user.login.presenter.ILoginRunner
import com.cmcm.user.login.presenter.util.LoginDataHelper
import com.cmcm.user.login.view.activity.SlidingBlockVerifyActivity
import com.ralviria.recordlib.service.util.LogHelper
import de.greenrobot.event.EventBus

/**
 * A null phoneType leaves loginType.value unset in init, and doLogin then returns without calling
 * handleLoginResult.
 */
class PhoneLoginRunner(private var phoneType: PHONE_TYPE?) : ILoginRunner() {
    /**
     * Set only by login. onPhoneVerify dereferences it with !!, so login must have run before a
     * verification is started.
     */
    private var activity: Activity? = null

    enum class PHONE_TYPE {
        LOGIN,
        REGISTER,
        VERIFICATION_CODE,
    }

    /**
     * Maps the mode to loginType.value: REGISTER to 106, LOGIN to 104 and VERIFICATION_CODE to
     * 107. These are the same numbers doLogin passes as backcode.
     */
    init {
        loginType.m3PartyLogin = false
        if (phoneType == PHONE_TYPE.REGISTER) {
            loginType.value = 106
        } else if (phoneType == PHONE_TYPE.LOGIN) {
            loginType.value = 104
        } else if (phoneType == PHONE_TYPE.VERIFICATION_CODE) {
            loginType.value = 107
        }
    }

    /**
     * The activity and callback are stored before startLogin, because onPhoneVerify and retryLogin
     * read them later.
     */
    override fun login(activity: Activity?, info: AccountInfo?, callback: AsyncActionCallback?) {
        this.activity = activity
        this.callback = callback
        startLogin(info)
    }

    /**
     * The context is ignored; relogin only calls logout.
     */
    override fun relogin(context: Context?) {
        logout()
    }

    /**
     * A null info returns before any SDK call or result handling, so no callback fires for it.
     */
    override fun doLogin(info: AccountInfo?) {
        if (info == null) {
            return
        }
        // The sid is refreshed only in the main process and only when the helper reports that it
        // needs refreshing.
        if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid()) {
            LoginDataHelper.getInstance()
            LoginDataHelper.refreshSid()
        }
        // The number is a plain concatenation without a separator; for example, "1" and "5550100"
        // give "15550100".
        val myPhoneNum = info.mCountry + info.mPhone
        val password = info.mPassword
        val refreshCode = info.mRefreshCode
        info.loginType = getLoginType()
        javaClass.simpleName
        // When no init sid is stored, each branch's let is skipped, rawObject stays null and rcode
        // stays -1, and handleLoginResult still runs with those values.
        var cmsdkSid = LoginDataHelper.getInstance().getLoginInitSid()
        var rawObject: CmRawObject? = null
        var rcode = -1
        // Assigned in every handled branch; the else branch returns, so the val is always set
        // before handleLoginResult.
        val backcode: Int
        when (phoneType) {
            PHONE_TYPE.LOGIN -> {
                backcode = 104
                try {
                    // Password login uses the login sid pair together with info.mPassword and
                    // info.mRefreshCode.
                    rawObject = cmsdkSid?.let { sid ->
                        val userManager = UserManagerImpl.getInstance(
                            BloodEyeApplication.getInstance()
                                .applicationContext,
                        )
                        LoginDataHelper.getInstance()
                        val extraInfo = LoginDataHelper.getExtraInfo()
                        LoginDataHelper.getInstance()
                        userManager.cmLoginWithExtra(
                            sid.loginSid,
                            sid.loginSidKey,
                            myPhoneNum,
                            password,
                            refreshCode,
                            extraInfo,
                            LoginDataHelper.getClientId(),
                        )
                    }
                    // A null raw result counts as the failure code -1.
                    rcode = rawObject?.getRet() ?: -1
                } catch (e: CmLoginSdkException) {
                    e.printStackTrace()
                    // An exception code of 0 is not used, so rcode stays -1 and a failed call
                    // never reports 0. After any SDK exception the stored sid is reset and the
                    // error is logged through logLoginError.
                    if (e.exceptionRet != 0) {
                        rcode = e.exceptionRet
                    }
                    LogHelper.d(TAG, "$myPhoneNum Login Result : $rcode")
                    LoginDataHelper.getInstance().resetSid()
                    logLoginError(info, e)
                }
                LogHelper.d(TAG, "$myPhoneNum Login Result : $rcode, Raw : $rawObject")
            }

            PHONE_TYPE.REGISTER -> {
                backcode = 106
                val register = info.mLoginOrRegisterCode
                try {
                    // Registration uses the register sid pair rather than the login pair, and also
                    // sends info.mLoginOrRegisterCode.
                    rawObject = cmsdkSid?.let { sid ->
                        val userManager = UserManagerImpl.getInstance(
                            BloodEyeApplication.getInstance(),
                        )
                        LoginDataHelper.getInstance()
                        val extraInfo = LoginDataHelper.getExtraInfo()
                        LoginDataHelper.getInstance()
                        userManager.cmRegistWithExtra(
                            sid.registerSid,
                            sid.registerSidKey,
                            myPhoneNum,
                            password,
                            refreshCode,
                            register,
                            extraInfo,
                            LoginDataHelper.getClientId(),
                        )
                    }
                    rcode = rawObject?.getRet() ?: -1
                } catch (e: CmLoginSdkException) {
                    e.printStackTrace()
                    if (e.exceptionRet != 0) {
                        rcode = e.exceptionRet
                    }
                    LoginDataHelper.getInstance().resetSid()
                    LogHelper.d(TAG, "$myPhoneNum Register Result : $rcode ${javaClass.simpleName}")
                    logLoginError(info, e)
                }
                LogHelper.d(TAG, "$myPhoneNum Register Result : $rcode , Raw : $rawObject")
            }

            PHONE_TYPE.VERIFICATION_CODE -> {
                backcode = 107
                val mLoginOrRegisterCode = info.mLoginOrRegisterCode
                try {
                    // Verification-code login uses the login sid pair and sends
                    // info.mLoginOrRegisterCode in place of a password.
                    rawObject = cmsdkSid?.let { sid ->
                        val userManager = UserManagerImpl.getInstance(
                            BloodEyeApplication.getInstance()
                                .applicationContext,
                        )
                        LoginDataHelper.getInstance()
                        val extraInfo = LoginDataHelper.getExtraInfo()
                        LoginDataHelper.getInstance()
                        userManager.cmLoginWithIdentifyingCode(
                            sid.loginSid,
                            sid.loginSidKey,
                            myPhoneNum,
                            mLoginOrRegisterCode,
                            refreshCode,
                            extraInfo,
                            LoginDataHelper.getClientId(),
                        )
                    }
                    rcode = rawObject?.getRet() ?: -1
                } catch (e: CmLoginSdkException) {
                    e.printStackTrace()
                    if (e.exceptionRet != 0) {
                        rcode = e.exceptionRet
                    }
                    LoginDataHelper.getInstance().resetSid()
                    LogHelper.d(
                        TAG,
                        "$myPhoneNum Verification Login Result : $rcode ${javaClass.simpleName}",
                    )
                    logLoginError(info, e)
                }
                LogHelper.d(
                    TAG,
                    "$myPhoneNum Verification Login Result : $rcode , Raw : $rawObject",
                )
            }

            else -> return
        }
        // Reached in all three modes, whether the SDK call returned or threw.
        handleLoginResult(rawObject, backcode, rcode, info, myPhoneNum)
    }

    /**
     * EventBus delivers this handler on the main thread. When the slider result lacks a slipId or
     * a percent, the loading indicator is hidden, but only if the activity is a BaseActivity.
     */
    fun onEventMainThread(event: SlidingBlockVerifyBean) {
        if ((
            TextUtils.isEmpty(event.slipId) ||
                TextUtils.isEmpty(
                    event.percent,
                )
            ) && activity is BaseActivity
        ) {
            (activity as BaseActivity).hideLoading()
        }
        // Unregistering right after forwarding means each onPhoneVerify registration handles one
        // verification event.
        super.onSlidingBlockVerified(event)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Opens the sliding block verification screen for the account's phone number.
     *
     * @param account
     */
    override fun onPhoneVerify(account: AccountInfo?) {
        // Registration happens before the screen is posted, so the result event can reach this
        // runner.
        EventBus.getDefault().register(this)
        MainThreadHandler.post(
            Runnable {
                // A null account sends "0". This uses account.countryCode, whereas doLogin builds
                // the number from mCountry.
                val userPhone = if (account == null) "0" else account.countryCode + account.mPhone
                val intent =
                    Intent(
                        activity,
                        SlidingBlockVerifyActivity::class.java,
                    )
                intent.putExtra(SlidingBlockVerifyActivity.extraKey, userPhone)
                activity!!.startActivityForResult(intent, SlidingBlockVerifyActivity.requestCode)
            },
        )
    }

    /**
     * In verification-code mode a retry is reported to the callback as result 1 with the account
     * instead of running the base retry.
     */
    override fun retryLogin(accountInfo: AccountInfo?, resObj: CmRawObject?) {
        if (phoneType == PHONE_TYPE.VERIFICATION_CODE) {
            callback.onResult(1, accountInfo)
        } else {
            super.retryLogin(accountInfo, resObj)
        }
    }

    /**
     * Activity results are ignored here; the verification outcome reaches this runner through
     * onEventMainThread.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Sends the SMS code on its own thread (SendSmsRunnable); smsParam is the SMS type the screen
     * passes ("5" or "4").
     */
    fun sendVerificationCode(info: AccountInfo, smsParam: String, callback: AsyncActionCallback) {
        Thread(SendSmsRunnable(this, info, smsParam, callback)).start()
    }

    /** Sets the new password (info.mPassword) on its own thread (ResetPasswordThread). */
    fun resetPassword(info: AccountInfo, callback: AsyncActionCallback) {
        ResetPasswordThread(this, info, callback).start()
    }

    companion object {
        /**
         * Shared as the log tag by ResetPasswordThread.
         */
        val TAG: String = PhoneLoginRunner::class.java.canonicalName
    }
}
