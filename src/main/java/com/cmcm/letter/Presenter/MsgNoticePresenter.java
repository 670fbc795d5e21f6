package com.cmcm.letter.Presenter;

import android.content.Intent;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.dynamic.model.DynamicNoticeMessage;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.CountResultReceiver;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.view.BO.MomentEntryMsgBO;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.BackgroundThread;
import com.torrovex.cmvideo.chat.cmim.IMStorage;

import de.greenrobot.event.EventBus;

/**
 * Singleton that holds the notice counts in msgBo. Every read and write of msgBo is guarded by the
 * monitor of instance, including those in NoticeFetchCallback and NotifyRunnable.
 */
public class MsgNoticePresenter {

	private IMsgNoticeView msgView;
	public IHomeNoticeView homeView;
	MomentEntryMsgBO msgBo = new MomentEntryMsgBO();
	long followers;
    static volatile MsgNoticePresenter instance;

	private MsgNoticePresenter() {

	}

	/**
	 * Double-checked locking. Because instance is volatile, a thread that sees it as non-null also
	 * sees a fully built object. The private constructor means this is the only instance.
	 */
	public static MsgNoticePresenter getInstance() {
		if(instance == null) {
			synchronized (MsgNoticePresenter.class) {
				if(instance == null) {
					instance = new MsgNoticePresenter();
					EventBus.getDefault().register(instance);
				}
			}
		}
		return instance;
	}


	/**
	 * Only a message that matches all three checks triggers a local recount. The recount runs on
	 * the background thread, not on the event's main thread.
	 */
	public void onEventMainThread(final DataController.PureMsg msg) {
		if(msg.baseMessage.msgStatus == 2
				&& msg.userInfo.followStatus == 50003
				&& msg.baseMessage.type == 2) {
			BackgroundThread.post(new Runnable() {
				@Override
				public void run() {
              fetchNotices(false);
				}
			});
		}
	}

	/**
	 * Does nothing when logged out. The stored counts are loaded under the lock before
	 * fetchNotices(true), so the remote result is compared against them.
	 */
	public final void refresh() {
		if(AccountManager.getInstance().isLoggedIn()) {
			BackgroundThread.post(new Runnable() {
				@Override
				public final void run() {
					synchronized (instance) {
						msgBo.followersCount = IMStorage.getInstance().getLong("im_followers");
						msgBo.commentsCount = IMStorage.getInstance().getLong("im_comments");
						msgBo.likesCount = IMStorage.getInstance().getLong("im_likes");
						msgBo.friendsCount = IMStorage.getInstance().getLong("im_friends");
					}
					fetchNotices(true);
				}
			});
		}

	}

	/**
	 * A count above zero shows its item and zero or less hides it. Each call is skipped when no
	 * view is set or the view is detached. The cast to int truncates counts above
	 * Integer.MAX_VALUE.
	 */
	public final void notifyViews() {
		synchronized (instance) {
			if(msgBo.followersCount > 0) {
				if(msgView != null && !msgView.isDetached()) {
					msgView.showFollowers((int)msgBo.followersCount);
				}
			} else {
				if(msgView != null && !msgView.isDetached()) {
					msgView.hideFollowers();
				}
			}
			if(msgBo.likesCount > 0) {
				if(msgView != null && !msgView.isDetached()) {
					msgView.showLikes((int)msgBo.likesCount);
				}
			} else {
				if(msgView != null && !msgView.isDetached()) {
					msgView.hideLikes();
				}
			}
			if(msgBo.commentsCount > 0) {
				if(msgView != null && !msgView.isDetached()) {
					msgView.showComments((int)msgBo.commentsCount);
				}
			} else {
				if(msgView != null && !msgView.isDetached()) {
					msgView.hideComments();
				}
			}
			if(msgBo.friendsCount > 0) {
				if(msgView != null && !msgView.isDetached()) {
					msgView.showFriends((int)msgBo.friendsCount);
				}
			} else {
				if(msgView != null && !msgView.isDetached()) {
					msgView.hideFriends();
				}
			}
		}
	}

	/**
	 * Only type 1 results are handled. With remote, the follower count is kept in followers and an
	 * HTTP request fetches the rest. Otherwise the count is stored and views are notified only
	 * when it differs from msgBo.
	 */
	public final void fetchNotices(final boolean remote) {
		DataController controller = DataController.getInstance();
		DataController.DataControllCb callback = new DataController.DataControllCb() {
			@Override
			public void onCount(int count, int type) {
				if(type == 1) {
					followers = count;
					if(remote) {
						DynamicNoticeMessage.DynamicNoticeMsg2 localDynamicNoticeMsg = new DynamicNoticeMessage.DynamicNoticeMsg2(new NoticeFetchCallback(MsgNoticePresenter.this));
						HttpManager.getInstance().add(localDynamicNoticeMsg);
					} else {
						// Comparing before writing avoids a storage write and a main-thread post
						// when nothing changed.
						synchronized (instance) {
							if(msgBo.followersCount != followers) {
								msgBo.followersCount = followers;
								IMStorage.getInstance().putLong3("im_followers", followers);
								MainThreadHandler.post(new NotifyRunnable(MsgNoticePresenter.this));
							}
						}
					}
				}
			}
		};
		// ask the data service for the follower count
		Intent intent = new Intent();
		intent.setClass(controller.context, DataJobIntentService.class);
		intent.putExtra("request_follow", 8);
		intent.putExtra("request_param", 1);
		intent.putExtra("result_call_back", new CountResultReceiver(controller, callback));
		intent.putExtra("request_type", 4);
		DataJobIntentService.enqueue(controller.context, intent);
	}

	/**
	 * The stored flag is cleared only when a home view is set.
	 */
	public final void clearHomeNotice() {
		if(homeView != null) {
			homeView.hideDot();
			IMStorage.getInstance().putBoolean2("home_notice", false);
		}
	}

	/**
	 * The in-memory count is zeroed under the lock and the storage write happens outside it. A
	 * reader in between can see zero in memory while storage still holds the old count.
	 */
	public final void clearFollowers() {
		synchronized (instance) {
			msgBo.followersCount = 0;
		}
		IMStorage.getInstance().putLong3("im_followers", 0L);
	}

	public final void clearLikes() {
		synchronized (instance) {
			msgBo.likesCount = 0;
		}
		IMStorage.getInstance().putLong3("im_likes", 0L);
	}

	public final void clearComments() {
		synchronized (instance) {
			msgBo.commentsCount = 0;
		}
		IMStorage.getInstance().putLong3("im_comments", 0L);
	}

	public final void clearFriends() {
		synchronized (instance) {
			msgBo.friendsCount = 0;
		}
		IMStorage.getInstance().putLong3("im_friends", 0L);
	}

	public final void setMsgNoticeView(IMsgNoticeView view) {
		msgView = view;
	}

	public static abstract interface IMsgNoticeView extends MsgNoticePresenter.INoticeView {
		public abstract void hideFollowers();

		public abstract void showFollowers(int paramInt);

		public abstract void hideLikes();

		public abstract void showLikes(int paramInt);

		public abstract void hideComments();

		public abstract void showComments(int paramInt);

		public abstract void hideFriends();

		public abstract void showFriends(int paramInt);
	}

	public static abstract interface IHomeNoticeView extends MsgNoticePresenter.INoticeView {
		public abstract void showDot();

		public abstract void hideDot();
	}

	public static abstract interface INoticeView {
		public abstract boolean isDetached();
	}
}
