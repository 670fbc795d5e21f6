/*
 * Every card action, whatever its eventType, is recorded as video action 2 for the card's feed id.
 */
package com.cmcm.gethermusic;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.OnCardListener;

/**
 * 点击合拍页视频item 上报用户行为
 */
final class CardActionListener implements OnCardListener {
    final GatherMusicActivity activity;

    CardActionListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCardAction(byte eventType, Object data) {
        // data must be a FeedBO; anything else throws ClassCastException here.
        FeedBO bo = (FeedBO) data;
        activity.traceVideoAction(bo.feedId, 2);
    }

    @Override
    public void onCardBind(int action, CardDataBO cardData) {

    }

}
