/*
 * Empty interface with no members, so it imposes nothing on implementers.
 */
package com.cmcm.user.login.presenter.alipay;

public interface AuthResultInterface {
}
