/*
 * Passes code 1 on with the response result and code 2 with null to the wrapped callback, and
 * drops other codes. onResult never reads the presenter field.
 */
package com.cmcm.dynamic.presenter;

import com.cmcm.user.account.AsyncActionCallback;

public final class FeedPresenter$7 implements AsyncActionCallback {
    final AsyncActionCallback callback;
    final FeedPresenter presenter;

    public FeedPresenter$7(FeedPresenter presenter, AsyncActionCallback asyncActionCallback) {
        this.presenter = presenter;
        this.callback = asyncActionCallback;
    }

    @Override
    public final void onResult(int code, Object result) {
        if (code == 1) {
            this.callback.onResult(1, result);
        } else if (code == 2) {
            this.callback.onResult(2, null);
        }
    }
}
