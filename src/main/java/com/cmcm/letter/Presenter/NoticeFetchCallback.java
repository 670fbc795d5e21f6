/*
 * Handles the reply to the remote notice request started by fetchNotices(true). The work moves to
 * the main thread, and the reply is used only when result is 1 and data is a MomentEntryMsgBO.
 * Under the presenter lock it compares each count with msgBo and saves every one that changed. If
 * any changed, it shows the home dot. It then copies the reply into msgBo and redraws the notice
 * badges.
 */
package com.cmcm.letter.Presenter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.letter.view.BO.MomentEntryMsgBO;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.cmim.IMStorage;

final class NoticeFetchCallback implements AsyncActionCallback {
  final MsgNoticePresenter presenter;

  NoticeFetchCallback(MsgNoticePresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public final void onResult(final int result, final Object data) {
    MainThreadHandler.post(new Runnable() {
      @Override
      public final void run() {
        // A failed result, null data or any other type is ignored, leaving msgBo and storage
        // unchanged.
        if((result == 1) && (data != null) && ((data instanceof MomentEntryMsgBO))) {
          MomentEntryMsgBO response = (MomentEntryMsgBO)data;
          synchronized(MsgNoticePresenter.instance) {
            boolean hasUpdate = false;
            // The follower count comes from the presenter's followers field, set in onCount, not
            // from this reply.
            if(presenter.followers != presenter.msgBo.followersCount) {
              hasUpdate = true;
              IMStorage.getInstance().putLong("im_followers", presenter.followers);
            }
            if(response.commentsCount != presenter.msgBo.commentsCount) {
              hasUpdate = true;
              IMStorage.getInstance().putLong("im_comments", response.commentsCount);
            }
            if(response.likesCount != presenter.msgBo.likesCount) {
              hasUpdate = true;
              IMStorage.getInstance().putLong("im_likes", response.likesCount);
            }
            if(response.friendsCount != presenter.msgBo.friendsCount) {
              hasUpdate = true;
              IMStorage.getInstance().putLong("im_friends", response.friendsCount);
            }
            // Example: stored likes 3 and reply likes 5 saves 5 and sets hasUpdate. If a home view
            // is attached, the dot shows and home_notice is saved as true. With no changes, the
            // dot is left as it was.
            if((hasUpdate) && (presenter.homeView != null) && (!presenter.homeView.isDetached())) {
              presenter.homeView.showDot();
              IMStorage.getInstance().putBoolean("home_notice", true);
            }

            // The copy runs after all the comparisons, so they compare against the old values.
            presenter.msgBo.friendsCount = response.friendsCount;
            presenter.msgBo.likesCount = response.likesCount;
            presenter.msgBo.commentsCount = response.commentsCount;
            presenter.msgBo.setUserType(response.userInfo.userType);
            presenter.msgBo.entryInfo = response.entryInfo;
            presenter.msgBo.entryDetail = response.entryDetail;
            presenter.msgBo.entryState = response.entryState;
            presenter.msgBo.entryExtra = response.entryExtra;
            presenter.msgBo.setIcon(response.userInfo.icon);
            presenter.msgBo.setFollowStatus(response.userInfo.followStatus);
            presenter.msgBo.setLastGiftTime(response.userInfo.lastGiftTime);
            presenter.msgBo.userInfo.level = response.userInfo.level;
            presenter.msgBo.setLastMsgTime(response.userInfo.lastMsgTime);
            presenter.msgBo.setUserNickName(response.userInfo.userNickName);
            presenter.msgBo.index = response.index;
            presenter.msgBo.setLastMsg(response.userInfo.lastMsg);
            presenter.msgBo.setRidSendToSid(response.userInfo.ridSendToSid);
            presenter.msgBo.setUserId(response.userInfo.userId);
            presenter.msgBo.userInfo.verifyType = response.userInfo.verifyType;
            presenter.msgBo.userInfo.userSex = response.userInfo.userSex;
            presenter.msgBo.entryFlag = response.entryFlag;
            presenter.msgBo.followersCount = presenter.followers;
            // Still inside the lock, so the badges show exactly the values just copied.
            presenter.notifyViews();
          }
        }
      }
    });
  }
}
