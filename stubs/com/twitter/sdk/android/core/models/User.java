// Stand-in for the Twitter kit (com.twitter.sdk.android.core, not served by any registry; the first commit calls it
// both by real and by shrunk member names): a Twitter user.
package com.twitter.sdk.android.core.models;

public class User {
    public final String idStr;
    public final String name;
    public final String email;
    public final String profileImageUrl;

    public User(String idStr, String name, String email, String profileImageUrl) {
        this.idStr = idStr;
        this.name = name;
        this.email = email;
        this.profileImageUrl = profileImageUrl;
    }
}
