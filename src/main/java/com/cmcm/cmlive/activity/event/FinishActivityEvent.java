package com.cmcm.cmlive.activity.event;

/**
 * 结束Activity事件
 */
public class FinishActivityEvent {
}
