/*
 * An AsyncActionCallback that discards every result tag and object; the presenter given to its
 * constructor is stored, but onResult does not touch it.
 */
package com.cmcm.milliondance.presenter;

import com.cmcm.user.account.AsyncActionCallback;

public final class NoOpCallback implements AsyncActionCallback {
    final MillionDanceHallPresenter presenter;

    public NoOpCallback(MillionDanceHallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResult(int resultTag, Object obj) {
        // Do nothing
    }
}
