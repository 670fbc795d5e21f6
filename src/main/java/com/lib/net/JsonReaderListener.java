package com.lib.net;

/** @see com.lib.net.Request.Listener */
public abstract class JsonReaderListener<T> implements Request.Listener<T> {
}
