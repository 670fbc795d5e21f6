/*
 * Opens a screen that hosts one contribution-ranking fragment for a single user. The two static
 * launchers write the uid, and optionally name, url and the vcall flag, into an Intent under fixed
 * keys, and onCreate reads the same keys back and passes them to
 * TopContributionFragmentNew.newInstance. The fragment is created only when none is already
 * attached to the container, so a recreated activity keeps the one the FragmentManager restored.
 */
package com.cmcm.contribution;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.fragment.TopContributionFragmentNew;
import com.cmcm.shorts.R;

public class TopContributionAct extends BaseActivity {

    private String userId;

    private String userName;

    private String pageUrl;
    /**
     * Stays false when the Intent carries no "vcall" extra.
     */
    private boolean vcall = false;

    private FrameLayout contributionLayout;

    /**
     * Puts only the uid in the Intent, so onCreate reads null for name and url and false for
     * vcall. A null or empty uid starts nothing.
     */
    public static void startByUid(Context context, String uid) {
        if (!TextUtils.isEmpty(uid)) {
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            intent.setClass(context, TopContributionAct.class);
            context.startActivity(intent);
        }
    }

    /**
     * Only the uid is checked; a null name or url is passed on to the fragment as null.
     */
    public static void start(Context context, String uid, String name, String url, boolean vcall) {
        if (!TextUtils.isEmpty(uid)) {
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            intent.putExtra("name", name);
            intent.putExtra("url", url);
            intent.putExtra("vcall", vcall);
            intent.setClass(context, TopContributionAct.class);
            context.startActivity(intent);
        }
    }

    private TopContributionFragmentNew contributionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_top_contribution_new);
        Intent intent = this.getIntent();
        // The keys read here must match the ones written by startByUid and start.
        if (intent != null) {
            userId = intent.getStringExtra("uid");
            userName = intent.getStringExtra("name");
            pageUrl = intent.getStringExtra("url");
            vcall = intent.getBooleanExtra("vcall", false);
        }
        contributionLayout = (FrameLayout) findViewById(R.id.layout_top_contribution);
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager has already re-attached the earlier
        // fragment to this container, so looking it up first keeps a second copy from being added
        // on top of it.
        contributionFragment = (TopContributionFragmentNew) fragmentManager.findFragmentById(R.id.layout_top_contribution);
        if (contributionFragment == null) {
            contributionFragment = TopContributionFragmentNew.newInstance(userId, userName, pageUrl, vcall);
            android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.layout_top_contribution, contributionFragment);
            transaction.commit();
        }
        contributionLayout.setVisibility(View.VISIBLE);
    }
}
