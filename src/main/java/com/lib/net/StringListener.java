package com.lib.net;

/** @see com.lib.net.Request.Listener */
public abstract class StringListener implements Request.Listener<String> {
}
