/*
 * Stores an activity, a mode and a callback for a Facebook bind flow. Its start4 and
 * onActivityResult have empty bodies, and its static releaseState and resetState do nothing when
 * called, for instance from SnsBindResultCallback.
 */
package com.cmcm.user.account.social.presenter.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.IBindPresenter;

/**
 * Facebook绑定的Presenter
 */
public class FacebookBindPresenter extends IBindPresenter {
    private static final String TAG = FacebookBindPresenter.class.getCanonicalName();
    //绑定模式
    public static int MODE_BIND = 1;
    public static int MODE_UNBIND = 2;
    public static int MODE_REBIND = 3;

    public static void releaseState() {
        // not use
    }

    public static void resetState() {
        // not use
    }

    private Activity activity = null;
    /**
     * Defaults to MODE_BIND. The constructor overwrites it with whatever int is passed, with no
     * check against the three public mode values.
     */
    private int mode = MODE_BIND;

    public FacebookBindPresenter(@NonNull Activity activity, int mode, @NonNull AsyncActionCallback callback) {
        this.activity = activity;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void start4() {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
