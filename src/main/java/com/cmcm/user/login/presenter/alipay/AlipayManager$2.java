/*
 * Runnable holding an AlipayManager whose run method has no statements.
 */
package com.cmcm.user.login.presenter.alipay;

public final class AlipayManager$2 implements Runnable {
    final AlipayManager manager;

    public AlipayManager$2(AlipayManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
    }
}
