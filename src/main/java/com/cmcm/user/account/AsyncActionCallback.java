package com.cmcm.user.account;

/**
 * AccountManager.refreshAccount treats result code 1 as success.
 */
public interface AsyncActionCallback {
    /**
     * @param resultCode
     * @param obj        异步方法返回的结果
     */
    void onResult(int resultCode, Object obj);
}
