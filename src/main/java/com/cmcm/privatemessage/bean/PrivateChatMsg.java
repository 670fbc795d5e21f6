package com.cmcm.privatemessage.bean;

import com.cmcm.letter.data.IMMsg;

import java.io.Serializable;

/**
 * 一条聊天消息
  */
public class PrivateChatMsg extends IMMsg implements Serializable {
    /** 描述消息类型的，使用怎样的气泡显示 */
    public int itemType;
    /**  是否在气泡上方显示 时间 */
    public boolean showTime;
}
