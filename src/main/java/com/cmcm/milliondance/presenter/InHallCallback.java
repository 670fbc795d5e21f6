/*
 * Routes the reply to an enter-hall request to MillionDanceHallPresenter's listener, splitting it
 * into a failure call or a result call.
 */
package com.cmcm.milliondance.presenter;

import com.cmcm.milliondance.msg.MillionDanceInHallMessage;
import com.cmcm.user.account.AsyncActionCallback;

public final class InHallCallback implements AsyncActionCallback {
    final MillionDanceHallPresenter presenter;

    public InHallCallback(MillionDanceHallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResult(int resultTag, Object obj) {
        if (resultTag != 1) {
            if (presenter.callback != null) {
                presenter.callback.onInHallFailed();
            }
        } else {
            if (presenter.callback != null) {
                // A null object on success is passed on as a null result. A non-null object must
                // be an InHallResult, or the cast throws ClassCastException.
                MillionDanceInHallMessage.InHallResult result = null;
                if (obj != null) {
                    result = (MillionDanceInHallMessage.InHallResult) obj;
                }
                presenter.callback.onInHallResult(result);
            }
        }
    }
}
