// Stand-in for the Twitter kit (com.twitter.sdk.android.core, not served by any registry; the first commit calls it
// both by real and by shrunk member names): the answer of a call: success(Result) or
// failure(TwitterException).
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
