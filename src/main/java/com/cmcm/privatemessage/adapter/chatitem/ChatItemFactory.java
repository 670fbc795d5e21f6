/*
 * Maps a message itemType to a new chat row: 1 free-talk notice, 2 coc notice, 3 and 4 received
 * and sent text, 5 and 6 received and sent video.
 */
package com.cmcm.privatemessage.adapter.chatitem;

import android.content.Context;

/**
 * chat BaseItem 工厂类
 */
public class ChatItemFactory {
    public static BaseItem create(int type, Context context) {
        switch (type) {
        case 1:
            return new FreeTalkAltItem(context);
        case 2:
            return new CocTalkAltItem(context);
        case 3:
            return new ReceiveTextItem(context);
        case 4:
            return new SendTextItem(context);
        case 5:
            return new ReceiveVideoItem(context);
        case 6:
            return new SendVideoItem(context);
        // Any other type falls through and create returns null.
        default:
            break;
        }
        return null;
    }
}
