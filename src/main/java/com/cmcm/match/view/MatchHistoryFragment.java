/*
 * Shows the user's match history as a paged list that can be filtered by a search keyword. Views
 * are built once in onCreateView and cached in rootView, and that first build loads page 1 for the
 * current keyword. Typing schedules a search 200 ms later through a SearchRun posted on
 * resultHandler, while pulling up from the end raises pageIndex and loads the next page. Every
 * load goes through loadHistory, whose network callback posts a what=1 message to resultHandler,
 * where page 1 replaces the adapter's items and later pages append to them. keyword, pageIndex and
 * searchRun are shared by these paths, and onHiddenChanged resets them when the fragment is
 * hidden.
 */
package com.cmcm.match.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.match.adapter.MatchHistoryAdapter;
import com.cmcm.match.message.MatchNetControl;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class MatchHistoryFragment extends BaseFra implements View.OnClickListener {
    private PullToRefreshListView historyList; //聊天历史
    private ImageView backButton; //返回按钮
    private ImageView addButton; //短信分享按钮
    EditText searchEdit;//搜索头
    private TextView emptyView;

    private MatchHistoryAdapter historyAdapter;
    private View rootView;
    /**
     * Handler taken from the hosting MatchActivity; only the back button uses it, sending message
     * 0.
     */
    private Handler uiHandler;

    /**
     * Most recent search scheduled by the text watcher; afterTextChanged compares its keyword to
     * skip repeats and cancels it when the text changes again.
     */
    SearchRun searchRun;
    /**
     * Search text as last seen by the text watcher; resultHandler reads it to decide which tracer
     * event to report.
     */
    String keyword = "";
    /**
     * 1-based page of the latest request: set back to 1 for each new search, raised by pull-up,
     * and lowered again when that page fails.
     */
    int pageIndex = 1;
    private MatchActivity matchActivity;

    private String shareUrl = " https://play.google.com/store/apps/details?id=com.cmcm.shorts&referrer=utm_source%3D201026";
    /**
     * Filled in onCreateView from a string resource followed by shareUrl, and sent as the SMS
     * body.
     */
    private String shareText = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment keeps its view across onCreateView calls, so listeners, the adapter and the
        // first load are set up only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_match_history, container, false);
            // Casts the host activity, so this fragment must be attached to a MatchActivity.
            matchActivity = (MatchActivity) getActivity();
            uiHandler = matchActivity.stateHandler;
            historyList = (PullToRefreshListView) rootView.findViewById(R.id.match_history_list);
            backButton = (ImageView) rootView.findViewById(R.id.match_history_back);
            addButton = (ImageView) rootView.findViewById(R.id.match_history_add);
            searchEdit = (EditText) rootView.findViewById(R.id.match_history_edit);
            emptyView = (TextView) rootView.findViewById(R.id.match_history_empty);

            backButton.setOnClickListener(this);
            addButton.setOnClickListener(this);

            historyAdapter = new MatchHistoryAdapter(matchActivity);
            historyList.setAdapter(historyAdapter);
            // Only pull-from-end is enabled, so the list can load more pages but has no refresh
            // from the top, and onPullDownToRefresh stays empty.
            historyList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

            historyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {  }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The next page uses the edit box text; if that page fails, resultHandler
                    // decrements pageIndex so the next pull asks for the same page again.
                    pageIndex++;
                    loadHistory(searchEdit.getText().toString());
                }
            });

            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before,int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    keyword = s.toString();
                    // While hidden only the keyword is recorded, so clearing the text in
                    // onHiddenChanged schedules no search.
                    if(isHidden()){
                        return;
                    }

                    if (searchRun != null) {
                        // A search for the same text is not scheduled twice; otherwise the older
                        // pending run is cancelled, so only the last keystroke within 200 ms
                        // triggers a load. Example: typing a, b and c quickly cancels the runs for
                        // a and ab, so only abc is requested.
                        if (TextUtils.equals(searchRun.keyword, keyword)) {
                            return;
                        }
                        resultHandler.removeCallbacks(searchRun);
                    }

                    // A new keyword always starts from the first page, so its result replaces the
                    // list.
                    pageIndex = 1;
                    searchRun = new SearchRun(keyword) {
                        @Override
                        public void run() {
                            // Reads the field rather than the run's own keyword, so it loads
                            // whatever text is current when the delay expires.
                            loadHistory(MatchHistoryFragment.this.keyword);
                        }
                    };
                    resultHandler.postDelayed(searchRun, 200);
                }
            });

            shareText = getString(R.string.match_message_txt) + shareUrl;
            // The first load runs at page 1 with the keyword as it stands, which is empty unless
            // the watcher has already fired.
            loadHistory(keyword);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.match_history_add:
                new BaseTracerImpl("shorts_match_history_click").set("types", 2).report();
                Intent intent = new Intent();
                // ACTION_SENDTO with a bare smsto: URI opens an SMS app with no recipient and
                // shareText as the message body.
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:"));
                intent.putExtra("sms_body", shareText);
                startActivity(intent);
                break;
            case R.id.match_history_back:
                // The fragment does not close itself; it asks the host, through the host's
                // handler, to handle state 0.
                uiHandler.sendEmptyMessage(0);
                break;
        }
    }

    /**
     * Requests the given keyword at the current pageIndex; the callback forwards errCode in arg1
     * and the result in obj as a what=1 message, so all list updates happen in resultHandler
     * rather than in the callback.
     */
    public final void loadHistory(String keyword) {
        // The loading indicator is hidden again only in resultHandler, for success and failure
        // alike.
        showLoading();
        MatchNetControl.getInstance().getHistory(keyword, pageIndex, new AsyncActionCallback() {
            @Override
            public void onResult(final int errCode, final Object result) {
                Message msg = Message.obtain();
                msg.obj = result;
                msg.arg1 = errCode;
                msg.what = 1;
                resultHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Runs the delayed SearchRun tasks and handles history results; messages with any what other
     * than 1 are ignored.
     */
    Handler resultHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    hideLoading();
                    historyList.onRefreshComplete();

                    // Success needs errCode 1 and a non-null list; anything else falls through to
                    // the failure path below.
                    if (msg.arg1 == 1 && msg.obj != null) {
                        List array = (List) msg.obj;
                        // An unfiltered load reports the show event with the item count, and a
                        // filtered load reports a click with types 3.
                        if (TextUtils.isEmpty(keyword)) {
                            BaseTracerImpl tracer = new BaseTracerImpl("shorts_match_history_show").set("matchcount", array.size());
                            tracer.report();
                        } else {
                            // 搜索 3
                            BaseTracerImpl tracer = new BaseTracerImpl("shorts_match_history_click").set("types", 3);
                            tracer.report();
                        }
                        // Page 1 replaces the list, and the empty view is shown only when it has
                        // no items.
                        if (pageIndex == 1) {
                            historyAdapter.items.clear();
                            historyAdapter.items.addAll(array);
                            historyAdapter.notifyDataSetChanged();
                            if (array.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                            return;
                        } else {
                            // 翻页时只追加列表中还没有的项
                            for (int i = 0; i < array.size(); i++) {
                                // contains relies on the items' equals, so entries already shown
                                // from an earlier page are skipped. Example: holding A, B, C and
                                // receiving C, D leaves A, B, C, D.
                                if (!historyAdapter.items.contains(array.get(i))) {
                                    ((List) historyAdapter.items).add(array.get(i));
                                }
                            }
                            historyAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    // On failure the page counter steps back so the next pull retries the same
                    // page, while page 1 stays 1. Example: a failed page 3 leaves pageIndex at 2,
                    // and the next pull requests 3 again.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    Toast.makeText(BloodEyeApplication.getAppContext(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Runnable tagged with the keyword it was created for, so the text watcher can tell whether a
     * pending search already covers the new text.
     */
    public static abstract class SearchRun implements Runnable {
        public String keyword;

        public SearchRun(String keyword) {
            this.keyword = keyword;
        }
    }

    @Override
    public void onHiddenChanged(boolean hide) {
        super.onHiddenChanged(hide);
        // searchEdit is null until onCreateView has run, so nothing is reset or loaded before the
        // views exist.
        if(hide && searchEdit != null) {
            historyList.onRefreshComplete();
            // Clearing the text also runs the watcher, which sets keyword to an empty string;
            // because the fragment is hidden, no search is scheduled.
            searchEdit.setText("");
            historyAdapter.items.clear();
            historyAdapter.notifyDataSetChanged();
            pageIndex = 1;
            // Forgetting the last run means the next text change is never taken as a repeat.
            searchRun = null;
            try {
                // Closes the soft keyboard; any failure here is only logged.
                InputMethodManager mInputMethodManager = (InputMethodManager) matchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if(!hide && searchEdit != null) {
            // Showing the fragment reloads the current keyword at the current pageIndex, which
            // after a hide are an empty keyword and page 1.
            loadHistory(keyword);
        }
    }
}
