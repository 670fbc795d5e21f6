/*
 * Adapts a response for the wrapped callback: code 1 and code 2 are passed on with a null result,
 * and every other code is dropped. The presenter field is stored but never read here.
 */
package com.cmcm.dynamic.presenter;

import com.cmcm.user.account.AsyncActionCallback;

public final class FeedPresenter$6 implements AsyncActionCallback {
    final AsyncActionCallback callback;
    final FeedPresenter presenter;

    public FeedPresenter$6(FeedPresenter presenter, AsyncActionCallback asyncActionCallback) {
        this.presenter = presenter;
        this.callback = asyncActionCallback;
    }

    @Override
    public final void onResult(int code, Object result) {
        if (code == 1) {
            this.callback.onResult(1, null);
        } else if (code == 2) {
            this.callback.onResult(2, null);
        }
    }
}
