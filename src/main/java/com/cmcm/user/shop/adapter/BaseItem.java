/*
 * Base for one row in CustomRecyclerViewAdapter: a subclass supplies the layout id, which also
 * serves as the row's view type, and binds its data into a holder inflated from that layout.
 */
package com.cmcm.user.shop.adapter;

import android.support.v4.app.FragmentActivity;

import com.cmcm.user.fra.BaseFra;

public abstract class BaseItem {
    private BaseFra fragment;

    public BaseItem(BaseFra fragment) {
        this.fragment = fragment;
    }

    public final FragmentActivity getActivity() {
        if(fragment == null)
         return null;

        return fragment.getActivity();
    }

    public abstract int getLayoutId();

    public abstract void bindView(BaseHolder holder);
}
