/*
 * Shows the replay records for an account by hosting a LiveRecordFragment, and plays a record that
 * the fragment reports back. start() packs a page type and an account into the intent. onCreate
 * reads them through parseIntent and closes the screen unless both are present. When they are
 * present, it passes them to the fragment as arguments and registers itself as the fragment's
 * callback. onRecordSelected either opens the player directly or first shows a WatchAlertDialog
 * while NetworkUtil reports network type 0; whether that prompt appears is governed by a static
 * flag that all instances share.
 */
package com.cmcm.user.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.WatchAlertDialog;
import com.cmcm.user.fra.LiveRecordFragment;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.util.NetworkUtil;

public class LiveRecordActivity extends BaseActivity implements LiveRecordFragment.LiveRecordCallBack {

    private ActCustomTitleLayout titleLayout;

    private int pageType;
    private AccountInfo account;

    /**
     * Does nothing for a null context. Otherwise it always launches with page type 2, so the new
     * screen passes onCreate's page-type check; if getBaseIntent returns null, nothing is started.
     */
    public static void start(Context context, AccountInfo account) {
        if (context == null) {
            return;
        }
        Intent i = getBaseIntent(context, LiveRecordActivity.class, (byte) 2);
        if (i != null) {
            i.putExtra("key_page_type", 2);
            i.putExtra("key_account", account);
            context.startActivity(i);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_record);
        parseIntent();
        // A missing extra leaves pageType at its default 0 or account at null. In either case the
        // activity finishes without adding a fragment, but the tracer event below is still
        // reported.
        if (pageType != 0 && account != null) {
            titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
            titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.replay));
            titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
                @Override
                public void onComponentClick(byte componentId) {
                    switch (componentId) {
                        case 2:
                            LiveRecordActivity.this.finishActWithAnim();
                            break;
                        default:

                            break;
                    }

                }
            });
            LiveRecordFragment mFragment = new LiveRecordFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_account", account);
            bundle.putInt("key_page_type", pageType);
            mFragment.setArguments(bundle);
            // The callback is assigned directly on the fragment, which is how record selections
            // reach onRecordSelected in this activity.
            mFragment.callBack = this;
            getSupportFragmentManager().beginTransaction().add(R.id.live_record_layout, mFragment).commit();
        } else {
            finish();
        }

        new BaseTracerImpl("shorts_40011").report();
    }

    @Override
    public boolean parseIntent() {
        Intent i = getIntent();
        if (i != null) {
            pageType = i.getIntExtra("key_page_type", 0);
            account = i.getParcelableExtra("key_account");
        }
        // The extra event is reported only when the account is not the logged-in user and its
        // replayCount is nonzero. Note that TextUtils.equals treats two null uids as equal.
        if (account != null) {
            if (!TextUtils.equals(AccountManager.getInstance().getUid(), account.uid)) {
                if (account.replayCount != 0) {
                    new BaseTracerImpl("shorts_110005").report();
                }
            }
        }
        return super.parseIntent();
    }

    @Override
    public void dealHomeKey() {
        super.dealHomeKey();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Ask only once per process before playing over a mobile connection
    private static boolean showNetworkTip = true;

    @Override
    public final void onRecordSelected(final VideoDataInfo videoInfo, final Bitmap cover) {

        // Ignores a selection that arrives after the activity has started closing or has been
        // destroyed, so no dialog is shown and no player is started on a dead screen.
        if (videoInfo == null || isFinishing() || isDestroyed()) {
            return;
        }
        if (showNetworkTip && NetworkUtil.getNetworkType(getApplicationContext()) == 0) {
            final WatchAlertDialog dialog = new WatchAlertDialog(LiveRecordActivity.this);
            dialog.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cancel and ok views only dismiss the dialog. Any other clicked view
                    // dismisses it, clears the static flag so later selections skip the dialog,
                    // and starts the player.
                    if (view.getId() == R.id.txt_cancel || view.getId() == R.id.txt_ok) {
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        showNetworkTip = false;

                        CMVideoPlayerFragment.startPlayer(LiveRecordActivity.this, videoInfo, cover, 2);
                    }

                }
            };
            dialog.show();

        } else {

            // This branch is also taken once the static flag has been cleared, or whenever the
            // network type is not 0.
            CMVideoPlayerFragment.startPlayer(LiveRecordActivity.this, videoInfo, cover, 2);

        }

    }
}
