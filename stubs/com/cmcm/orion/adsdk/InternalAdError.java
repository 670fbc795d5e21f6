// Stand-in for the orion ad SDK (com.cmcm.orion.adsdk, vendor, not served by any registry; its R class is made by aapt):
// an ad failure (code and message, which callers may overwrite), optionally with the exception behind it.
package com.cmcm.orion.adsdk;

public class InternalAdError {
    public static final InternalAdError UNKNOWN_ERROR = new InternalAdError(10000, "unknown error");
    public static final InternalAdError EXCEPTION_ERROR = new InternalAdError(10001, "exception");

    public int errorCode;
    public String message;
    public Exception exception;

    private InternalAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public InternalAdError withException(Exception e) {
        InternalAdError error = new InternalAdError(errorCode, message);
        error.exception = e;
        return error;
    }
}
