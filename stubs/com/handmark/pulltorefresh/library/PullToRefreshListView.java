// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library; served only as an apklib of
// sources that need their own R, so not usable here): the list form, a ListView in the container, its loading row as a header.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {
    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        // the library's loading row is the list's first header: item positions count it
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }
}
