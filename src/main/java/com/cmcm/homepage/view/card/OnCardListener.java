package com.cmcm.homepage.view.card;

import com.cmcm.homepage.presenter.bo.CardDataBO;

/**
 * Callbacks from a home page card: an action on the card (open, share, delete... by its code) with
 * its data, and the bind of a card's data for the given page type.
 */
public interface OnCardListener {
    void onCardAction(byte action, Object data);

    void onCardBind(int pageType, CardDataBO cardData);
}
