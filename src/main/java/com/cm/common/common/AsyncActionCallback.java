package com.cm.common.common;

/**
 * The result callback, under the name some callers import; the same type as
 * com.cmcm.user.account.AsyncActionCallback.
 */
public interface AsyncActionCallback extends com.cmcm.user.account.AsyncActionCallback {
}
