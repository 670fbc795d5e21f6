package com.torrovex.cmvideo.chat.gift;

public class SendBonusResult {
    public int bonusAmount;
    /**
     * Stays false until a caller marks the send as successful.
     */
    public boolean success = false;
    public int bonusCount;
    public String bonusId;
    /** The sender's gold left after the send. */
    public int remainGold;
    public int permill;
}
