/*
 * Static entry points that wrap each search request in a message object and queue it on the shared
 * HttpManager; results come back through the given AsyncActionCallback.
 */
package com.cmcm.discovery.model;

import com.cm.common.http.HttpManager;
import com.cmcm.discovery.message.DiscoverySearchMessage;
import com.cmcm.discovery.message.DiscoverySearchRecommendMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.tag.SearchMessage;

public class DiscoverySearchModel {
    /**
     * Recommendations take no keyword; start and end are passed through unchanged.
     */
    public static void searchRecommend(int start, int end, String src, AsyncActionCallback callback) {
        DiscoverySearchRecommendMessage message = new DiscoverySearchRecommendMessage(src, start, end, callback);
        HttpManager.getInstance().add(message);
    }

    /**
     * Same as searchRecommend plus the keyword, passed after src.
     */
    public static void search(String keyword, int start, int end, String src, AsyncActionCallback callback) {
        DiscoverySearchMessage msg = new DiscoverySearchMessage(src, keyword, start, end, callback);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Uses the tag SearchMessage with a fixed first argument of 1 and no src.
     */
    public static void searchByKeyword(String key, int start, int end, AsyncActionCallback callback) {
        SearchMessage msg = new SearchMessage(1, key, start, end, callback);
        HttpManager.getInstance().add(msg);
    }

}
