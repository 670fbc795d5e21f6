/*
 * A runnable that reports a push token, together with the signed-in account uid, as a registration
 * through the push utility.
 */
package com.torrovex.push;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.torrovex.push.push.PushUtil;
import com.torrovex.push.push.base.PushRegister;

public final class RegisterTask implements Runnable {
    final PushRegisterMananger manager;
    final String token;

    public RegisterTask(PushRegisterMananger client, String token) {
        this.manager = client;
        this.token = token;
    }

    @Override
    public final void run() {
        LoginDataHelper.LoginInfo info = LoginDataHelper.getInstance().getLoginInfo();
        // Nothing is reported unless login info exists, the token is non-empty and the account has
        // a uid. The uid is read again for the report.
        if (info != null && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(AccountManager.getInstance().getUid())) {
            PushUtil.getInstance().reportIds(BloodEyeApplication.getInstance().getApplicationContext(),
                    PushRegister.ReportType.TYPE_Reg, token, AccountManager.getInstance().getUid());

        }
    }

}
