// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the token encryptor (obfuscated name c); a(context)
// prepares it (there is nothing to prepare here).
package com.linecorp.linesdk.a;

import android.content.Context;

public class c {
    public static void a(Context context) {
    }
}
