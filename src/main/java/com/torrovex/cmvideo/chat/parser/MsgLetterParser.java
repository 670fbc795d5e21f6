package com.torrovex.cmvideo.chat.parser;

import android.net.Uri;

import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupTxtMsgContent;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;

import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Letters and group messages that come as group text or as the IM's image and voice contents: each carries its letter
 * (the group message, or MessageTools.baseMsgToJson in the content's extra, as MessageTools.toRongContent sent it), which
 * is stored and handed to the open chats as MsgFollowParser does for private text (BaseMsg.loadFromMessage). An image's
 * extra1 is given the address the IM uploaded it to, a voice's the audio file the IM fetched to this device. A group
 * notice (BaseNotificationMsgContent) is taken in as received (onReceiveGroupNotification) and kept in the group notices
 * or the group's chat (saveGroupNotification).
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
            putUri(msg, "RemoteUri", image.getRemoteUri());
        } else if (message.getContent() instanceof VoiceMessage) {
            VoiceMessage voice = (VoiceMessage) message.getContent();
            msg = MessageTools.parseBaseMsg(voice.getExtra());
            putUri(msg, "path", voice.getUri());
        } else if (message.getContent() instanceof BaseNotificationMsgContent) {
            BaseNotificationMsgContent notice = (BaseNotificationMsgContent) message.getContent();
            notice.onReceiveGroupNotification(message);
            notice.saveGroupNotification();
            return true;
        } else {
            return false;
        }
        if (msg != null) {
            msg.loadFromMessage(message);
        }
        return true;
    }

    /** Puts uri in msg's extra1 under key. */
    private static void putUri(BaseMsg msg, String key, Uri uri) {
        if (msg != null && uri != null) {
            try {
                JSONObject extra1 = msg.extra1.isEmpty() ? new JSONObject() : new JSONObject(msg.extra1);
                msg.extra1 = extra1.put(key, uri.toString()).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
