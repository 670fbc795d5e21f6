/*
 * Caches the signed-in user's follow count in a lazily created singleton that listens on the
 * default EventBus. The count starts at -1, meaning not loaded; initFollowCount sets it only while
 * it is still -1, and each FollowStateMsg then adds or subtracts one. Every method except
 * getInstance's fast path locks on the class object, and any registered view callback is told
 * after each change. release unregisters and clears the singleton, so the next getInstance builds
 * and registers a fresh one.
 */
package com.cmcm.user.personal.presenter;

import com.cmcm.user.FollowStateMsg;

import de.greenrobot.event.EventBus;

public class UserCachePresenter {

    private static volatile UserCachePresenter instance;
    /**
     * -1 means not loaded: getFollowCount reports 0 for it, and follow events are ignored until
     * initFollowCount sets a real value.
     */
    private int followCount = -1;
    private IViewCallback viewCallback;

    public interface IViewCallback {
        void onFollowCountChanged();
    }

    private UserCachePresenter() {}

    public static UserCachePresenter getInstance() {
        if (null == instance) {
            synchronized (UserCachePresenter.class) {
                if (null == instance) {
                    instance = new UserCachePresenter();
                    // Registration sits inside the second null check, so only the one instance
                    // that is actually created subscribes.
                    EventBus.getDefault().register(instance);
                }
            }
        }
        return instance;
    }

    public final void initFollowCount(int count) {
        synchronized (UserCachePresenter.class) {
            // Later calls are ignored once a value is set, so a stale server count cannot
            // overwrite changes already applied from events.
            if (followCount == -1) {
                updateFollowCount(count);
            }
        }
    }

    public final void setViewCallback(IViewCallback callback) {
        synchronized (UserCachePresenter.class) {
            viewCallback = callback;
        }
    }

    private void updateFollowCount(int count) {
        synchronized (UserCachePresenter.class) {
            followCount = count;
            if (viewCallback != null) {
                viewCallback.onFollowCountChanged();
            }
        }
    }

    public final int getFollowCount() {
        synchronized (UserCachePresenter.class) {
            // The -1 sentinel is never handed out; callers see 0 until the count is loaded.
            return followCount == -1 ? 0 : followCount;
        }
    }

    public final void release() {
        synchronized (UserCachePresenter.class) {
            EventBus.getDefault().unregister(instance);
            viewCallback = null;
            instance = null;
        }
    }

    public void onEventMainThread(FollowStateMsg msg) {
        synchronized (UserCachePresenter.class) {
            if (followCount == -1) {
                return;
            }
            // Example: with a count of 10, a followed message makes it 11 and an unfollowed one
            // makes it 9; the view callback then fires inside the same lock.
            updateFollowCount(msg.followed ? followCount + 1 : followCount - 1);
        }
    }
}
