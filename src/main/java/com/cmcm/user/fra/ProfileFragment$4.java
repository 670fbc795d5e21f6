/*
 * Passes an account info query result on to the fragment's handler as message code 2
 * (MSG_QUERY_ACCOUNT_INFO), with the error code in arg1 and the result in obj.
 */
package com.cmcm.user.fra;

import android.os.Message;

import com.cmcm.user.account.AsyncActionCallback;

final class ProfileFragment$4
    implements AsyncActionCallback {

    final ProfileFragment fragment;

    ProfileFragment$4(ProfileFragment profilefragment) {
        fragment = profilefragment;
    }

    @Override
    public final void onResult(final int errorCode, final Object result) {
        Message msg = fragment.handler.obtainMessage();
        msg.what = 2;
        msg.arg1 = errorCode;
        msg.obj = result;
        fragment.handler.sendMessage(msg);
    }
}
