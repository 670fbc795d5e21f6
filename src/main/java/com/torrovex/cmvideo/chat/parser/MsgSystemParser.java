/*
 * Processes system letter messages (LetterSysMsgContent) in several stages. A message is first
 * filtered by LetterUtil.shouldDeliver and the minimum-version check. dispatchSystemContent then
 * rewrites the message in place per sender id and fills a UserInfo with jump target or majority
 * data. Only when every stage passes is the message stored through DataController. It may then
 * raise a notification for the three known sender ids, and it is reported to the
 * shorts_pmessage_re tracer.
 */
package com.torrovex.cmvideo.chat.parser;

import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bean.HeaderImgTextBean;
import com.cmcm.bean.ImageTextBean;
import com.cmcm.bean.LinkTextBean;
import com.cmcm.bean.MessageBean;
import com.cmcm.letter.Presenter.util.MessageConst;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.util.LetterUtil;
import com.cmcm.letter.util.LetterVersionUtil;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.letter.view.chat.LetterChatInfo;
import com.cmcm.notification.NotificationCommon;

import io.rong.imlib.model.Message;

import org.json.JSONException;

public class MsgSystemParser extends BaseMsgSystemParser {

    @Override
    public final boolean handleSystemMessage(Message message) {
        boolean handled = false;
        if (message.getContent() instanceof LetterSysMsgContent) {
            // allPass becomes true only when the version check passes and dispatch returns true. A
            // failed version check skips dispatch, so the message is left unchanged.
            boolean allPass;
            LetterSysMsgContent msg = ((LetterSysMsgContent) message.getContent());
            if (LetterUtil.shouldDeliver(msg)) {
                // This UserInfo is shared: dispatch may set its skip or majorityId, and the
                // notification block later sets id, nickname and type before passing it along.
                UserInfo userInfo = new UserInfo();
                if (LetterVersionUtil.isMiniVersionOk(msg)) {
                    if (dispatchSystemContent(msg, userInfo)) {
                        allPass = true;
                    } else {
                        allPass = false;
                    }
                } else {
                    allPass = false;
                }
                if (allPass) {
                    DataController.getInstance().receiveMessage(new DataController.PureMsg(msg, 2));
                    // A message with offon equal to 1 is stored and reported but never notified.
                    if (msg != null && msg.offon != 1) {
                        boolean isShowNotify = false;
                        // For the first sender id, type 1 messages raise no notification. For the
                        // other two ids every message does.
                        if ("619437377882423296".equals(msg.sid)) {
                            if (msg.type != 1)
                                isShowNotify = true;
                        } else if ("909921756071329792".equals(msg.sid) || "910455040085852160".equals(msg.sid)) {
                            isShowNotify = true;
                        }
                        if (isShowNotify) {
                            userInfo.userId = msg.sid;
                            // The nickname is a string resource chosen by
                            // MessageConst.getSystemTitle from the sender id.
                            userInfo.userNickName = BloodEyeApplication.getInstance().getString(MessageConst.getSystemTitle(userInfo.userId));
                            userInfo.userType = 2;
                            NotificationCommon.showLetterNotify(1, userInfo.userNickName, msg.content, userInfo, msg.type);
                        }
                    }
                    if (msg != null) {
                        int msgType = LetterChatInfo.getMsgType(msg);
                        // Because dispatch already rewrote the message, the time reported as kid
                        // includes any appended suffix, and type3 comes from
                        // LetterChatInfo.getMsgType.
                        new BaseTracerCacheImpl("shorts_pmessage_re")
                                .put("kid", msg.time)
                                .put("type1", LetterChatAct.getUserIdCode(msg.sid))
                                .put("type2", msg.type)
                                .put("type3", msgType)
                                .report();
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Chooses per sender id how the message is prepared. Any id other than the three listed
     * returns false, which stops the message from being stored.
     */
    private static boolean dispatchSystemContent(LetterSysMsgContent msg, UserInfo userInfo) {
        boolean handled;
        if ("619437377882423296".equals(msg.sid)) {
            handled = parseSkipInfo(msg, userInfo);
        } else if ("909921756071329792".equals(msg.sid)) {
            // Appending "000" to the decimal time string multiplies it by 1000; for example
            // "1600000000" becomes "1600000000000". This runs once per message, before storage.
            msg.time = msg.time + "000";
            MessageBean messageBean = new MessageBean();
            try {
                // A JSON error is only printed. The bean keeps whatever was parsed, and this
                // branch still returns true.
                MessageBean.parseBattleBean(messageBean, msg.extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // majorityId is copied only for a jump-enabled bean whose majority type is not 6 and
            // lies in 1 to 13.
            if (messageBean.getMajorityType() != 6 && messageBean.isSkip()) {
                if (messageBean.getMajorityType() <= 13
                        && messageBean.getMajorityType() > 0) {
                    userInfo.majorityId = messageBean.getMajorityId();
                }
            }
            // The message text is replaced by the content parsed from the bean, even if parsing
            // failed.
            msg.content = messageBean.getContent();
            handled = true;
        } else if ("910455040085852160".equals(msg.sid)) {
            msg.time = msg.time + "000";
            // This id gets the same time scaling as the previous one, but is then validated like
            // the first id.
            handled = parseSkipInfo(msg, userInfo);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Type 1 passes with no jump target. Types 2, 5, 9, 10 and 11 parse a LinkTextBean from extra,
     * and any other type fails.
     */
    private static boolean parseSkipInfo(LetterSysMsgContent message, UserInfo userInfo) {
        LinkTextBean skip;
        switch (message.type) {
            case 1:
                return true;
            case 2:
                skip = LinkTextBean.parseJsonArray(message.extra);
                break;
            case 5:
                skip = ImageTextBean.parse(message.extra).getSkip();
                break;
            case 9:
                skip = HeaderImgTextBean.parse(message.extra).getLinkTextBean();
                break;
            case 10:
                skip = HeaderImgTextBean.parse(message.extra).getLinkTextBean();
                break;
            case 11:
                skip = HeaderImgTextBean.parse(message.extra).getLinkTextBean();
                break;
            default:
                return false;
        }
        userInfo.skip = skip;
        // The parsed target is stored on userInfo even when it turns out invalid. The result is
        // true only if it is non-null and isValidSkip holds.
        return userInfo.skip != null && userInfo.skip.isValidSkip();
    }
}
