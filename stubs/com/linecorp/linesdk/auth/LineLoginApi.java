// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the login flow (shrunk names). There is no LINE
// app or service here: the login intent opens nothing that answers, and every result is CANCEL.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";

    public static Intent a(Context context, String channelId) {
        return new Intent(ACTION_LOGIN).putExtra("channel_id", channelId);
    }

    public static LineLoginResult a(Intent data) {
        return new LineLoginResult(LineApiResponseCode.CANCEL);
    }
}
