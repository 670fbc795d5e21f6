/*
 * Checked exception that wraps an IabResult built from a response code and message. The exception
 * message is that result's message field, and an optional cause is kept.
 */
package com.torrovex.money.util;

public class IabException extends Exception {
    IabResult mResult;

    private IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    private IabException(IabResult r, Exception cause) {
        super(r.message, cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
