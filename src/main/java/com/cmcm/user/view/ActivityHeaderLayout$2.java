/*
 * Same routing as ActivityHeaderLayout$1, written with an early return: a logged-out user goes to
 * login, the current user's own entry opens via AnchorAct.launch with -1, and another user's entry
 * opens via AnchorAct.startWithSource with 0.
 */
package com.cmcm.user.view;

import android.view.View;

import com.cmcm.cmlive.activity.ActDetailUserInfo;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

public final class ActivityHeaderLayout$2 implements View.OnClickListener {

    final ActivityHeaderLayout layout;

    final ActDetailUserInfo info;


    public ActivityHeaderLayout$2(ActivityHeaderLayout activityHeaderLayout, ActDetailUserInfo actDetailUserInfo) {
        this.layout = activityHeaderLayout;
        this.info = actDetailUserInfo;
    }

    @Override
    public void onClick(View v) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(this.layout.getContext(), 0, 1);
            // Returning here means no profile opens until the user is logged in and clicks again.
            return;
        }
        if (this.info != null && this.info.data != null && this.info.data.user.uid.equals(AccountManager.getInstance().getUid())) {
            AnchorAct.launch(this.layout.context, AccountManager.getInstance().getUid(), -1);
        } else if (this.info != null && this.info.data != null) {
            // Without info or its data, the click does nothing after the login check.
            AnchorAct.startWithSource(this.layout.context, this.info.data.user.uid, 0);
        }
    }
}
