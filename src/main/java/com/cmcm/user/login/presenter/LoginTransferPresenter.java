/*
 * Decides, after login, whether the user must go to the invite-code screen, or else routes them to
 * the video screen and announces success. checkInviteCode picks one of two server queries by
 * carrier, queues it on HttpManager and does all navigation inside that query's callback. Most
 * paths end by posting a LoginSuccess event on the default EventBus. The new-user default path
 * instead clears the activity task list without posting. The class is a lazily created singleton
 * with no state of its own.
 */
package com.cmcm.user.login.presenter;

import android.content.Intent;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.pullnew.activity.InviteCodeActivity;
import com.cmcm.pullnew.bean.IsShowCNInviteBean;
import com.cmcm.pullnew.bean.IsShowInviteBean;
import com.cmcm.pullnew.message.ShowCNInviteCodeMsg;
import com.cmcm.pullnew.message.ShowInviteCodeMessage;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.ActTaskListManager;
import com.cmcm.util.AppsFlyerHelper;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.FacebookHelper;

import de.greenrobot.event.EventBus;

/**
 * MVP模式的Controller
 */

public class LoginTransferPresenter {

    private static volatile LoginTransferPresenter instance;

    /**
     * Creates the instance on the first call and returns it afterwards.
     */
    public static LoginTransferPresenter getInstance() {
        if (instance == null) {
            synchronized (LoginTransferPresenter.class) {
                instance = new LoginTransferPresenter();
            }
        }
        return instance;
    }

    private LoginTransferPresenter() {
    }

    /**
     * 检测是否需要输入邀请码
     * 注:登录、注册都需要检测是否需要邀请码
     */
    public final void checkInviteCode(final BaseActivity activity, final boolean isNewUser, final int from) {
        // With no activity there is nothing to hide loading on or navigate from, so no query is
        // sent.
        if (activity == null) {
            return;
        }

        SessionManager.BaseSessionHttpMsg2 msg = null;
        // Carriers matching either GlobalEnv check use the CN message, which also passes "0". All
        // other carriers use the plain message.
        if (GlobalEnv.isChinaCarrier(activity) || GlobalEnv.isVietnamCarrier(activity)) {
            msg = new ShowCNInviteCodeMsg(AccountManager.getInstance().getUid(), "0", new AsyncActionCallback() {
                @Override
                public void onResult(int action, Object obj) {
                    BaseActivity baseActivity = activity;
                    // Loading is hidden first, so it is cleared even on the early returns below.
                    activity.hideLoading();
                    // Any action other than 1 skips the invite check and goes straight to the
                    // normal login flow below.
                    if (action == 1) {
                        // A successful result without the expected bean ends here, with no
                        // navigation and no event.
                        if (obj == null || !(obj instanceof IsShowCNInviteBean)) {
                            return;
                        }
                        IsShowCNInviteBean inviteBean = (IsShowCNInviteBean) obj;
                        String inviteCode = inviteBean.getData().is_show_invited_code();

                        if (!TextUtils.isEmpty(inviteCode)) {
                            // "1" opens the invite screen only when the cloud switch allows it.
                            // "1" with the switch off falls into the last branch and returns with
                            // nothing done. "0" clears the extra-code flag and continues to normal
                            // login, and so does an empty value.
                            if (inviteCode.equals("1") && CloudConfigDefine.isCoscodeShow()) {

                                try {
                                    AppsFlyerHelper.getInstance().trackLoginSuccess();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Marks that an extra invite code is expected; the "0" branch
                                // below clears the same flag.
                                ConfigManager.getInstance().setAdditionalInviteCode(true);
                                // 来自国内弹窗的call_back时type=第三个弹窗,否则为第五个
                                final int inviteCodeType = GlobalEnv.isChinaCarrier(activity) ? InviteCodeActivity.Companion.getMODE_THIRD() : InviteCodeActivity.Companion.getMODE_FIFTH();

                                // Only the invite screen opens on this path; no video screen is
                                // started, for new or returning users alike.
                                InviteCodeActivity.Companion.startForResult("", activity, inviteCodeType, 0, InviteCodeActivity.Companion.getINPUT_TYPE_TEXT());

                                // Posted with success true, for new users too, then the normal
                                // flow below is skipped.
                                EventBus.getDefault().post(new LoginSuccess((byte) 0));
                                return;
                            } else if (inviteCode.equals("0")) {
                                ConfigManager.getInstance().setAdditionalInviteCode(false);
                            } else {
                                // 其他取值不再跳转
                                return;
                            }
                        }
                    }

                    // Tracking failures are printed and swallowed, so navigation still happens.
                    try {
                        AppsFlyerHelper.getInstance().trackLoginSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // New users go to video screen type 6 and the task list is cleared, and no
                    // LoginSuccess is posted on this path.
                    if (isNewUser) {
                        VideoShortActivity.startWithType(baseActivity, (byte) 6);
                        ActTaskListManager.getInstance().clearTaskList();
                    } else {
                        // A from value of 9 skips opening the video screen but still posts the
                        // event.
                        if (from != 9) {
                            VideoShortActivity.startWithType(baseActivity, (byte) 1);
                        }

                        EventBus.getDefault().post(new LoginSuccess((byte) 0));
                    }
                }
            });
        } else {
            // The non-CN callback has no cloud switch check and never touches the extra-code flag.
            // "1" opens the invite screen, "0" or an empty value continues to normal login, and
            // other values return.
            msg = new ShowInviteCodeMessage(AccountManager.getInstance().getUid(), new AsyncActionCallback() {
                @Override
                public void onResult(int action, Object obj) {
                    BaseActivity baseActivity = activity;
                    activity.hideLoading();
                    if (action == 1) {
                        if (obj == null || !(obj instanceof IsShowInviteBean)) {
                            return;
                        }
                        IsShowInviteBean inviteBean = (IsShowInviteBean) obj;
                        String inviteCode = inviteBean.getData().is_show_invited_code();

                        if (!TextUtils.isEmpty(inviteCode)) {
                            if (inviteCode.equals("1")) {

                                try {
                                    AppsFlyerHelper.getInstance().trackLoginSuccess();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // With from 9 only the invite screen opens. Otherwise both screens
                                // start at once, and the invite screen ends up on top because it
                                // is the last intent in the array.
                                if (from == 9) {
                                    InviteCodeActivity.Companion.startForResult(inviteBean.getData().getMoney_avg(), activity, InviteCodeActivity.Companion.getMODE_FIRST(), 0, InviteCodeActivity.Companion.getINPUT_TYPE_TEXT());
                                } else {
                                    InviteCodeActivity.Companion.startActivities(inviteBean.getData().getMoney_avg(), activity, InviteCodeActivity.Companion.getMODE_FIRST(),
                                            new Intent[]{VideoShortActivity.getBaseIntent(activity, VideoShortActivity.class, (byte) 1), InviteCodeActivity.Companion.createIntent(activity)}
                                    );
                                }

                                EventBus.getDefault().post(new LoginSuccess((byte) 0));
                                return;
                            } else if (!inviteCode.equals("0")) {
                                // 其他取值不再跳转
                                return;
                            }
                        }
                    }

                    // Same tracking and routing as the CN callback's normal flow.
                    try {
                        AppsFlyerHelper.getInstance().trackLoginSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (isNewUser) {
                        VideoShortActivity.startWithType(baseActivity, (byte) 6);
                        ActTaskListManager.getInstance().clearTaskList();
                    } else {
                        if (from != 9) {
                            VideoShortActivity.startWithType(baseActivity, (byte) 1);
                        }

                        EventBus.getDefault().post(new LoginSuccess((byte) 0));
                    }
                }
            });
        }
        // Only queues the message; everything above runs later, when the callback fires with the
        // captured activity.
        HttpManager.getInstance().add(msg);
    }

    /**
     * Event sent on the default EventBus. The no-arg constructor leaves success false; the byte
     * constructor sets it true and ignores its argument. Every post in this class uses the byte
     * form.
     */
    public static class LoginSuccess {
        public boolean success;

        public LoginSuccess() {
        }

        public LoginSuccess(byte ignored) {
            success = true;
        }
    }
}
