/*
 * Handles received follow notices whose content is LetterTxtMsgContent carrying a private
 * LetterMsg of type 2. It fills in the display text from the sender's name. For notices that are
 * not self-follows, it counts them per user in preferences, and past a cloud-configured total or
 * daily count it sets the greet not-disturb status and refreshes the unfollowed list UI. It then
 * asks DataJobIntentService for the sender's user info, and the callback stores the message when
 * that request reports false.
 */
package com.torrovex.cmvideo.chat.parser;

import android.content.Intent;
import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.StatusResultReceiver;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterTxtMsgContent;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import io.rong.imlib.model.Message;

public class MsgFollowParser extends BaseMsgSystemParser {
    @Override
    public final boolean handleSystemMessage(Message message) {
        boolean handled;
        // Any LetterTxtMsgContent counts as handled, even when its letterMsg is null, not private,
        // or not type 2 and so is skipped.
        boolean isFollowMsg = message.getContent() instanceof LetterTxtMsgContent;
        if (isFollowMsg) {
            handled = true;
            final LetterMsg letterMsg = ((LetterTxtMsgContent) message.getContent()).letterMsg;
            if (letterMsg != null && letterMsg.isPrivateType()) {
                letterMsg.loadFromMessage(message);
                if (letterMsg.type == 2) {
                    // The relation value selects which string resource is formatted with the
                    // sender's name.
                    if (letterMsg.relation == 50008) {
                        letterMsg.content = BloodEyeApplication.getInstance().getString(R.string.letter_follow_self, letterMsg.uname);
                    } else {
                        letterMsg.content = BloodEyeApplication.getInstance().getString(R.string.letter_follow, letterMsg.uname);
                        // 监测主动打招呼消息是否关闭免打扰
                        ServiceConfigManager serviceConfig = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
                        final String myUid = AccountManager.getInstance().getUid();
                        // Counting only runs while the status for the current uid is 0, and both
                        // limits below set it to 1. After that, later notices skip the counters
                        // entirely.
                        if (serviceConfig.getGreetMsgNotDisturbStatus(myUid) == 0) {
                            String totalKey = "greet_msg_not_disturb_total_30_" + myUid;//总上线
                            // The all-time counter is incremented and written back on every
                            // counted notice, even after it reaches the limit. For example, a
                            // stored 29 becomes 30, and with the default limit of 30 the status
                            // flips to 1.
                            int total = serviceConfig.getIntPref(totalKey, 0);
                            total += 1;
                            if (total >= CloudConfigExtra.getIntValue(Integer.valueOf(2), "showsettingtip",
                                    "max_limit_all", 30)) {
                                serviceConfig.setGreetMsgNotDisturbStatus(myUid, 1);
                                MsgPresenter.getInstance().refreshUnFolUi();
                            }
                            serviceConfig.setIntPref(totalKey, total);
                            String everydayKey = "greet_msg_not_disturb_everyday_10_" + myUid;//天上线
                            // The stored value is read as two underscore-separated fields: a
                            // window start time in milliseconds and a count within that window. An
                            // empty value starts a new window at now with count 1.
                            String msg = serviceConfig.getStringPref(everydayKey, "");
                            long s = 0;
                            long time = System.currentTimeMillis();
                            int max = 1;

                            if (!TextUtils.isEmpty(msg)) {
                                String[] msgs = msg.split("_");
                                // Any value that does not split into exactly two parts is treated
                                // like a fresh start: the window resets to now with count 1.
                                if (msgs.length != 2) {
                                    s = time;
                                    serviceConfig.setGreetMsgNotDisturbEveryday(myUid, s, max);
                                } else {
                                    String su1 = msgs[0];
                                    String su2 = msgs[1];
                                    try {
                                        s = Long.parseLong(su1);
                                        max = Integer.parseInt(su2);

                                        long sub = time - s;
                                        // A window older than 24 hours, which is 86,400,000 ms, is
                                        // restarted with count 1 rather than incremented.
                                        if (sub > 24 * 60 * 60 * 1000) {
                                            s = time;
                                            max = 1;
                                            serviceConfig.setGreetMsgNotDisturbEveryday(myUid, s, max);
                                        } else {
                                            max += 1;
                                            // Example: a stored count of 9 within the window
                                            // becomes 10, which meets the default daily limit of
                                            // 10. The status is then set to 1, and the new count
                                            // is not written back.
                                            if (max >= CloudConfigExtra.getIntValue(Integer.valueOf(2), "showsettingtip",
                                                    "max_limit_perday", 10)) {
                                                serviceConfig.setGreetMsgNotDisturbStatus(myUid, 1);
                                                MsgPresenter.getInstance().refreshUnFolUi();
                                            } else {
                                                serviceConfig.setGreetMsgNotDisturbEveryday(myUid, s, max);
                                            }
                                        }
                                    } catch (NumberFormatException e) {
                                        // An unparsable start time or count resets the window to
                                        // now with count 1, the same as a malformed value.
                                        e.printStackTrace();
                                        s = time;
                                        max = 1;
                                        serviceConfig.setGreetMsgNotDisturbEveryday(myUid, s, max);
                                    }
                                }
                            } else {
                                s = time;
                                serviceConfig.setGreetMsgNotDisturbEveryday(myUid, s, max);
                            }
                        }
                    }
                    // request the sender's user info; the message is stored when the callback reports false
                    DataController controller = DataController.getInstance();
                    // This request runs for both relation branches. The message is only handed to
                    // DataController when the status result is false.
                    DataController.DataControllCb callback = new DataController.DataControllCb() {
                        @Override
                        public final void onStatus(boolean result) {
                            if (!result) {
                                DataController.getInstance().receiveMessage(new DataController.PureMsg(letterMsg, 2, 2, 262));
                            }
                        }
                    };
                    Intent intent = new Intent();
                    intent.setClass(controller.context, DataJobIntentService.class);
                    // The extras carry the request code, the letter's type and the sender id. The
                    // result receiver wraps the callback so the service can report back to it.
                    intent.putExtra("request_type", 32);
                    intent.putExtra("result_msg_type", letterMsg.type);
                    intent.putExtra("request_userid", letterMsg.sid);
                    intent.putExtra("result_call_back", new StatusResultReceiver(controller, callback));
                    DataJobIntentService.enqueue(controller.context, intent);
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }
}
