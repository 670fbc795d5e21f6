/*
 * Singleton that downloads the current user's following list from the server page by page, passes
 * each page to DataJobIntentService for storage, and then serves UI queries from the local
 * database. state moves from 1 (idle) to 2 (fetching) to 3 (database ready). The from value
 * returned with each page is sent with the next request and saved under "query_following_type". A
 * returned "0", a failure or an empty page ends the loop.
 */
package com.cmcm.letter.Presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataExchangeUtil;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.FollowingMemberGetMessage;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;
import java.util.List;

public class FollowManager {
    private int page;
    private int pageSize;

    //状态: 1 初始, 2 请求中, 3 从数据库读取
    private int state = 1;
    /**
     * Set by requestRefresh when state is not 3. When the fetch ends, state returns to 1 instead
     * of 3, so the next query fetches again.
     */
    private boolean pendingReset = false;
    private int initialState = 1;

    /**
     * The last callback registered while state was 1 or 2; it receives the database rows once
     * fetching ends.
     */
    public QueryFollowCallBack callback;

    //关注列表查询回调
    public interface QueryFollowCallBack {
        void onQueryResult(int status, List<UserInfo> users);
    }

    public static FollowManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final FollowManager instance = new FollowManager();
    }

    /**
     * Server pages hold 30 users, while database reads use 20.
     */
    private static int defaultPageSize = 30;
    private FollowingMemberGetMessage.TimeUserBo timeUserBo;

    private FollowManager() {
    }

    /**
     * In states 1 and 2 the caller gets (2, null) at once and (3, rows) later. Example: in state
     * 1, query(2, cb) starts a fetch, cb receives (2, null), and after the last page cb receives
     * up to 20 rows from offset 20.
     */
    public final void query(int page, QueryFollowCallBack mcallback) {
        if (state == 1) {
            callback = mcallback;
            pageSize = 20;
            this.page = page;
            startRequest();
            // state is already 2 here, because startRequest just set it.
            mcallback.onQueryResult(state, null);
        } else if (state == 2) {
            callback = mcallback;
            pageSize = 20;
            this.page = page;
            mcallback.onQueryResult(state, null);
        } else if (state == 3) {
            queryFromDb(page, 20, mcallback);
        }
    }

    /**
     * Runs on the main thread, so state changes and the callback happen there.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1: {
                    // A failed or empty response skips storage and goes straight to ending the
                    // fetch.
                    if (message.obj == null || message.arg1 != 1) {
                    } else {
                        timeUserBo = (FollowingMemberGetMessage.TimeUserBo) message.obj;
                        ArrayList<UserInfo> userInfoList = (ArrayList<UserInfo>) timeUserBo.users;
                        //交给DataJobIntentService处理，然后继续请求下一页
                        boolean hasUsers = userInfoList != null && userInfoList.size() > 0;
                        if (hasUsers) {
                            DataController controller = DataController.getInstance();
                            Intent intent = new Intent();
                            intent.setClass(controller.context, DataJobIntentService.class);
                            intent.putExtra("request_type", 50);
                            intent.putExtra("request_param", DataExchangeUtil.stashList(userInfoList));
                            DataJobIntentService.enqueue(controller.context, intent);
                        }
                        // A non-"0" from is saved. If the page also had users, the next page is
                        // requested and return keeps state at 2; otherwise the fetch ends.
                        if (!timeUserBo.from.equals("0")) {
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("query_following_type", timeUserBo.from);
                            if (hasUsers) {
                                requestFollowingPage();
                                return;
                            }
                        }
                    }
                    if (pendingReset) {
                        state = 1;
                        pendingReset = false;
                    } else {
                        state = 3;
                    }
                    if (callback != null) {
                        // Reads with the page and pageSize saved by the last query.
                        queryFromDb(page, pageSize, callback);
                    }
                }
                break;
            }
        }
    };

    private void queryFromDb(int page, int pageSize, final QueryFollowCallBack callback) {
        // For example, page 3 with pageSize 20 gives offset 40.
        int offset = (page - 1) * pageSize;
        DataController.getInstance().queryGroupUsers(pageSize, offset, new DataController.DataControllCb() {
            @Override
            public void onUserList(int set, int of, ArrayList<UserInfo> users) {
                super.onUserList(set, of, users);
                if (users != null) {
                    new StringBuilder("query from db size=").append(users.size());
                }
                // Always reports status 3; users may be null.
                callback.onQueryResult(3, users);
            }
        });
    }

    /**
     * Does nothing while a fetch is running. An existing timeUserBo is reused, so fetching
     * continues from its last from value; after reset, the saved type is read from prefs instead.
     */
    public final void startRequest() {
        if (state == 2) {
            return;
        }
        if (timeUserBo == null) {
            timeUserBo = new FollowingMemberGetMessage.TimeUserBo();
            timeUserBo.from = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getQueryFollowingType();
        }
        state = 2;
        requestFollowingPage();
    }

    private void requestFollowingPage() {
        GroupPresenter.getInstance().getFollowingMembers(AccountManager.getInstance().getUid(), timeUserBo.from, defaultPageSize, new AsyncActionCallback() {
            @Override
            public void onResult(int acitonId, Object result) {
                Message message = Message.obtain();
                message.what = 1;
                message.arg1 = acitonId;
                message.obj = result;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Clears the fetch state and the from value, and stores "0". pendingReset and callback are
     * left as they are.
     */
    public final void reset() {
        state = 1;
        timeUserBo = null;
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("query_following_type", "0");
    }

    /**
     * In state 3 the next query fetches again. In any other state the flag takes effect when the
     * current or next fetch ends.
     */
    public final void requestRefresh() {
        if (state == 3) {
            state = 1;
        } else {
            pendingReset = true;
        }
    }
}
