/*
 * Declares a body size contract through an abstract content length, with no other behavior.
 */
package com.lib.net;

public abstract class PostBody {
	public abstract long contentLength();
}
