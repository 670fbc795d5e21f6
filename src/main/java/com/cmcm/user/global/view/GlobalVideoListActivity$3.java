/*
 * Handles actions from the gender card in GlobalVideoListActivity's list. Action codes 28, 29 and
 * 30 pick the gender values "-1", "0" and "1"; any other action is ignored. The chosen value and
 * its label go into genderData, and the list then reloads from page one or waits for the pending
 * reply to reload.
 */
package com.cmcm.user.global.view;

import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.OnCardListener;

final class GlobalVideoListActivity$3 implements OnCardListener {
    final GlobalVideoListActivity activity;

    GlobalVideoListActivity$3(GlobalVideoListActivity activity) {
        this.activity = activity;
    }

    /**
     * Binding needs no work here.
     */
    @Override
    public final void onCardBind(int position, CardDataBO cardDataBO) {
    }

    @Override
    public final void onCardAction(byte action, Object data) {
        String gender;
        switch (action) {
            case (byte) 28:
                gender = "-1";
                break;
            case (byte) 29:
                gender = "0";
                break;
            case (byte) 30:
                gender = "1";
                break;
            default:
                return;
        }
        // The value is stored before any reload, because loadPage turns it into the request code:
        // "1" becomes "2", "0" becomes "3" and "-1" becomes "1".
        this.activity.genderData.value = gender;
        this.activity.genderData.name = GlobalVideoListActivity.genderLabel(gender);
        // A request in flight carries the old filter, so its reply reloads with the new one.
        // Otherwise a reload starts only when swipeRefresh is not refreshing.
        if (this.activity.loading) {
            this.activity.reloadOnReply = true;
        } else if (!this.activity.swipeRefresh.isRefreshing()) {
            this.activity.swipeRefresh.setRefreshing(true);
            this.activity.refresh();
        }
    }
}
