package com.torrovex.push.push.base;

/**
 * Base of the classes that turn a received push payload into a PushMessage.
 */
public abstract class PushMessageParser {
}
