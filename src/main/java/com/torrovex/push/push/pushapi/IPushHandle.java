package com.torrovex.push.push.pushapi;

/**
 * Takes the push messages of the types it is registered for.
 */
public interface IPushHandle {

    void handleMessage(PushMessage message);
}
