package com.cmcm.discovery.presenter;

import android.text.TextUtils;

import com.cmcm.discovery.model.SearchRunner;

/**
 * A search queued for a moment after typing: it runs the first page only when its keyword is still
 * the presenter's current one.
 */
public class DiscoverySearchPresenter$2 extends SearchRunner {
    private final DiscoverySearchPresenter presenter;
    private final String keyword;
    private final String type;

    public DiscoverySearchPresenter$2(DiscoverySearchPresenter presenter, String keyword, String type, String query) {
        super(query);
        this.presenter = presenter;
        this.keyword = keyword;
        this.type = type;
    }

    @Override
    public void run() {
        if (TextUtils.equals(keyword, presenter.keyword)) {
            presenter.search(query, type, 1);
        }
    }
}
