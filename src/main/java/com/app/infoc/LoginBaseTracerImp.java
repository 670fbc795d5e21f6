/*
 * Adds the login fields to a tracer row. It writes the login type, a user id and a "kid" code
 * mapped from the account's login type value, then returns itself for chaining.
 */
package com.app.infoc;

import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.user.account.AccountManager;

public class LoginBaseTracerImp extends BaseTracerImpl {
    public LoginBaseTracerImp(String tableName) {
        super(tableName);
    }

    public final BaseTracer fillLoginInfo() {
        String uid;
        if (AccountManager.getInstance().isLoggedIn()) {
            setString("logintype2", "1");
            uid = AccountManager.getInstance().getUid();
        } else {
            setString("logintype2", "2");
            // Without a login, the Android id from InfoCommonImpl stands in as the user id.
            uid = InfoCommonImpl.getAndroidId();
        }
        setString("userid2", uid);
        // The value 10 survives only for a logged-in account of type 110, because that case leaves
        // it unchanged.
        int i = 10;
        if (AccountManager.getInstance().isLoggedIn()) {
            switch (AccountManager.getInstance().getCurrentAccount().loginType.value) {
                case 101:
                    i = 1;
                    break;
                case 102:
                    i = 3;
                    break;
                case 103:
                    i = 2;
                    break;
                case 104:
                case 106:
                case 107:
                    // Types 104, 106 and 107 share code 6, and 108 and 109 share 9 below. Any type
                    // not listed falls to 4.
                    i = 6;
                    break;
                case 105:
                    i = 5;
                    break;
                case 108:
                case 109:
                    i = 9;
                    break;
                case 110:
                    break;
                default:
                    i = 4;
                    break;
            }
        } else {
            // Logged-out users get the same code 4 as unlisted login types.
            i = 4;
        }
        setInt("kid", i);
        return this;
    }
}
