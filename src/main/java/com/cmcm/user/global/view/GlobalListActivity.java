/*
 * Shows a three-column grid of countries, filled from GlobalPresenter's country list and reloaded
 * by pull-to-refresh. loadData asks the presenter for the list and forwards the result as a what=1
 * message to the handler. The handler runs on the thread that created the activity and replaces
 * the adapter's countries in place. Pull-to-refresh is enabled only while the app bar is fully
 * expanded, and the offset listener is removed in onDestroy.
 */
package com.cmcm.user.global.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.CustomFlingRecyclerView;
import com.cmcm.user.account.MySwipeRefreshLayout;
import com.cmcm.user.global.adapter.GlobalListAdapter;
import com.cmcm.user.global.presenter.GlobalPresenter;
import com.cmcm.user.global.presenter.bo.CountryBo;

import java.util.List;

public class GlobalListActivity extends BaseActivity {

    private AppBarLayout app_bar_layout;

    private ImageView global_back;
    private CustomFlingRecyclerView global_recyclerview;
    MySwipeRefreshLayout global_swiperefreshlayout;


    // Receives the country list result on the main thread
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // loadData sends only what == 1. arg1 carries the presenter's result code: 1 with a
            // non-null obj means the list arrived, and any other result shows the network error
            // toast.
            switch (msg.what) {
                case 1:
                    // The spinner stops before the branch, so it ends on both success and failure.
                    global_swiperefreshlayout.setRefreshing(false);
                    if (msg.arg1 == 1 && msg.obj != null) {
                        List<CountryBo> bos = (List<CountryBo>) msg.obj;
                        GlobalListAdapter adapter = GlobalListActivity.this.adapter;
                        if (bos != null && adapter.countries != null) {
                            // Clearing and refilling the list the adapter already holds means a
                            // refresh replaces the countries rather than appending to them.
                            adapter.countries.clear();
                            adapter.countries.addAll(bos);
                            adapter.notifyDataSetChanged();
                        }
                        // Reports the number of countries received, for example countrycount 12
                        // for a 12-entry list.
                        new BaseTracerImpl("shorts_countrylist_show")
                                .putInt("countrycount", bos.size()).report();

                    } else {
                        showToast(R.string.message_for_network_error);

                    }
                    break;
            }
        }
    };


    private GlobalListAdapter adapter;
    private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_county);
        app_bar_layout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        global_back = (ImageView) findViewById(R.id.global_back);
        global_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        global_recyclerview = (CustomFlingRecyclerView) findViewById(R.id.global_recyclerview);
        adapter = new GlobalListAdapter(this, GlobalListAdapter.MODE_LIST);
        // Lays the countries out three per row.
        global_recyclerview.setLayoutManager(new GridLayoutManager(this, 3));
        global_recyclerview.setAdapter(adapter);

        global_swiperefreshlayout = (MySwipeRefreshLayout) findViewById(R.id.global_swiperefreshlayout);
        global_swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                if (global_swiperefreshlayout != null) {
                    // Offset 0 means the app bar is fully expanded. Any collapsed offset disables
                    // the swipe, so pulling down scrolls the app bar instead of starting a
                    // refresh.
                    global_swiperefreshlayout.setEnabled(i == 0);
                }
            }
        };
        app_bar_layout.addOnOffsetChangedListener(onOffsetChangedListener);
        // Loads the list once on creation without waiting for a pull.
        loadData();
    }

    final void loadData() {
        // With no network, no request is made, and a spinner started by a pull is stopped so it
        // does not spin forever.
        if (!checkNetwork()) {
            global_swiperefreshlayout.setRefreshing(false);
            return;
        }
        GlobalPresenter.getInstance().fetchCountryList(new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object obj) {
                // The callback can arrive on any thread, so the result goes to the handler instead
                // of touching views here.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.arg1 = code;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void finish() {
        // Every exit through finish reports RESULT_OK to the caller, including the back button
        // under Activity's default handling.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (app_bar_layout != null) {
            // Detaching stops the app bar from calling a listener that references this destroyed
            // activity's refresh layout.
            app_bar_layout.removeOnOffsetChangedListener(onOffsetChangedListener);
        }
    }
}
