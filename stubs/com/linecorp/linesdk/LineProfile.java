// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): a user's profile.
package com.linecorp.linesdk;

import android.net.Uri;

public class LineProfile {
    public final String userId;
    public final String displayName;
    public final Uri pictureUrl;

    public LineProfile(String userId, String displayName, Uri pictureUrl) {
        this.userId = userId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
    }
}
