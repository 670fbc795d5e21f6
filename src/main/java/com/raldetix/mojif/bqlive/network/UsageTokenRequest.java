/*
 * Token request for usage reports: once signed, it passes itself to Http.execute, so the report is
 * posted with the signed params.
 */
package com.raldetix.mojif.bqlive.network;

import java.util.Map;

final class UsageTokenRequest extends GiftApi.TokenRequest {
    UsageTokenRequest(String url, Map map, byte[] body, Http.Callback2 callback) {
        super(url, map, body, callback);
    }

    @Override
    protected final void onTokenReady() {
        Http.execute(this);
    }
}
