/*
 * Shows the recharge screen. A cloud-config switch decides whether onCreate opens
 * NewRechargeFragment first or goes straight to RechargeFragment; the Google Pay button of the
 * former swaps in a RechargeFragment on the back stack. The static googlePayReturned flag records
 * that swap, so onBackPressed pops back instead of leaving. The result defaults to canceled and
 * turns OK only through finishWithResult(true). Results for requests the activity itself started
 * are forwarded to the current RechargeFragment.
 */
package com.cmcm.cmlive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cmcm.cmlive.activity.fragment.NewRechargeFragment;
import com.cmcm.cmlive.activity.fragment.RechargeFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.VungleAdPresenter;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

/**
 * 充值页面
 */
public class RechargActivity extends BaseActivity {
    RechargeFragment rechargeFragment;
    NewRechargeFragment newRechargeFragment;
    /**
     * Static, so every instance shares it; the Google Pay click sets it and the next back press
     * clears it.
     */
    public static boolean googlePayReturned;
    public int source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        rechargeFragment = new RechargeFragment();
        newRechargeFragment = new NewRechargeFragment();
        // Only a value of exactly 1 shows the new fragment first; any other value opens
        // RechargeFragment directly.
        boolean googlePayVisible = 1 == CloudConfigExtra.getIntValue(Integer.valueOf(2), "recharge_channels", "recharge_channels_type", 0);
        if (googlePayVisible) {
            newRechargeFragment = new NewRechargeFragment();
            newRechargeFragment.googlePayListener = new NewRechargeFragment.OnGoogleClick() {
                @Override
                public void onGooglePayClick() {
                    showRechargeFragment();
                    googlePayReturned = true;
                }
            };
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, newRechargeFragment);
            fragmentTransaction.commit();
        } else {
            showRechargeFragment();
        }
        Intent intent=getIntent();
        if (intent!=null) {
            source = intent.getIntExtra("source",1);
        }
        // Canceled is the default, so any exit other than finishWithResult(true) reports canceled.
        super.setResult(RESULT_CANCELED);
    }

    public final void showRechargeFragment() {
        // A new fragment is made on each call. Adding it to the back stack lets a back press
        // return to the previous fragment.
        rechargeFragment = new RechargeFragment();
        rechargeFragment.source = source;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content, rechargeFragment);
        fragmentTransaction.addToBackStack((String)null);
        fragmentTransaction.commit();
    }

    public static Intent createIntent(Context context) {
        Intent intent = getBaseIntent(context, RechargActivity.class);
        if (intent != null) {
            intent.putExtra("source", 5);
        }
        return intent;
    }

    public static void startRechargeActivity(Activity activity, int requestCode, int from) {
        Intent intent = new Intent(activity, RechargActivity.class);
        intent.putExtra("source", from);
        // A negative requestCode starts the activity without a result.
        if (requestCode < 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startRechargeFromFragment(Fragment fragment, int from) {
        // The fragment must be attached, since its activity both builds and starts the intent.
        Intent intent = new Intent(fragment.getActivity(), RechargActivity.class);
        intent.putExtra("source", from);
        fragment.getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The support FragmentActivity puts a fragment's index in the upper 16 bits of codes it
        // starts, so only codes started by the activity itself reach the fragment. For example,
        // 0x10005 >> 16 is 1 and is skipped, while 5 >> 16 is 0 and is forwarded.
        if (requestCode >> 16 == 0 && rechargeFragment != null) {
            rechargeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void finishWithResult(boolean succ) {
        if (succ) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if(googlePayReturned) {
            googlePayReturned = false;
            getSupportFragmentManager().popBackStack();
            return;
        }
        finishWithResult(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Vungle ad object follows the activity's resume and pause.
        VungleAdPresenter.getInstance().vunglePub.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        VungleAdPresenter.getInstance().vunglePub.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdDialogPresenter.getInstance().reset();
    }
}
