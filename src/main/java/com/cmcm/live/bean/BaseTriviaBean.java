/*
 * Base row model; getType picks the chat list view type.
 */
package com.cmcm.live.bean;

public abstract class BaseTriviaBean {
    public static final int TYPE_BLANK = 0;
    public static final int TYPE_CHAT = 1;
    public abstract int getType();
}
