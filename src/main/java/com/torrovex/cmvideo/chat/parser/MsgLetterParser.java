package com.torrovex.cmvideo.chat.parser;

import android.net.Uri;

import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupTxtMsgContent;
import com.cmcm.letter.message.rong.MessageTools;

import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Letters and group messages that come as group text or as the IM's image and voice contents: each carries its letter
 * (the group message, or MessageTools.baseMsgToJson in the content's extra, as MessageTools.toRongContent sent it), which
 * is stored and handed to the open chats as MsgFollowParser does for private text (BaseMsg.loadFromMessage). An image's
 * extra1 is given the address the IM uploaded it to.
 */
public class MsgLetterParser extends BaseMsgSystemParser {
    @Override
    public final boolean handleSystemMessage(Message message) {
        BaseMsg msg;
        if (message.getContent() instanceof GroupTxtMsgContent) {
            msg = ((GroupTxtMsgContent) message.getContent()).groupMsg;
        } else if (message.getContent() instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) message.getContent();
            msg = MessageTools.parseBaseMsg(image.getExtra());
            Uri remote = image.getRemoteUri();
            if (msg != null && remote != null) {
                try {
                    JSONObject extra1 = msg.extra1.isEmpty() ? new JSONObject() : new JSONObject(msg.extra1);
                    msg.extra1 = extra1.put("RemoteUri", remote.toString()).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (message.getContent() instanceof VoiceMessage) {
            msg = MessageTools.parseBaseMsg(((VoiceMessage) message.getContent()).getExtra());
        } else {
            return false;
        }
        if (msg != null) {
            msg.loadFromMessage(message);
        }
        return true;
    }
}
