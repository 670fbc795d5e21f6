/*
 * Routes a click on the header's user. A logged-out user is sent to the login screen. A click on
 * the current user's own entry opens their profile through AnchorAct.launch with -1. Any other
 * user opens through AnchorAct.startWithSource with 0.
 */
package com.cmcm.user.view;

import android.view.View;

import com.cmcm.cmlive.activity.ActDetailUserInfo;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

public final class ActivityHeaderLayout$1 implements View.OnClickListener {

    final ActivityHeaderLayout layout;

    final ActDetailUserInfo info;


    public ActivityHeaderLayout$1(ActivityHeaderLayout activityHeaderLayout, ActDetailUserInfo actDetailUserInfo) {
        this.layout = activityHeaderLayout;
        this.info = actDetailUserInfo;
    }

    @Override
    public void onClick(View v) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(this.layout.getContext(), 0, 1);
        } else if (this.info != null && this.info.data != null && this.info.data.user.uid.equals(AccountManager.getInstance().getUid())) {
            AnchorAct.launch(this.layout.context, AccountManager.getInstance().getUid(), -1);
        } else if (this.info != null && this.info.data != null) {
            // Nothing happens after the login check if info or its data is null.
            AnchorAct.startWithSource(this.layout.context, this.info.data.user.uid, 0);
        }
    }
}
