// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the token store (obfuscated name a_2) of a channel.
// No token is ever stored: no account signs in here.
package com.linecorp.linesdk.a;

import android.content.Context;
import android.net.Uri;

public class a_2 {
    final Context context;
    final Uri apiBaseUri;

    public a_2(Context context, Uri apiBaseUri) {
        this.context = context;
        this.apiBaseUri = apiBaseUri;
    }
}
