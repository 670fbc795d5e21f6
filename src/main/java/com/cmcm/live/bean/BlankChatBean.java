/*
 * Row model that always renders as the blank row type.
 */
package com.cmcm.live.bean;

public class BlankChatBean extends BaseTriviaBean {

    @Override
    public final int getType() {
        return TYPE_BLANK;
    }

}
