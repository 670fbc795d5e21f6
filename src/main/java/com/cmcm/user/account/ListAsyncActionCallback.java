/*
 * Callback base that keeps the FollowAdapter.ItemValue a request concerns, for use when the result
 * arrives.
 */
package com.cmcm.user.account;

import com.cmcm.user.adapter.FollowAdapter;

public abstract class ListAsyncActionCallback implements AsyncActionCallback {
    public FollowAdapter.ItemValue itemValue;
    public ListAsyncActionCallback(FollowAdapter.ItemValue itemValue) {
        this.itemValue = itemValue;
    }

}
