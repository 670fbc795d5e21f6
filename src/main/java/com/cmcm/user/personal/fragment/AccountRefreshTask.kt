/*
 * Runnable that fetches the current uid's account info asynchronously and, when the result code is
 * 1, stores it as the current account while keeping the existing login type.
 */
package com.cmcm.user.personal.fragment

import com.cmcm.user.account.AccountActionUtil
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback

class AccountRefreshTask : Runnable {
    internal val fragment: UserInfoFragment

    constructor(fragment: UserInfoFragment) {
        this.fragment = fragment
    }

    override fun run() {
        AccountActionUtil.getAccountInfo(AccountManager.getInstance().uid, 1, object : AsyncActionCallback {

            override fun onResult(resultCode: Int, obj: Any?) {
                // This is cleared before the result is checked, so the fragment's requesting flag
                // is reset for every result code.
                fragment.requesting = false
                if (resultCode == 1) {
                    val info: AccountInfo = obj as AccountInfo

                    // refresh account data
                    info.loginType.value = AccountManager.getInstance().getCurrentAccount().loginType.value
                    // With the line above, this copies the current account's login type value and
                    // m3PartyLogin onto the fetched info before setAccountInfo replaces the stored
                    // account.
                    info.loginType.m3PartyLogin = AccountManager.getInstance()
                        .getCurrentAccount().loginType.m3PartyLogin
                    AccountManager.getInstance().setAccountInfo(info)

                }
            }

        })

    }

}
