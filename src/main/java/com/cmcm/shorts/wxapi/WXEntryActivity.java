/*
 * Receives WeChat SDK callbacks. On creation it hands its launch intent to the shared WeChat API,
 * which dispatches to onReq or onResp here. Login results are stored on the WeChatManager
 * singleton for other code to read. Share results are posted on the default EventBus, and every
 * response path closes the activity.
 */
package com.cmcm.shorts.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.cmcm.pullnew.listener.InviteFriendShareEvent;
import com.cmcm.shorts.R;
import com.cmcm.user.login.presenter.wechat.WeChatManager;
import com.cmcm.util.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

/**
 * 微信相关回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatManager.getInstance().api.handleIntent(getIntent(), this);
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        if(resp.getType()== ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast holds because the type is COMMAND_SENDAUTH, which the SDK delivers as a
            // SendAuth.Resp.
            SendAuth.Resp resp_t = (SendAuth.Resp)resp;
            // errCode 0 is the SDK's success code; only then is an auth code recorded.
            if(resp_t.errCode==0){
                WeChatManager.getInstance().registerState= 1023;
                WeChatManager.getInstance().authCode =resp_t.code;
                finish();
            }else {
                ToastUtils.showToast(getString(R.string.wechat_login_fail));
                WeChatManager.getInstance().registerState = 1024;
                finish();
            }
        }else if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // The raw errCode is forwarded, so subscribers decide whether sharing succeeded.
            EventBus.getDefault().post(new InviteFriendShareEvent(resp.errCode));
            finish();
        }else {
            finish();
        }
    }
}
