/*
 * RecyclerView subclass that carries a type string and exposes a map from integer keys to card
 * data through its getter.
 */
package com.cmcm.user;

import android.support.v7.widget.RecyclerView;

import com.cmcm.homepage.presenter.bo.CardDataBO;

import java.util.HashMap;

public class FeedRecyclerView extends RecyclerView {

    private String type;

    protected FeedRecyclerView() {
        super(null);
    }

    public void setType(String type) {
        this.type = type;
    }

    public interface FeedScrollListener {
    }

    /**
     * Returns the map field itself, not a copy, so callers see and change the same instance.
     */
    public HashMap<Integer, CardDataBO> getCurrentShowMap() {
        return currentShowMap;
    }

    private HashMap<Integer, CardDataBO> currentShowMap;

}
