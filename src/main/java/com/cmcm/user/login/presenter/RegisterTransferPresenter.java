/*
 * Runs the invite-code check after registration and routes the user either to the invite screen or
 * to the video screen. checkInviteCode sends one of two server queries chosen by carrier, and all
 * navigation happens in that query's callback. The callback posts
 * LoginTransferPresenter.LoginSuccess on the default EventBus. Unlike the login check it never
 * hides loading and has no new-user branch. It posts success true after opening the invite screen
 * but success false on the normal path. It is a lazily created singleton with no state.
 */
package com.cmcm.user.login.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cmcm.GlobalEnv;
import com.cmcm.pullnew.activity.InviteCodeActivity;
import com.cmcm.pullnew.bean.IsShowCNInviteBean;
import com.cmcm.pullnew.bean.IsShowInviteBean;
import com.cmcm.pullnew.message.ShowCNInviteCodeMsg;
import com.cmcm.pullnew.message.ShowInviteCodeMessage;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.AppsFlyerHelper;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.FacebookHelper;

import de.greenrobot.event.EventBus;

/**
 * MVP模式的Controller
 */

public class RegisterTransferPresenter {

    private static volatile RegisterTransferPresenter instance;
    /**
     * Creates the instance on the first call and returns it afterwards.
     */
    public static RegisterTransferPresenter getInstance() {
        if (instance == null) {
            synchronized (RegisterTransferPresenter.class) {
                instance = new RegisterTransferPresenter();
            }
        }
        return instance;
    }

    private RegisterTransferPresenter() {}

    /**
     * 检测是否需要输入邀请码
     * 注:登录、注册都需要检测是否需要邀请码
     */
    public final void checkInviteCode(@NonNull AccountInfo info, final Activity activity, final int from) {
        // A null info or activity ends the call before any request is made.
        if (info == null || activity == null) {
            return;
        }

        SessionManager.BaseSessionHttpMsg2 msg = null;
        // Carriers matching either GlobalEnv check use the CN message with "0"; all others use the
        // plain message.
        if (GlobalEnv.isChinaCarrier(activity) || GlobalEnv.isVietnamCarrier(activity)) {
            msg = new ShowCNInviteCodeMsg(AccountManager.getInstance().getUid(), "0", new AsyncActionCallback() {
                @Override
                public void onResult(int action, Object obj) {
                    // A failed action or a result of another type does not return here. It falls
                    // through to the normal path below.
                    if (action == 1 && obj != null && obj instanceof IsShowCNInviteBean) {
                        IsShowCNInviteBean inviteBean = (IsShowCNInviteBean) obj;
                        String inviteCode = inviteBean.getData().is_show_invited_code();

                        if (!TextUtils.isEmpty(inviteCode)) {
                            // "1" with the cloud switch on opens the invite screen. "1" with the
                            // switch off, or any value besides "0", returns with nothing done. "0"
                            // clears the extra-code flag and, like an empty value, continues
                            // below.
                            if (inviteCode.equals("1") && CloudConfigDefine.isCoscodeShow()) {
                                ConfigManager.getInstance().setAdditionalInviteCode(true);
                                // 来自国内弹窗的call_back时type=第四个弹窗,否则为第六个
                                final int inviteCodeType = GlobalEnv.isChinaCarrier(activity) ? InviteCodeActivity.Companion.getMODE_FOURTH(): InviteCodeActivity.Companion.getMODE_SIXTH();
                                InviteCodeActivity.Companion.startForResult("", activity, inviteCodeType, 0, InviteCodeActivity.Companion.getINPUT_TYPE_TEXT());

                                // This path posts success true; the normal path below posts
                                // success false.
                                EventBus.getDefault().post(new LoginTransferPresenter.LoginSuccess((byte) 0));
                                return;
                            } else if (inviteCode.equals("0")) {
                                ConfigManager.getInstance().setAdditionalInviteCode(false);
                            } else {
                                // 其他取值不再跳转
                                return;
                            }
                        }
                    }

                    // Tracking errors are printed and ignored, so routing still proceeds.
                    try {
                        AppsFlyerHelper.getInstance().trackLoginSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Every user goes to video screen type 1 unless from is 9.
                    if (from != 9) {
                        VideoShortActivity.startWithType(activity, (byte) 1);
                    }

                    // No-arg event, so its success field stays false.
                    EventBus.getDefault().post(new LoginTransferPresenter.LoginSuccess());
                }
            });
        } else {
            msg = new ShowInviteCodeMessage(AccountManager.getInstance().getUid(), new AsyncActionCallback() {
                @Override
                public void onResult(int action, Object obj) {
                    // Same fall-through rule as the CN callback: a failure or an unexpected type
                    // goes to the normal path.
                    if (action == 1 && obj != null && obj instanceof IsShowInviteBean) {
                        IsShowInviteBean inviteBean = (IsShowInviteBean) obj;
                        String inviteCode = inviteBean.getData().is_show_invited_code();

                        if (!TextUtils.isEmpty(inviteCode)) {
                            // "1" opens the invite screen without a cloud switch check or a config
                            // flag. Values other than "0" and empty return.
                            if (inviteCode.equals("1")) {
                                // With from 9 only the invite screen opens. Otherwise the video
                                // screen and the invite screen start together, with the invite
                                // screen on top as the last intent.
                                if (from == 9) {
                                    InviteCodeActivity.Companion.startForResult(inviteBean.getData().getMoney_avg(), activity, InviteCodeActivity.Companion.getMODE_FIRST(), 0, InviteCodeActivity.Companion.getINPUT_TYPE_TEXT());
                                } else {
                                    InviteCodeActivity.Companion.startActivities(inviteBean.getData().getMoney_avg(), activity, InviteCodeActivity.Companion.getMODE_FIRST(),
                                            new Intent[]{VideoShortActivity.getBaseIntent(activity, VideoShortActivity.class, (byte) 1), InviteCodeActivity.Companion.createIntent(activity)}
                                    );
                                }
                                EventBus.getDefault().post(new LoginTransferPresenter.LoginSuccess((byte) 0));
                                return;
                            } else if (!inviteCode.equals("0")) {
                                // 其他取值不再跳转
                                return;
                            }
                        }
                    }

                    try {
                        AppsFlyerHelper.getInstance().trackLoginSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (from != 9) {
                        VideoShortActivity.startWithType(activity, (byte) 1);
                    }

                    EventBus.getDefault().post(new LoginTransferPresenter.LoginSuccess());
                }
            });
        }
        // Queued on HttpManager; the callbacks above run only when the response arrives.
        HttpManager.getInstance().add(msg);
    }
}
