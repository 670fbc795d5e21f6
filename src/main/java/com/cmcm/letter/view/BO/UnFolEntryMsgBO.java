/*
 * Entry with id "0" and type -2 that holds further MsgBO entries in subEntries; it keeps the
 * default priority 0.
 */
package com.cmcm.letter.view.BO;

import java.util.ArrayList;

public class UnFolEntryMsgBO extends MsgBO {
    public ArrayList<MsgBO> subEntries = new ArrayList<>();

    public UnFolEntryMsgBO() {
        setUserId("0");
        setUserType(-2);
    }
}
