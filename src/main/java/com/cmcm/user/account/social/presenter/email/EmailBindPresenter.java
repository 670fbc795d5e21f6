/*
 * Starts the email binding screen and, when that screen returns, shows a reward dialog if the bind
 * succeeded.
 */
package com.cmcm.user.account.social.presenter.email;

import android.app.Activity;
import android.content.Intent;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.IBindPresenter;
import com.cmcm.user.account.social.view.activity.EmailBindActivity;
import com.cmcm.user.account.social.view.ui.EmailBindAwardDialog;

/**
 * Email绑定的Presenter
 */

public class EmailBindPresenter extends IBindPresenter {

    private Activity activity;

    public EmailBindPresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * This constructor sets only the callback inherited from IBindPresenter and leaves activity
     * null.
     */
    public EmailBindPresenter(AsyncActionCallback asyncActionCallback) {
        this.callback = asyncActionCallback;
    }

    @Override
    public final void start4() {
        //启动Email绑定流程
        EmailBindActivity.start(activity);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 is handled, and resultCode is ignored. The dialog appears only when
        // the extras hold the key result with a value equal to the string ok; a null value simply
        // fails that test.
        if (requestCode == 2) {
            if(data == null){
                return;
            }
            if(data.getExtras().containsKey("result")){
                Object object = data.getExtras().get("result");
                if("ok".equals(object)){
                    //显示email绑定成功奖励弹框
                    EmailBindAwardDialog emailBindAwardDialog = new EmailBindAwardDialog(
                            BloodEyeApplication.getInstance().getApplicationContext()
                    );
                    emailBindAwardDialog.show();
                }
            }
        }
    }
}
