/*
 * Takes the list of bound accounts from SnsBindPresenter and, for the network the current account
 * logged in with, reports that login back to the server as a bind. It shares state through the
 * static ILoginRunner.snsAccount: phone logins overwrite it, email logins clear it, and any other
 * network reuses whatever was stored there before. The presenter passed in is the one that sends
 * the report.
 */
package com.cmcm.user.account.social.presenter;

import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.presenter.util.TransferUtil;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.user.recommend.model.ContactsManager;

import java.util.List;

/**
 * SnsBind回调
 */

public final class SnsBindResultCallback implements AsyncActionCallback {
        /**
         * presenter sends reportBind; info supplies the login type and the phone details.
         */
        final SnsBindPresenter presenter;
    final AccountInfo info;

        public SnsBindResultCallback(SnsBindPresenter snsBindPresenter, AccountInfo info){
            this.presenter = snsBindPresenter;
            this.info = info;
        }

        @Override
        public final void onResult(int result, Object data) {
            // Anything other than result 1 with a List is ignored, including the immediate 3 that
            // the presenter sends.
            if (result == 1 && data != null && data instanceof List) {
                List<SnsAccountBO> snsBos = (List<SnsAccountBO>) data;
                // The login type number is turned into a string so that codeToSnsName maps it to
                // the same kind of network name held in snsName.
                String snsWhat = TransferUtil.codeToSnsName(info.loginType.value + "");
                for (SnsAccountBO bo : snsBos) {
                    if (bo.snsName.equals(snsWhat)) {
                        // A bindStatus of "1" skips the entry for every network except Facebook.
                        if (bo.bindStatus.equals("1") && !snsWhat.equals(SocialConst.SnsName.Facebook.name)) {
                            continue;
                        }
                        if (snsWhat.equals(SocialConst.SnsName.Phone.name)) {
                            // The phone account is built from the login info, not from the server
                            // entry. Both uid and display name are the country code plus the
                            // number, and the token is the current ssoToken.
                            SnsAccountBO snsAccountBO = new SnsAccountBO();
                            snsAccountBO.snsName = SocialConst.SnsName.Phone.name;
                            // 账号（国家码+手机号码）
                            snsAccountBO.snsUid = ContactsManager.formatWithCountryCode(
                                    info.mCountry, info.mPhone);
                            // 昵称（国家码+手机号码）
                            snsAccountBO.userName = ContactsManager.formatWithCountryCode(
                                    info.mCountry, info.mPhone);
                            // 登录密钥
                            snsAccountBO.snsAccessToken =
                                    LoginDataHelper.getInstance().getLoginInfo().ssoToken;
                            ILoginRunner.snsAccount = snsAccountBO;
                        } else if (snsWhat.equals(SocialConst.SnsName.Email.name)) {
                            ILoginRunner.snsAccount = null;
                        }
                        // Every matching entry that reaches this point sends its own report, so
                        // duplicate matches in the list send duplicate reports. A
                        // NullPointerException while building or sending the request is caught and
                        // only logged.
                        if (ILoginRunner.snsAccount != null) {
                            try {
                                presenter.reportBind(AccountManager.getInstance()
                                        .getCurrentAccount().copy(), ILoginRunner.snsAccount,
                                        new AsyncActionCallback() {
                                            @Override
                                            public final void onResult(int result, Object data) {
                                            }
                                        });
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            new AsyncActionCallback() {
                                @Override
                                public final void onResult(int result, Object data) {

                                }
                            };
                            FacebookBindPresenter.releaseState();
                        }
                    }
                }
            }
        }
    }
