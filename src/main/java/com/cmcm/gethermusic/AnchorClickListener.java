/*
 * Handles taps on the music author's line. A logged-out user is sent to login. The page's own
 * author opens their own profile, and anyone else opens the author's page. Only the login path and
 * the other-user path record music action 3.
 */
package com.cmcm.gethermusic;

import android.content.Context;
import android.view.View;

import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

final class AnchorClickListener implements View.OnClickListener {
    final GatherMusicActivity activity;

    AnchorClickListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(activity, 0, 1);
        } else {
            if (activity.musicBean.uid.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                //打开个人主页
                AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                // Returning here skips the action-3 trace, so opening one's own profile is not
                // recorded.
                return;
            } else {
                //打开主播页面
                AnchorAct.start(activity, activity.musicBean.uid, null, 0);
            }
        }
        activity.traceMusicAction(3);
    }
}
