package com.cmcm.user.account.social.presenter.instagram;

import android.content.Context;
import android.content.Intent;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.IBindPresenter;

/**
 * Links an Instagram account. The tree holds no Instagram client (no sign-in page, client id or
 * media request), so a bind and a media fetch both answer 2 (failed).
 */
public class InstagramBindPresenter extends IBindPresenter {

    private Context context;

    public InstagramBindPresenter(Context context, AsyncActionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void start4() {
        if (callback != null) {
            callback.onResult(2, null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Fetches the recent Instagram pictures of the user uid (a list of InsImageBO on 1). */
    public static void fetchMedia(String uid, AsyncActionCallback callback) {
        callback.onResult(2, null);
    }
}
