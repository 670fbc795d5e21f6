package com.cmcm.cmlive.activity.event;

/**
 * Token错误事件
 */

public class TokenErrorEvent {
}
