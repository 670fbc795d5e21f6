// Stand-in for the VK SDK (com.vk.sdk; the served one does not have the shrunk members the first commit calls):
// a user's token (a = access token, c = user id); c() is the shrunk save(), kept in memory.
package com.vk.sdk;

public class VKAccessToken {
    private static VKAccessToken current;

    public final String a;
    public final String c;

    public VKAccessToken(String accessToken, String userId) {
        this.a = accessToken;
        this.c = userId;
    }

    public VKAccessToken c() {
        current = this;
        return this;
    }
}
