package com.cmcm.user.account;

/**
 * AccountManager.refreshAccount treats result code 1 as success.
 */
public interface AsyncActionCallback {
    /** The result codes the callbacks pass (RecommendPresenter's contact upload sends all four). */
    int RESULT_OK = 1;
    int RESULT_FAILED = 2;
    int RESULT_LOADING = 3;
    /** Reading the contacts failed (permission refused). */
    int RESULT_PERMISSION_REFUSE = 8;

    /**
     * @param resultCode
     * @param obj        异步方法返回的结果
     */
    void onResult(int resultCode, Object obj);
}
