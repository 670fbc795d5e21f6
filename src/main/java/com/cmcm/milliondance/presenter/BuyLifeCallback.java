/*
 * Adapts a buy-life reply into calls on GetMoreLifePresenter's listener. The presenter's callback
 * field is read when the reply arrives, not when this object is made.
 */
package com.cmcm.milliondance.presenter;

import com.cmcm.milliondance.msg.BuyLifeMessage;
import com.cmcm.user.account.AsyncActionCallback;

public final class BuyLifeCallback implements AsyncActionCallback {
    final GetMoreLifePresenter presenter;

    public BuyLifeCallback(GetMoreLifePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResult(int resultTag, Object obj) {
        // Success needs result tag 1 and a BuyLifeResult object. Any other tag, a null object or
        // another type is reported as onBuyLifeFailed.
        if (resultTag == 1
                && obj != null && obj instanceof BuyLifeMessage.BuyLifeResult) {
            // The listener is null-checked on each reply because the presenter exposes it as a
            // public, reassignable field.
            if (presenter.callback != null) {
                presenter.callback.onBuyLifeResult((BuyLifeMessage.BuyLifeResult) obj);
            }
        } else {
            if (presenter.callback != null) {
                presenter.callback.onBuyLifeFailed();
            }
        }
    }
}
