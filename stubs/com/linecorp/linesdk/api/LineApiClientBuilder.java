// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): builds a client: a the context, b the API
// server, c the channel id, d whether token auto-refresh is off, e whether encryptor set-up is off.
package com.linecorp.linesdk.api;

import android.content.Context;
import android.net.Uri;

public class LineApiClientBuilder {
    public final Context a;
    public Uri b = Uri.parse("https://api.line.me/");
    public final String c;
    public boolean d;
    public boolean e;

    public LineApiClientBuilder(Context context, String channelId) {
        this.a = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.c = channelId;
    }
}
