package com.cmcm.user.account.social.presenter.phone;

import android.app.Activity;
import android.content.Intent;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.IBindPresenter;
import com.cmcm.user.account.social.view.activity.PhoneBindActivity;

/**
 * Links a phone number: start4 opens the phone bind page, whose SMS code page binds the number
 * through bindThirdParty.
 */
public class PhoneBindPresenter extends IBindPresenter {

    private Activity activity;

    public PhoneBindPresenter(Activity activity, AsyncActionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void start4() {
        PhoneBindActivity.start(activity);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
