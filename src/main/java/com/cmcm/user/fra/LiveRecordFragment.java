/*
 * Fragment that lists a user's recorded videos, 10 per request, using a pull-to-refresh list. The
 * account and the page kind come from the arguments in onViewCreated, which then starts the first
 * load. refresh restarts at page 1 and pull-up requests nextPage. Each reply is posted to
 * RecordResultHandler, which runs only while the fragment is still added. The handler filters the
 * items, replaces or appends them in the adapter's list and re-sorts that list. It then shows the
 * no-record layout, or a network error toast when the request fails.
 */
package com.cmcm.user.fra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.LiveRecordAdapter;
import com.cmcm.user.adapter.LiveRecordAdapter$1;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveRecordFragment extends BaseFra {

    /**
     * Copied into the adapter only in onCreateView, so it must be set before the view is created.
     */
    public LiveRecordCallBack callBack;
    private View rootView = null;
    private PullToRefreshListView listView = null;
    private LiveRecordAdapter adapter;
    private AccountInfo accountInfo;
    private FrameLayout noRecordLayout = null;
    private ProgressBar progressBar = null;
    private RecordResultHandler resultHandler = null;
    private String accountUid;
    private boolean loading;
    /**
     * This is the page the next pull-up asks for. It advances only when a non-empty page arrives,
     * so an empty reply makes the next pull-up ask for the same page again.
     */
    private int nextPage = 1;
    /**
     * 1 maps to the adapter's ME type and 2 maps to ANCHOR. Any other value leaves the adapter's
     * type unchanged.
     */
    private int pageType = 1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_record, container, false);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_live_record);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!loading) {
                    loadPage(nextPage);
                }
            }
        });
        adapter = new LiveRecordAdapter(act);
        // Deleting the last row reloads from page 1, so the server state and the no-record layout
        // are shown again.
        adapter.deleteListener = new LiveRecordAdapter.OnDeleteItemListener() {
            @Override
            public void onItemDeleted() {
                if (adapter.getCount() == 0) {
                    refresh();
                }
            }
        };
        if (callBack != null)
            adapter.callBack = callBack;
        listView.setAdapter(adapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_live_record);
        progressBar.setVisibility(View.VISIBLE);
        noRecordLayout = (FrameLayout) rootView.findViewById(R.id.layout_no_record);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // The arguments are read here rather than in onCreate, and a missing key_page_type falls
        // back to 1.
        pageType = bundle.getInt("key_page_type", 1);
        accountInfo = bundle.getParcelable("key_account");
        if (accountInfo != null) {
            accountUid = accountInfo.uid;
        }

        if (pageType == 1) {
            adapter.pageType = LiveRecordAdapter.PageType.ME;
        } else if (pageType == 2) {
            adapter.pageType = LiveRecordAdapter.PageType.ANCHOR;
        }

        // The handler has to exist before the first request, because every loadPage callback posts
        // to it.
        resultHandler = new RecordResultHandler();
        refresh();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Empties the adapter's list before the view is torn down. A new onCreateView builds a new
        // adapter in any case.
        if (adapter != null) {
            if (adapter.videoList != null) {
                adapter.videoList.clear();
            }
            adapter.notifyDataSetChanged();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void refresh() {
        // A refresh that comes while a page is still loading is dropped, and nextPage is not
        // reset.
        if (loading) return;
        nextPage = 1;
        loadPage(nextPage);
    }

    private void loadPage(final int page) {
        // loadPage has no guard of its own, so callers check the loading flag first.
        loading = true;
        AccountActionUtil.getUserVideoList(accountUid, page, 10, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object obj) {
                // arg1 carries the error code and arg2 carries the requested page, so the handler
                // can tell a first-page reply from a later one.
                Message.obtain(resultHandler, 0, errCode, page, obj).sendToTarget();
            }
        });
    }

    public interface LiveRecordCallBack {
        void onRecordSelected(VideoDataInfo recordVideoInfo, Bitmap videoShot);
    }

    public interface QueryVideoListCallBack {
    }

    final class RecordResultHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // An early return here leaves loading set, because the flag is cleared only further
            // down.
            if (!isActivityAlive()) {
                return;
            }
            if (!isAdded()) return;
            switch (msg.what) {
                case 0: {
                    loading = false;
                    listView.onRefreshComplete();
                    if (msg.arg1 == 1) {
                        if (msg.obj != null && msg.obj instanceof List<?>) {
                            List<VideoDataInfo> liveRecords = (List<VideoDataInfo>) msg.obj;
                            List<VideoDataInfo> correctList = new ArrayList<VideoDataInfo>();
                            // The page counts as non-empty before filtering, so nextPage advances
                            // even if every item is then dropped. For example, if a request for
                            // page 1 returns 10 items, nextPage becomes 2.
                            if (!liveRecords.isEmpty()) {
                                nextPage++;
                                for (VideoDataInfo info : liveRecords) {
                                    if (info == null) {
                                        continue;
                                    }
                                    // Null entries and entries for which isStatusDefault returns
                                    // true are not shown.
                                    if (info.isStatusDefault()) {
                                        continue;
                                    }
                                    correctList.add(info);
                                }
                                // Only a non-empty reply to page 1 clears the list. An empty
                                // page-1 reply keeps the rows already shown.
                                if (msg.arg2 == 1) {
                                    if (adapter.videoList != null) {
                                        adapter.videoList.clear();
                                    }
                                }
                                if (correctList.size() > 0) {
                                    adapter.accountInfo = accountInfo;
                                    adapter.videoList.addAll(correctList);
                                }
                                if (adapter.videoList != null && adapter.videoList.size() > 0) {
                                    // The whole list is re-sorted with the adapter's comparator
                                    // after each merge, so rows follow that order rather than the
                                    // order the server sent.
                                    Collections.sort(adapter.videoList, new LiveRecordAdapter$1(adapter));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // The count is checked after every successful reply, including one whose
                        // payload is not a List, to choose whether to show the no-record layout.
                        int totalCount = adapter.getCount();
                        noRecordLayout.setVisibility((totalCount == 0) ? View.VISIBLE : View.GONE);
                    } else {
                        // On failure with nothing loaded the whole root is hidden, and a toast is
                        // shown. The progress bar is hidden in both cases.
                        if (adapter.getCount() == 0) {
                            rootView.setVisibility(View.GONE);
                        }
                        Toast.makeText(act, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                    }
                    progressBar.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

}
