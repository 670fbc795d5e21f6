/*
 * Handles the result of a props purchase. It moves to the main thread, then on success updates the
 * bean status, the stored used gid, the balance and the list. On failure it shows a toast. Every
 * outcome ends in one reportBuyAction call.
 */
package com.cmcm.bodydance.adapter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.msg.bean.DancePropsBean;
import com.cmcm.bodydance.msg.bean.DancePropsBuyBean;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.ToastUtils;

final class DancePropsViewAdapter$5 implements AsyncActionCallback {
    final DancePropsViewAdapter adapter;
    final DancePropsBean bean;

    DancePropsViewAdapter$5(DancePropsViewAdapter dancePropsViewAdapter, DancePropsBean dancePropsBean) {
        this.adapter = dancePropsViewAdapter;
        this.bean = dancePropsBean;
    }

    @Override  // com.cmcm.user.account.AsyncActionCallback
    public final void onResult(int result, Object data) {
        // Posting keeps the toasts, text updates and notifyDataSetChanged on the UI thread,
        // whichever thread delivers onResult.
        MainThreadHandler.post(() -> {
            // These are the defaults for a payload that is not a DancePropsBuyBean, null included:
            // status "-1" with action 4.
            String status = "-1";
            int action = 4;
            DancePropsBean propsBean;
            if(data instanceof DancePropsBuyBean) {
                DancePropsBuyBean buyBean = (DancePropsBuyBean) data;
                // Only result code 1 counts as success. Any other code with a buy bean keeps
                // action 4 but reports the server status.
                if(result == 1) {
                    this.bean.setStatus(1);
                    ConfigManager.getInstance().setDancePropsUsedGid(this.bean.getGid());
                    // The balance is shown and cached in the adapter only when the host context is
                    // DanceMusicActivity.
                    if(this.adapter.context instanceof DanceMusicActivity) {
                        ((DanceMusicActivity)(this.adapter.context)).setDailyTasksText(String.valueOf(buyBean.getBalance()));
                        this.adapter.balance = buyBean.getBalance();
                    }

                    DancePropsViewAdapter.access$6000(this.adapter);
                    this.adapter.notifyDataSetChanged();
                    propsBean = this.bean;
                    status = String.valueOf(buyBean.getStatus());
                    // Success reports action 3 with the server status. For example, buy status 2
                    // gives reportBuyAction(3, bean, "2").
                    action = 3;
                }
                else {
                    ToastUtils.showToast(this.adapter.context.getString(R.string.danceprops_buy_fail));
                    propsBean = this.bean;
                    status = String.valueOf(buyBean.getStatus());
                }
            }
            else {
                ToastUtils.showToast(this.adapter.context.getString(R.string.danceprops_buy_fail));
                propsBean = this.bean;
            }

            DancePropsViewAdapter.reportBuyAction(action, propsBean, status);
        });
    }
}
