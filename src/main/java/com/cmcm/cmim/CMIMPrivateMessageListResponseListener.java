/*
 * Turns an HTTP result into a CMIMQueryPrivateMessageListListener call: a failure passes
 * errorCode, or -101 when there is no response, and a success passes 0 with the body only when the
 * status is 200 and the body is non-empty.
 */
package com.cmcm.cmim;

import com.cmcm.cmhttp.CMHttpClient;
import com.cmcm.cmhttp.CMHttpResponse;

final class CMIMPrivateMessageListResponseListener implements CMHttpClient.CMHttpEventListener {
    CMIMPrivateMessageListResponseListener(CMIMHelperInterface helperInterface, CMIMHelperInterface.CMIMQueryPrivateMessageListListener listener) {
        this.owner = helperInterface;
        this.listener = listener;
    }

    @Override
    public void onFailure(CMHttpResponse httpResponse) {
        listener.onResult((null == httpResponse ? -101 : httpResponse.errorCode), null);
    }

    @Override
    public void onSuccess(CMHttpResponse httpResponse) {
        String response_data = null;
        int http_code = -102;

        // Any other status, or a missing or empty body, reports -102 with null. For example,
        // status 204 gives (-102, null).
        if ((null != httpResponse) && (200 == httpResponse.statusCode)) {
            response_data = httpResponse.getBody();

            if ((null != response_data) && (response_data.length() > 0)) {
                http_code = 0;
            } else {
                response_data = null;
            }
        }

        listener.onResult(http_code, response_data);
    }

    final CMIMHelperInterface owner;
    final CMIMHelperInterface.CMIMQueryPrivateMessageListListener listener;
}
