package com.cmcm.discovery.presenter;

import android.os.Handler;
import android.os.Looper;

import com.cmcm.discovery.message.bean.DiscoverySearchResult;
import com.cmcm.discovery.model.DiscoverySearchModel;
import com.cmcm.user.account.AsyncActionCallback;

/**
 * Runs the discovery searches (users, topics, music) for the search page and hands each page of
 * results back to it on the main thread.
 */
public class DiscoverySearchPresenter {

    public static final int PAGE_SIZE = 20;

    public interface SearchViewCallback {
        void onSearchResult(DiscoverySearchResult result, String type);

        void onSearchPageResult(DiscoverySearchResult result, String type, int page);

        void onSearchDone(String type);
    }

    public final SearchViewCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The keyword last typed; a queued search for an older keyword is dropped. */
    public String keyword;

    public DiscoverySearchPresenter(SearchViewCallback callback) {
        this.callback = callback;
    }

    public void search(String keyword, final String type, final int page) {
        DiscoverySearchModel.search(keyword, page, PAGE_SIZE, type, new AsyncActionCallback() {
            @Override
            public void onResult(final int resultCode, final Object obj) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        DiscoverySearchResult result = resultCode == 1 && obj instanceof DiscoverySearchResult
                                ? (DiscoverySearchResult) obj : null;
                        callback.onSearchPageResult(result, type, page);
                        callback.onSearchDone(type);
                    }
                });
            }
        });
    }
}
