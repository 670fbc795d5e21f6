/*
 * Maps a system sender id to the title string and icon drawable shown for it. The three listed
 * sids get msg_system_title and live_inbox_system_ico; any other sid gets system_message and
 * default_icon.
 */
package com.cmcm.letter.Presenter.util;

import com.cmcm.shorts.R;

public class MessageConst {
    public static int getSystemTitle(String sid) {
        // A switch on a null String throws NullPointerException; getSystemIcon checks for null
        // before its switch.
        switch (sid) {
            case "619437377882423296":
                return R.string.msg_system_title;
            case "910455040085852160":
                return R.string.msg_system_title;
            case "909921756071329792":
                return R.string.msg_system_title;
            default:
                return R.string.system_message;
        }
    }

    public static int getSystemIcon(String sid) {
        if (sid == null) {
            return R.drawable.default_icon;
        }
        switch (sid) {
            case "619437377882423296":
                return R.drawable.live_inbox_system_ico;
            case "909921756071329792":
                return R.drawable.live_inbox_system_ico;
            case "910455040085852160":
                return R.drawable.live_inbox_system_ico;
            default:
                return R.drawable.default_icon;
        }
    }
}
