/*
 * Forwards a key and value to every event listener by calling the listener method named by the key
 * with the value as its only argument.
 */
package com.cmcm.dmc.sdk.base;

final class ForwardEventTask implements Runnable {
    final String key;
    final String value;

    ForwardEventTask(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run()
    {
        if (AppContext.eventDispatcher != null) {
            // The value is passed as a String, so the target method must take exactly one String
            // parameter; a null value makes invokeAll return false.
            AppContext.eventDispatcher.invokeAll(key, new Object[] { value });
        }
    }
}
