/*
 * Shares refresh and load-more logic across paged list screens. requestData sets the page and
 * loading state, then hands off to buildData. buildData sends the HTTP message that the subclass
 * builds in buildMessage. The callback from buildCallback sorts the server result into a MSG_WHAT
 * code and posts it to mHandler on the main looper, which shows or hides the layouts of
 * IListDisplay. isRequesting blocks overlapping requests until the handler runs, and mPage,
 * mHasMore and mFromHeader carry state between the request and its result.
 */
package com.cmcm.letter.Presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cm.common.http.HttpManager;
import com.cmcm.bean.WrapListBean;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

/**
 * 目标：对于同一页面，多个相同请求刷新/加载更多逻辑，只做一次代码
 * 特点：有分页加载更多，有头请求，有异常显示等
 * 做法：请求回调，刷新的结果通知给UI，由UI层决定如何展示（包括异常等）
 */

public abstract class BaseListPresenter {
    /**
     * Result codes carried in Message.what. For the two error codes, the code itself is passed on
     * to showErrorLayout.
     */
    public static final int MSG_WHAT_REQUEST_FINISH = 1;
    public static final int MSG_WHAT_NO_NET = 2;
    public static final int MSG_WHAT_ERROR = 3;
    public static final int MSG_WHAT_NO_DATA = 4;
    public static final int MSG_WHAT_NO_MORE_DATA = 5;
    protected IListDisplay mListDisplay;

    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            // The flag is cleared here on the main thread, even when mListDisplay is null, so the
            // next requestData can go ahead.
            isRequesting = false;
            if (mListDisplay == null) {
                return;
            }
            mListDisplay.hideLoadingLayout();
            switch (msg.what) {
                case MSG_WHAT_REQUEST_FINISH:
                // The last page still carries items, so no-more-data shows content just like a
                // normal finish.
                case MSG_WHAT_NO_MORE_DATA:
                    mListDisplay.hideErrorLayout();
                    mListDisplay.hideNoDataLayout();
                    mListDisplay.showContentLayout((WrapListBean) msg.obj, mFromHeader);
                    break;
                case MSG_WHAT_NO_NET:
                case MSG_WHAT_ERROR:
                    // A failed load-more leaves the rows already shown in place; only a failed
                    // header refresh hides content.
                    if (mFromHeader) {
                        mListDisplay.hideContentLayout();
                        mListDisplay.hideNoDataLayout();
                    }
                    mListDisplay.showErrorLayout(msg.what, mFromHeader);
                    break;
                case MSG_WHAT_NO_DATA:
                    mListDisplay.hideContentLayout();
                    mListDisplay.hideErrorLayout();
                    mListDisplay.showNoDataLayout();
            }
        }
    };

    /**
     * Starts at 1. A header refresh resets it to 1, load-more increments it before sending, and a
     * failure rolls it back.
     */
    private int mPage = 1;
    private boolean mHasMore = true;
    private boolean mFromHeader;


    public BaseListPresenter(IListDisplay mListDisplay) {
        this.mListDisplay = mListDisplay;
    }

    public boolean isHasMore() {
        return mHasMore;
    }

    /**
     * Passing true refreshes from page 1; passing false loads the next page.
     */
    public void requestData(boolean fromHeader) {
        requestData(fromHeader, null);
    }

    public boolean isRequesting() {
        return isRequesting;
    }

    private boolean isRequesting;

    //请求前的准备
    public void requestBefore(boolean fromHeader){

    }
    /**
     * Example: after page 3 loads with hasnext 1, load-more sends page 4. If that fails, mPage
     * drops back to 3, so a retry asks for page 4 again.
     */
    public void requestData(boolean fromHeader, Map<String, String> headers) {
        if (isRequesting) {
            //正在请求中，忽略
            return;
        }
        if (mListDisplay != null) {
            mListDisplay.showLoadingLayout(fromHeader);
        }
        isRequesting = true;
        this.mFromHeader = fromHeader;
        // Runs before the page changes, on every request that passes the isRequesting check,
        // including a load-more that then stops for lack of pages.
        requestBefore(fromHeader);
        if (fromHeader) {
            mPage = 1;
            mHasMore = true;
        } else {
            // No pages are left, so the loading view shown above is undone and the flag released
            // without sending anything.
            if (!mHasMore) {
                isRequesting = false;
                if (mListDisplay != null) {
                    mListDisplay.hideLoadingLayout();
                }
                return;
            }
            mPage++;
        }
        new StringBuilder("requestData mPage ").append(mPage);
        buildData(headers, mPage, buildCallback(fromHeader));
    }


    /**
     * 对每种分页都对应的数据请求
     */
    protected void buildData(Map<String, String> headers, int page, AsyncActionCallback mCallback) {
        SessionManager.BaseSessionHttpMsg2 msg = buildMessage(headers, page, mCallback);
        // A null message from the subclass means nothing is sent.
        if (msg != null) {
            HttpManager.getInstance().add(msg);
        }
    }

    /**
     * Builds the request for one page. The result must reach mCallback with status 1 and a
     * WrapListBean for the success paths below.
     */
    protected abstract SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> headers, int page, AsyncActionCallback mCallback);

    protected void onNoDataResult(WrapListBean data) {
        //默认不处理
    }

    protected AsyncActionCallback buildCallback(final boolean isHead) {
        return new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object data) {
                if (mHandler == null) {
                    return;
                }
                Message msg = Message.obtain();
                if (status == 1) {
                    if (data != null && data instanceof WrapListBean) {
                        WrapListBean bean = (WrapListBean) data;
                        // hasnext equal to 1 means the server has more pages; any other value
                        // stops later load-more calls.
                        mHasMore = bean.getHasnext() == 1;
                        msg.obj = data;
                        // Only a header request treats an empty list as no data. An empty
                        // load-more page becomes no-more-data or finish, depending on hasnext.
                        if (isHead && (bean.getList() == null || bean.getList().size() == 0)) {
                            onNoDataResult((WrapListBean) data);
                            msg.what = MSG_WHAT_NO_DATA;
                        } else if (!mHasMore) {
                            msg.what = MSG_WHAT_NO_MORE_DATA;
                        } else {
                            msg.what = MSG_WHAT_REQUEST_FINISH;
                        }
                    } else if (isHead) {
                        msg.what = MSG_WHAT_NO_DATA;
                    } else {
                        msg.what = MSG_WHAT_ERROR;
                        // The mPage > 1 guard keeps the page at 1 or above.
                        if (mPage > 1) {
                            mPage--;
                        }
                    }

                } else {
                    msg.what = MSG_WHAT_ERROR;
                    if (mPage > 1) {
                        mPage--;
                    }
                }
                mHandler.sendMessage(msg);
            }
        };
    }

}
