// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): an access token.
package com.linecorp.linesdk;

public class LineAccessToken {
    public final String accessToken;

    public LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
