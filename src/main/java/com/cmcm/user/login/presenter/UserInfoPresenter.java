/*
 * Holds an account info reference and a callback reference, both starting null.
 */
package com.cmcm.user.login.presenter;

import com.cmcm.user.account.AccountInfo;

public class UserInfoPresenter {

    private AccountInfo accountInfo = null;

    public interface Callback {
    }

    private Callback callback = null;


}
