/*
 * Drives the dance hall screen: it loads game info and a paged list of hall users, and reports
 * every outcome to a PresenterCallback. Paging state is shared between loadNextPage and the reply
 * callbacks. pageIndex is the page last requested, hasNext comes from the latest successful reply,
 * and loading blocks overlapping next-page requests. refresh resets paging but loads only game
 * info; users are fetched through loadHallUsers. Enter-hall replies reach the same listener
 * through InHallCallback.
 */
package com.cmcm.milliondance.presenter;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.milliondance.bean.MillionGameInfoBean;
import com.cmcm.milliondance.bean.MillionHallUserListResult;
import com.cmcm.milliondance.msg.GetGameInfoMessage;
import com.cmcm.milliondance.msg.GetHallUserListMessage;
import com.cmcm.milliondance.msg.MillionDanceInHallMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;

public class MillionDanceHallPresenter {
    public PresenterCallback callback;
    /**
     * Set only by a successful user-list reply while a listener is attached; it starts false, so
     * loadNextPage does nothing until a first page says more exist.
     */
    public volatile boolean hasNext = false;
    /**
     * 1-based page number of the most recent user-list request; it is rolled back when a later
     * page fails.
     */
    private int pageIndex = 1;
    /**
     * True from the moment a user-list request is queued until its reply arrives, success or
     * failure.
     */
    private volatile boolean loading = false;
    public boolean enterTraced;

    public MillionDanceHallPresenter(PresenterCallback callback) {
        this.callback = callback;
    }

    /**
     * Resets paging so the next loadHallUsers call asks for page 1; it does not clear the loading
     * flag.
     */
    public final void refresh() {
        pageIndex = 1;
        hasNext = false;
        loadGameInfo();
    }

    /**
     * Without network, onNoNetwork is called and no request is made. Otherwise a
     * MillionGameInfoBean reply goes to onGameInfoLoaded, and any other outcome goes to
     * onGameInfoFailed.
     */
    private void loadGameInfo() {
        if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            if (callback != null) {
                callback.onNoNetwork();
            }
            return;
        }
        GetGameInfoMessage msg = new GetGameInfoMessage(new AsyncActionCallback() {
            @Override
            public void onResult(int resultTag, Object obj) {
                if (resultTag == 1
                        && obj != null && obj instanceof MillionGameInfoBean) {
                    MillionGameInfoBean gameInfo = (MillionGameInfoBean) obj;
                    if (callback != null) {
                        callback.onGameInfoLoaded(gameInfo);
                    }
                } else {
                    if (callback != null) {
                        callback.onGameInfoFailed();
                    }
                }
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * An empty gid returns without any callback. The page number is captured before sending, so
     * the reply is reported for the page it asked for even if pageIndex changes meanwhile.
     */
    public final void loadHallUsers(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            if (callback != null) {
                callback.onNoNetwork();
            }
            return;
        }
        loading = true;
        final int page = pageIndex;
        GetHallUserListMessage msg = new GetHallUserListMessage(gid, Integer.toString(pageIndex),
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int resultTag, Object obj) {
                        loading = false;
                        if (resultTag != 1) {
                            // Rolls pageIndex back so the next loadNextPage retries the failed
                            // page. For example, page 3 fails, pageIndex goes to 2, and the next
                            // call raises it to 3 again. The rollback is skipped if refresh or
                            // another request has already moved pageIndex.
                            if (page > 1 && pageIndex == page) {
                                pageIndex = page - 1;
                            }
                            if (callback != null) {
                                callback.onHallUsersFailed(page);
                            }
                        } else {
                            if (callback != null) {
                                MillionHallUserListResult result = null;
                                if (obj != null && obj instanceof MillionHallUserListResult) {
                                    result = (MillionHallUserListResult) obj;
                                }
                                // Any failure to read the result, a missing data part, or hasnext
                                // not equal to 1 all mean no further pages.
                                hasNext = result != null && result.data != null && result.data.hasnext == 1;
                                callback.onHallUsersLoaded(result, page);
                            }
                        }
                    }
                });
        HttpManager.getInstance().add(msg);
    }

    /**
     * The network check comes before the loading and hasNext guard, so offline callers always get
     * onNoNetwork. pageIndex is only advanced when a next page is known to exist and no request is
     * in flight.
     */
    public final void loadNextPage(String gid) {
        if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            if (callback != null) {
                callback.onNoNetwork();
            }
            return;
        }
        if (loading || !hasNext) {
            return;
        }
        ++pageIndex;
        loadHallUsers(gid);
    }


    /**
     * Sends a "shorts_danceonline_action" event with the action code, the game id as "activityid"
     * and the given status as "life".
     */
    public static void traceAction(int type, String gid, int status) {
        new BaseTracerImpl("shorts_danceonline_action")
                .putInt("action", type)
                .putString("activityid", gid)
                .putInt("life", status)
                .report();
    }

    /**
     * Sends a "shorts_danceonline_lifeup" event with action fixed at 1.
     */
    public static void traceLifeUp() {
        new BaseTracerImpl("shorts_danceonline_lifeup").putInt("action", 1).report();
    }


    /**
     * The int passed to onHallUsersLoaded and onHallUsersFailed is the page number of that
     * request, so 1 means a first page or refresh and higher values mean appended pages.
     * onInHallResult and onInHallFailed are invoked from InHallCallback.
     */
    public interface PresenterCallback {
        void onGameInfoFailed();

        void onGameInfoLoaded(MillionGameInfoBean gameInfo);

        void onHallUsersLoaded(MillionHallUserListResult result, int type);

        void onHallUsersFailed(int type);

        void onInHallResult(MillionDanceInHallMessage.InHallResult result);

        void onInHallFailed();

        void onNoNetwork();
    }
}
