/*
 * Receives the result of an account-info fetch. Only for result code 1 does it cast the data to
 * AccountInfo, pass it to MyAttributeFragment.computeNewFollowerCount, and, when its uid is the
 * logged-in uid, store it through AccountManager. Message 104 then goes to the handler, if one was
 * given.
 */
package com.cmcm.user;

import android.os.Handler;

import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.personal.fragment.MyAttributeFragment;

final class AccountInfoCallback implements AsyncActionCallback {
    final VideoListDownloadWrapper wrapper;
    final Handler handler;

    AccountInfoCallback(VideoListDownloadWrapper wrapper2, Handler handler2) {
        this.wrapper = wrapper2;
        this.handler = handler2;
    }

    @Override
    public final void onResult(int resultCode, Object data) {
        if (resultCode == 1) {
            AccountInfo newUserInfo = (AccountInfo) data;
            MyAttributeFragment.computeNewFollowerCount(newUserInfo);
            if (AccountManager.getInstance().getUid().equals(newUserInfo.uid)) {
                // The current account's login type value and m3PartyLogin flag are copied onto the
                // reply, so setAccountInfo keeps them instead of taking the reply's own values.
                newUserInfo.loginType.value =
                        AccountManager.getInstance().getCurrentAccount().loginType.value;
                newUserInfo.loginType.m3PartyLogin =
                        AccountManager.getInstance().getCurrentAccount().loginType.m3PartyLogin;
                AccountManager.getInstance().setAccountInfo(newUserInfo);
            }
            if (this.handler != null) {
                this.handler.sendEmptyMessage(104);
            }
        }
    }
}
