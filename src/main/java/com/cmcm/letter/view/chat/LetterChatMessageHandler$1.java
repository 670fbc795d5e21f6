/*
 * Reports the result of sending one letter. A conversation UserInfo is built from the enclosing
 * handler's peerId and stored profile, plus the sent content and server time. It is logged and
 * passed, with the status and client time, to DataController as a PureMsg. The handler then counts
 * and shows the result, and the UserInfo is returned to the dispatcher. The handler's userInfo
 * must already be set.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataUtil;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.util.LetterDispatcher;

final class LetterChatMessageHandler$1 implements LetterDispatcher.SendResultInterface {
	final LetterChatMessageHandler handler;

	LetterChatMessageHandler$1(LetterChatMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final UserInfo onSendResult(int status, SendLetterMessage msg) {
		UserInfo userInfo = new UserInfo();
		userInfo.userId = handler.peerId;
		userInfo.userNickName = handler.userInfo.userNickName;
		userInfo.followStatus = handler.userInfo.followStatus;
		userInfo.icon = handler.userInfo.icon;
		userInfo.level = handler.userInfo.level;
		userInfo.verifyType = handler.userInfo.verifyType;
		userInfo.lastMsg = msg.content;
		userInfo.lastMsgTime = msg.serverTime;

		DataUtil.logUserInfo("convertAccoutInfoToUserInfo", userInfo);

		DataController.getInstance().sendMessage(new DataController.PureMsg(msg, userInfo, status, msg.clientTime));

		handler.countSendResult(status, msg);
		return userInfo;
	}
}
