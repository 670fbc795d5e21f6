package com.torrovex.push.push.base;

/**
 * Base of the classes that hand a received push message to its IPushHandle.
 */
public abstract class PushMessageHandler {
}
