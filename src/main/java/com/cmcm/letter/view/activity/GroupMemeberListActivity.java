/*
 * Shows a group's members with paging and a local name filter, and returns the group to the caller
 * when it closes. onResume uses the members cached in GroupMemberManager if there are any;
 * otherwise it requests page 1. Each successful page makes the handler request the next one until
 * the result is marked final, and then the full list is cached. Results arrive on uiHandler, as
 * what 1 for a requested page and 2 for cached data. The handler refreshes the adapter, or reruns
 * the filter over members when the search box has text. Typing schedules the filter 100 ms later
 * and replaces any pending run.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.GroupMemberManager;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.adapter.GroupMemberListAdapter;
import com.cmcm.match.view.MatchHistoryFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemeberListActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchInput;
    /**
     * Read from the "group" extra, replaced by each successful result and sent back in finish.
     */
    GroupDetailBo groupDetail;
    /**
     * Page to request next, starting at 1; it is incremented before each further load and
     * decremented after a failed one.
     */
    int page;
    /**
     * True from loadMembers until its result is handled; while set, pull-up requests and the
     * reload in onResume are skipped.
     */
    boolean loading;
    String keyword;
    GroupMemberListAdapter memberAdapter;
    View noResultView;
    PullToRefreshListView listView;

    /**
     * Every member loaded so far; the search filters this list, not the adapter's contents.
     */
    List<UserInfo> members = new ArrayList<UserInfo>();

    /**
     * The latest filter run, kept so a new keyword can cancel it while it is pending and the same
     * keyword is ignored.
     */
    MatchHistoryFragment.SearchRun searchTask;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_group_memeber_list);

        groupDetail = getIntent().getParcelableExtra("group");

        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.fam_member);
        ImageView backView = (ImageView) findViewById(R.id.action_bar_back_btn);
        backView.setOnClickListener(this);
        TextView saveTextView = (TextView) findViewById(R.id.group_edit_save);
        saveTextView.setVisibility(View.GONE);

        TextView createFamTextView = (TextView) findViewById(R.id.tv_right_menu);
        createFamTextView.setVisibility(View.GONE);

        listView = (PullToRefreshListView) findViewById(R.id.group_momber_listview);

        memberAdapter = new GroupMemberListAdapter(this);
        listView.setAdapter(memberAdapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> vPullToRefreshBase) {
                // Starts over from page 1; the handler then requests the following pages by
                // itself.
                page = 1;
                showLoading();
                loadMembers();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> vPullToRefreshBase) {
                // No request is made once the final page has been loaded, or while pages are
                // still loading.
                if (groupDetail.isFinalPage || loading) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                } else {
                    page++;
                    loadMembers();
                }
            }
        });
        searchInput = (EditText) findViewById(R.id.at_search_content);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                keyword = editable.toString();
                if (searchTask != null) {
                    // Same keyword as the pending or latest run, so no new run is scheduled.
                    if (TextUtils.equals(searchTask.keyword, keyword)) {
                        return;
                    }
                    uiHandler.removeCallbacks(searchTask);
                }
                page = 1;

                searchTask = new MatchHistoryFragment.SearchRun(keyword) {
                    @Override
                    public void run() {
                        searchKeywordsChanged(keyword);
                    }
                };
                // Runs the filter 100 ms later on uiHandler, so quick typing filters once for the
                // final text.
                uiHandler.postDelayed(searchTask, 100);
            }
        });
        noResultView = findViewById(R.id.member_no_result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty cache is taken as the whole list, so isFinalPage is set and no request is
        // made.
        if (GroupMemberManager.getInstance().getMembers(groupDetail.mGroupUserInfo.userId).size() > 0) {
            groupDetail.mMemberList = GroupMemberManager.getInstance().getMembers(groupDetail.mGroupUserInfo.userId);
            groupDetail.isFinalPage = true;
            Message msg = Message.obtain();
            msg.obj = groupDetail;
            msg.what = 2;
            msg.arg1 = 1;
            uiHandler.sendMessage(msg);
        } else if (!loading) {
            page = 1;
            showLoading();
            loadMembers();
        }
    }

    /**
     * Requests the current page for groupDetail; the result returns as what 1 with the result code
     * in arg1.
     */
    void loadMembers() {
        loading = true;
        GroupPresenter.getInstance().getGroupMembers(groupDetail, page, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object resultData) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = resultData;
                msg.arg1 = resultCode;
                uiHandler.sendMessage(msg);
            }
        });
    }

    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideLoading();
                    listView.onRefreshComplete();
                    loading = false;
                    // Success needs code 1 and a GroupDetailBo; the result replaces groupDetail
                    // and supplies the members list.
                    if (msg.arg1 == 1 && msg.obj instanceof GroupDetailBo) {
                        groupDetail = (GroupDetailBo) msg.obj;
                        members = groupDetail.mMemberList;
                        if (TextUtils.isEmpty(searchInput.getText())) {
                            memberAdapter.setGroupDetail(groupDetail);
                        } else {
                            searchKeywordsChanged(searchInput.getText().toString());
                        }
                        // Pages load back to back with no user action: page 2 follows page 1 at
                        // once, and so on, until a result is marked final and its list is cached
                        // under the group's user id.
                        if (groupDetail.isFinalPage) {
                            GroupMemberManager.getInstance().putMembers(groupDetail.mGroupUserInfo.userId, members);
                        } else {
                            page++;
                            loadMembers();
                        }
                    } else {
                        // Undoes the increment for the failed page so a later pull-up requests it
                        // again; after a failed page 1 this leaves 0, which the next increment
                        // turns back into 1.
                        page--;
                        hideLoading();
                        showToast(R.string.network_unstable);
                    }
                    break;
                case 2:
                    hideLoading();

                    groupDetail = (GroupDetailBo) msg.obj;
                    members = groupDetail.mMemberList;
                    if (TextUtils.isEmpty(searchInput.getText())) {
                        memberAdapter.setGroupDetail(groupDetail);
                    } else {
                        searchKeywordsChanged(searchInput.getText().toString());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Matches nicknames by substring, ignoring case, so "an" finds "Anna" and "Dan". An empty
     * keyword matches everyone and sets displayMode 1; any other keyword sets 3.
     */
    private void searchKeywordsChanged(String keywords) {
        List<UserInfo> list = new ArrayList<UserInfo>();
        list.clear();
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).userNickName.toLowerCase().contains(keywords.toLowerCase())) {
                list.add(members.get(i));
            }
        }
        memberAdapter.displayMode = TextUtils.isEmpty(keywords) ? 1 : 3;
        // With no match the list is hidden behind the no-result view, and the adapter keeps its
        // previous data.
        if (list.size() == 0) {
            noResultView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noResultView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            memberAdapter.changeGroupDetail(list);
        }
    }

    /**
     * Starts the list for a result; the group passed in must already carry mGroupUserInfo, because
     * onResume reads its userId.
     */
    public static void start(Activity context, GroupDetailBo groupDetail, int code) {
        Intent intent = new Intent();
        intent.setClass(context, GroupMemeberListActivity.class);
        intent.putExtra("group", groupDetail);
        context.startActivityForResult(intent, code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_back_btn:
                hideSoftInput();
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("group", groupDetail);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
