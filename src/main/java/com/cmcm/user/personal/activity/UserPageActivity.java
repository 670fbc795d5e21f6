/*
 * Shows the current account's user page by placing a UserInfoFragment, built for the uid from
 * AccountManager, into the layout's container. launch starts it from any Context through
 * BaseActivity's base intent.
 */
package com.cmcm.user.personal.activity;

import android.content.Context;
import android.os.Bundle;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.personal.fragment.UserInfoFragment;

public class UserPageActivity extends BaseActivity {
    private UserInfoFragment userInfoFragment;

    public static void launch(Context context) {
        context.startActivity(getBaseIntent(context, UserPageActivity.class, (byte) 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_page);
        userInfoFragment = UserInfoFragment.newInstance(false, AccountManager.getInstance().getUid());
        // replace swaps out whatever fragment the container already holds, including one the
        // framework restored after recreation.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.user_page_fra_container, userInfoFragment)
            .commit();
    }
}
