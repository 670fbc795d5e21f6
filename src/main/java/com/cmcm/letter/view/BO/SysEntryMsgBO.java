/*
 * Fixed entry with id "-3", type -4 and priority 1, so it sorts ahead of priority-0 entries.
 */
package com.cmcm.letter.view.BO;

public class SysEntryMsgBO extends MsgBO {
    public SysEntryMsgBO() {
        priority = 1;
        setUserId("-3");
        setUserType(-4);
    }
}
