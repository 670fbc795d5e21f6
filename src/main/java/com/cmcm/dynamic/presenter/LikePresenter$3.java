/*
 * Passes codes 1, 2 and 4 to the wrapped callback, always with a null result, so callers learn the
 * code but never the response body. Any other code causes no call.
 */
package com.cmcm.dynamic.presenter;

import com.cmcm.user.account.AsyncActionCallback;

public final class LikePresenter$3 implements AsyncActionCallback {
    final AsyncActionCallback callback;
    final LikePresenter presenter;

    public LikePresenter$3(LikePresenter presenter, AsyncActionCallback asyncActionCallback) {
        this.presenter = presenter;
        this.callback = asyncActionCallback;
    }

    @Override
    public final void onResult(int code, Object result) {
        if (code == 1) {
            this.callback.onResult(1, null);
        } else if (code == 2) {
            this.callback.onResult(2, null);
        } else if (code == 4) {
            this.callback.onResult(4, null);
        }
    }
}
