// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the API client (shrunk names): a() refreshes the
// access token, b() gives the current token, c() the profile.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

public interface LineApiClient {
    LineApiResponse<LineAccessToken> a();

    LineApiResponse<LineAccessToken> b();

    LineApiResponse<LineProfile> c();
}
