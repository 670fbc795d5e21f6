// Stand-in for the VK SDK (com.vk.sdk; the served one does not have the shrunk members the first commit calls):
// a user's token (access token, user id); save() keeps it in memory.
package com.vk.sdk;

public class VKAccessToken {
    private static VKAccessToken current;

    public final String accessToken;
    public final String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public void save() {
        current = this;
    }
}
