/*
 * Runs on the main thread after the async action succeeds, and updates the cached feed lists for
 * the player's current video. It reads the live-room card list keyed by the video id as a string.
 * With two or fewer cards it removes this feed from both the live-room and home-page caches, may
 * clear the home-page data, records action 3 and hides the banner. With more cards it removes the
 * feed only while the player is playing, then passes this feed's id to the player and closes the
 * more dialog. Both paths then post a video count message for the current account's uid.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.personal.fragment.UserInfoFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

final class ChatFraShortVideo$14$1 implements Runnable {
    final ChatFraShortVideo$14 callback;

    ChatFraShortVideo$14$1(ChatFraShortVideo$14 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCardList(HomePageDataMgr.DataType.LIVE_ROOM, "" + this.callback.playerFragment.getVideoId());
        // The size is read before any removal, so a list of three cards goes to the else branch.
        if (cards.size() <= 2) {
            HomePageDataMgr.getInstance().removeLiveRoomFeed("" + this.callback.playerFragment.getVideoId(), this.callback.fragment.feed.feedId);
            HomePageDataMgr.getInstance().removeHomePageFeed("" + HomePageDataMgr.toHomePageKey(this.callback.playerFragment.getVideoId()), this.callback.fragment.feed.feedId);
            // cards is reassigned to the home-page list, which is read after the removals above,
            // so the check below sees the state after removal.
            cards = HomePageDataMgr.getInstance().getCardList(HomePageDataMgr.DataType.HOME_PAGE, "" + HomePageDataMgr.toHomePageKey(this.callback.playerFragment.getVideoId()));
            if (cards.size() == 1 && cards.get(0).type == 1009) {
                HomePageDataMgr.getInstance().clearHomePageData(HomePageDataMgr.toHomePageKey(this.callback.playerFragment.getVideoId()));
                cards.clear();
            }
            this.callback.fragment.trackAction(3);
            if (this.callback.fragment.callBack != null) {
                this.callback.fragment.callBack.animateBanner(false);
            }
        } else {
            if (this.callback.playerFragment.isPlaying()) {
                HomePageDataMgr.getInstance().removeLiveRoomFeed("" + this.callback.playerFragment.getVideoId(), this.callback.fragment.feed.feedId);
                HomePageDataMgr.getInstance().removeHomePageFeed("" + HomePageDataMgr.toHomePageKey(this.callback.playerFragment.getVideoId()), this.callback.fragment.feed.feedId);
                this.callback.fragment.trackAction(3);
                if (this.callback.fragment.callBack != null) {
                    this.callback.fragment.callBack.animateBanner(false);
                }
            }
            // setPlayUrl receives the feed id whether or not the removal above ran.
            this.callback.playerFragment.setPlayUrl(this.callback.fragment.feed.feedId);
            // The dialog is dismissed only while the activity is alive, and the two-or-fewer
            // branch never dismisses it.
            if (this.callback.fragment.moreDialog != null && this.callback.fragment.isActivityAlive()) {
                this.callback.fragment.moreDialog.dismiss();
            }
        }
        EventBus.getDefault().post(new UserInfoFragment.VideoCountMsg(AccountManager.getInstance().getUid()));
    }
}
