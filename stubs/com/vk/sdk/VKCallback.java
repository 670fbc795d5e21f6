// Stand-in for the VK SDK (com.vk.sdk; the served one does not have the shrunk members the first commit calls):
// the answer of a sign-in.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
