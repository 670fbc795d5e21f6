// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the error of a failed call (HTTP code and message).
package com.linecorp.linesdk;

public class LineApiError {
    public final int httpResponseCode;
    public final String message;

    public LineApiError(int httpResponseCode, String message) {
        this.httpResponseCode = httpResponseCode;
        this.message = message;
    }
}
