// Stand-in for the Twitter kit (com.twitter.sdk.android.core, not served by any registry; the first commit calls it
// both by real and by shrunk member names): the account endpoint. There is no Twitter
// service here: verifyCredentials throws TwitterException.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.User;

public interface AccountService {
    User verifyCredentials(Boolean includeEntities, Boolean skipStatus);
}
