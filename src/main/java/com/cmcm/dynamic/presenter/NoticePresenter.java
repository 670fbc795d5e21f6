/*
 * A single shared Observable that holds notice unread counts in entryMsg. When loadNotices gets
 * code 1, it clears the counter for the requested type on the main thread and notifies observers
 * with entryMsg, then calls back. saveUnreadCount also notifies observers and stores a combined
 * count per uid through ServiceConfigManager. scheduleRefresh posts refreshTask to the main thread
 * no sooner than 180000 ms after lastFetchTime.
 */
package com.cmcm.dynamic.presenter;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.model.DynamicNoticeMessage;
import com.cmcm.dynamic.presenter.bo.FeedNoticeBo;
import com.cmcm.dynamic.presenter.bo.NoticeGiftBo;
import com.cmcm.letter.view.BO.MomentEntryMsgBO;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class NoticePresenter extends Observable {
    /**
     * Every notifyObservers call here passes this same instance, so observers see the counters
     * after they have been reset.
     */
    public MomentEntryMsgBO entryMsg = new MomentEntryMsgBO();
    private List<FeedNoticeBo> feedNotices = new ArrayList();
    private String[] feedTypes = new String[]{"IMG", "REPLAY", "VIDEO"};
    private long lastFetchTime;
    private boolean refreshing = false;
    /**
     * One fixed Runnable lets removeCallbacks in scheduleRefresh cancel a pending post before a
     * new one; a new Runnable each time could not be removed.
     */
    private Runnable refreshTask = new Runnable() {
        public final void run() {
        }
    };

    static final class NoticePresenterHolder {
        private static final NoticePresenter instance = new NoticePresenter();
    }

    public static class NoticeResult {
        public List<FeedNoticeBo> feedNotices;
        public List<NoticeGiftBo> giftNotices;
        public int unreadCount;
    }

    public static NoticePresenter getInstance() {
        return NoticePresenterHolder.instance;
    }

    public final void scheduleRefresh() {
        this.refreshing = true;
        // Removing first keeps at most one post of refreshTask pending.
        MainThreadHandler.removeCallbacks(this.refreshTask);
        // Zero means no fetch time is set, so the task is posted to run as soon as the main thread
        // gets to it.
        if (this.lastFetchTime == 0) {
            MainThreadHandler.post(this.refreshTask);
            return;
        }
        // This is the time since the last fetch. Fetched 60000 ms ago gives a delay of 120000 ms;
        // fetched 200000 ms ago gives 0.
        long nowTime = System.currentTimeMillis() - this.lastFetchTime;
        long delay = 0;
        if (nowTime < 180000L) { //3分钟
            delay = 180000 - nowTime;
        }
        MainThreadHandler.postDelayed(this.refreshTask, delay);
    }

    private NoticePresenter() {
    }

    public final void loadNotices(final String type, int page, final AsyncActionCallback callback) {
        DynamicNoticeMessage.FeedNoticeListMessage2 feedNoticeListMessage2 = new DynamicNoticeMessage.FeedNoticeListMessage2(type, page, new AsyncActionCallback() {

            public final void onResult(final int code, final Object result) {
                MainThreadHandler.post(new Runnable() {
                    public final void run() {
                        if (code == 1) {
                            // "comment" is matched in any case, but the other types need exact
                            // lowercase. "atuser" and unknown types reset no counter, yet
                            // observers are still notified.
                            if ("comment".equalsIgnoreCase(type)) {
                                NoticePresenter.this.entryMsg.unreadComment = 0;
                            } else if ("like".equals(type)) {
                                NoticePresenter.this.entryMsg.unreadLike = 0;
                            } else if ("short_video_gift".equals(type)) {
                                NoticePresenter.this.entryMsg.unreadGift = 0;
                            } else if ("atuser".equals(type)) {
                            }
                            // java.util.Observable.notifyObservers does nothing while the changed
                            // flag is clear, so setChanged must come first.
                            NoticePresenter.this.setChanged();
                            NoticePresenter.this.notifyObservers(NoticePresenter.this.entryMsg);
                            NoticePresenter.this.clearChanged();
                            callback.onResult(1, result);
                        } else if (code == 2) {
                            // Code 2 keeps the result here, unlike the other presenters; other
                            // codes give no callback.
                            callback.onResult(2, result);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(feedNoticeListMessage2);
    }

    /**
     * Observers get entryMsg, not msgBO; msgBO is used only for the stored count.
     */
    public final void saveUnreadCount(MomentEntryMsgBO msgBO) {
        setChanged();
        notifyObservers(this.entryMsg);
        clearChanged();
        ServiceConfigManager manager = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext());
        String uid = AccountManager.getInstance().getUid();
        // This stores only the sum of unread comments and likes. A null uid makes the key suffix "null".
        manager.setIntPref("unread_notice_count" + String.valueOf(uid), (int) (msgBO.unreadComment + msgBO.unreadLike));
    }
}
