/*
 * Shows a paged list of accounts for one of two PageType values read from the arguments, with both
 * pull-down and pull-up refresh. loadPage sends a MsgVisitListMessage through HttpManager, using 1
 * for VISIT and 2 for SHARE. Its callback posts message 201 with the result code, the requested
 * page and the account list. On the handler's thread the current page is updated, the list is
 * cleared for page 1, and accounts not already listed are appended. A loading flag drops requests
 * made while one is outstanding.
 */
package com.cmcm.letter.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cm.common.http.HttpManager;
import com.cmcm.letter.message.MsgVisitListMessage;
import com.cmcm.letter.view.adapter.MsgVisitAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class MsgVisitListFra extends BaseFra implements PullToRefreshBase.OnRefreshListener2 {

    private View rootView;
    private PullToRefreshListView listView;
    private ListView refreshableListView;
    private View progressView;
    private AccountInfo accountInfo;
    private int page;
    private PageType pageType;
    private MsgVisitAdapter adapter;
    private boolean loading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageType = (PageType) getArguments().getSerializable("page_type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_msg_visit, container, false);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.plv_visit_list);
            // BOTH lets pull-down reload page 1 and pull-up fetch the next page.
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            listView.setOnRefreshListener(this);
            progressView = rootView.findViewById(R.id.progress_wait);
            refreshableListView = listView.getRefreshableView();
            adapter = new MsgVisitAdapter(act);
            adapter.pageType = pageType;
            refreshableListView.setAdapter(adapter);
            progressView.setVisibility(View.VISIBLE);
            // Starts at page 1 before the first load; page is otherwise moved only by successful
            // responses.
            page = 1;
            accountInfo = AccountManager.getInstance().getCurrentAccount();
            loadPage(page);
        }
        return rootView;
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 201:
                    progressView.setVisibility(View.GONE);
                    listView.onRefreshComplete();
                    // A failure or a null list changes nothing but the progress and refresh
                    // indicators, so the current page is kept.
                    if (msg.arg1 == 1) {
                        List<AccountInfo> array = (List<AccountInfo>) msg.obj;
                        if (array != null) {
                            // page advances only on success: from page 2, a pull-up requests 3,
                            // and page becomes 3 when that response arrives.
                            page = msg.arg2;
                            if (page == 1) {
                                adapter.accounts.clear();
                            }
                            // append only accounts not already listed
                            for (AccountInfo info : array) {
                                // The contains check relies on AccountInfo's equals. It skips
                                // entries that overlap between pages, at the cost of a linear scan
                                // per new account.
                                if (!adapter.accounts.contains(info)) {
                                    adapter.accounts.add(info);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    private void loadPage(final int page) {
        // While a request is outstanding, pulls are ignored; the pull indicator still stops when
        // that earlier response reaches the handler.
        if (loading) {
            return;
        }

        loading = true;

        MsgVisitListMessage msgVisitListMessage = new MsgVisitListMessage(pageType == PageType.VISIT ? 1 : 2, page, new AsyncActionCallback() {
            @Override
            public final void onResult(int code, final Object object) {
                // Cleared on any response code, before the result is posted, so a new request may
                // start before the handler has applied this one.
                loading = false;

                Message msg = handler.obtainMessage(201);
                msg.arg1 = code;
                // The requested page travels with the message, so the handler can adopt it only
                // once the response has arrived.
                msg.arg2 = page;
                msg.obj = object;
                handler.sendMessage(msg);
            }
        });
        HttpManager.getInstance().add(msgVisitListMessage);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        loadPage(1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Asks for the page after the last one loaded successfully; page itself is not changed
        // until the response is handled.
        loadPage(page + 1);
    }

    public enum PageType {
        VISIT,
        SHARE
    }

}
