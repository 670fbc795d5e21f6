/*
 * A checked exception whose constructor sets no message or cause.
 */
package com.cmcm.user.login.presenter.exception;

/**
 * 用户取消授权异常
 */
public class UserCancelException extends Exception {
    public UserCancelException() {
    }
}
