// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the API client (obfuscated name b). There is no
// signed-in account (no token is stored), so each call answers INTERNAL_ERROR, as the SDK does without a token.
package com.linecorp.linesdk.api.refresh;

import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.a.a_2;
import com.linecorp.linesdk.api.LineApiClient;

public class b implements LineApiClient {
    private static final LineApiError NO_TOKEN = new LineApiError(-1, "access token is missing");

    public b(Uri apiBaseUri, com.linecorp.linesdk.a.a.b oauthApi, com.linecorp.linesdk.a.a.d talkApi, a_2 tokenStore) {
    }

    @Override
    public LineApiResponse<LineAccessToken> a() {
        return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, NO_TOKEN);
    }

    @Override
    public LineApiResponse<LineAccessToken> b() {
        return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, NO_TOKEN);
    }

    @Override
    public LineApiResponse<LineProfile> c() {
        return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, NO_TOKEN);
    }
}
