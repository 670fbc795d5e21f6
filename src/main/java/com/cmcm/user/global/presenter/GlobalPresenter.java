/*
 * Singleton entry point that starts the country-list request by queuing a GlobalCountryListMessage
 * on HttpManager. The result reaches the caller's callback through the message.
 */
package com.cmcm.user.global.presenter;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.global.model.GlobalCountryListMessage;

public class GlobalPresenter {
    public static GlobalPresenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Static, so it works without getInstance(). Each call queues a new request, and repeated
     * calls are not merged.
     */
    public static void fetchCountryList(AsyncActionCallback callback) {
        GlobalCountryListMessage m = new GlobalCountryListMessage(callback);
        HttpManager.getInstance().add(m);
    }


    /**
     * The holder class creates the instance only when getInstance() first touches it, and JVM
     * class initialization makes that creation happen once.
     */
    static final class InstanceHolder {
        private static final GlobalPresenter INSTANCE = new GlobalPresenter();
    }

    private GlobalPresenter() {
    }
}
