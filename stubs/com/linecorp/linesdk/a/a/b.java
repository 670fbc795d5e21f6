// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the OAuth API (obfuscated name b) of a channel.
package com.linecorp.linesdk.a.a;

import android.content.Context;

public class b {
    final Context context;
    final String channelId;

    public b(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }
}
