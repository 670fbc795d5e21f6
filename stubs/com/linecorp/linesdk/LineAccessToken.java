// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): an access token.
package com.linecorp.linesdk;

public class LineAccessToken {
    public final String accessToken;
    public final long expiresInMillis;

    public LineAccessToken(String accessToken, long expiresInMillis) {
        this.accessToken = accessToken;
        this.expiresInMillis = expiresInMillis;
    }
}
