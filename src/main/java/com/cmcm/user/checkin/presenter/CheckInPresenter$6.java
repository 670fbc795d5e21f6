/*
 * Reacts to the check-in status reply. When the status parses to a StatusBO whose checkedIn is 0,
 * it asks the presenter for the experience list and reports true with both results. Every other
 * outcome reports false with nulls. Result code 3, and any code besides 1 and 2, is ignored at
 * both stages, so the immediate 3 that requestExp sends produces no listener call.
 */
package com.cmcm.user.checkin.presenter;

import android.util.SparseArray;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.checkin.presenter.bo.StatusBO;

/**
 * 签到状态回调：未签到时请求经验列表并回调成功，其余情况回调失败。
 */
public final class CheckInPresenter$6 implements AsyncActionCallback {
    final  CheckInPresenter presenter;
    final CheckInPresenter.OnCheckInListener listener;

    public CheckInPresenter$6(final CheckInPresenter presenter,
    final CheckInPresenter.OnCheckInListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    public final void onResult(final int resultCode, final Object result) {
        if (resultCode == 1) {
            // The status object can be null even with code 1, which then counts as failure.
            if (result != null && result instanceof StatusBO) {
                final StatusBO statusBo = (StatusBO) result;
                // Only 0 leads on to the experience request; any other value reports false without
                // making one.
                if (statusBo.checkedIn == 0) {
                    this.presenter.requestExp(new AsyncActionCallback() {
                        @Override
                        public final void onResult(final int resultCode, final Object result) {
                            if (resultCode == 1) {
                                // A null list, which parseExpList returns for a malformed reply,
                                // also reports false.
                                if (result != null && result instanceof SparseArray) {
                                    final SparseArray exps = (SparseArray) result;
                                    CheckInPresenter$6.this.listener.onCheckInResult(true, statusBo, exps);
                                    return;
                                }
                                CheckInPresenter$6.this.listener.onCheckInResult(false, null, null);
                            } else if (resultCode == 2) {
                                CheckInPresenter$6.this.listener.onCheckInResult(false, null, null);
                            }
                        }
                    });
                } else {
                    this.listener.onCheckInResult(false, null, null);
                }
            } else {
                this.listener.onCheckInResult(false, null, null);
            }
        } else if (resultCode == 2) {
            this.listener.onCheckInResult(false, null, null);
        }
    }
}
