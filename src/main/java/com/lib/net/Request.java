/*
 * Declares Request as an empty holder for a generic, member-less Listener interface.
 */
package com.lib.net;

public class Request {
    public interface Listener<T> {
    }
}
