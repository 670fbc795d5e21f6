// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the result of a LINE login.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;

public class LineLoginResult {
    public final LineApiResponseCode responseCode;

    public LineLoginResult(LineApiResponseCode responseCode) {
        this.responseCode = responseCode;
    }
}
