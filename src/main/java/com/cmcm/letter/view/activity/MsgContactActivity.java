/*
 * Shows the current user's mutual friends as a list grouped under letter headers, with an index
 * bar for jumping between letters and a search field. loadContacts requests pages of 50, and its
 * callback posts the reply to the handler tagged with the page it asked for. The handler keeps
 * requesting while pages come back full, then sorts everything by nickname, rebuilds the adapter
 * and gives the header texts to the index bar. Search filters the loaded contacts in memory, and
 * clearing it restores the grouped list. The page field is shared by the request path and the
 * handler, so replies tagged with any other page are dropped.
 */
package com.cmcm.letter.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.view.adapter.MsgContactAdapter;
import com.cmcm.letter.view.chat.CustomSwipeRefreshLayout;
import com.cmcm.letter.view.ui.IndexBar;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.personal.PersonalDataMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the contact list state; contacts is the single source for both the grouped view and the
 * search results.
 */
public class MsgContactActivity extends BaseActivity {
    MsgContactAdapter adapter;
    /**
     * Filled by the handler page by page; it is cleared only when a page-1 reply succeeds, so
     * later pages are appended in arrival order.
     */
    List<AccountActionUtil.AnchorFriend> contacts = new ArrayList<>();
    IndexBar indexBar;
    RecyclerView recyclerView;
    View emptyView;
    CustomSwipeRefreshLayout refreshLayout;
    View titleView;
    EditText searchEdit;
    TextView searchCancel;
    View searchBack;
    private String searchKeyword = "";

    public abstract static class SearchRun implements Runnable {
    }

    /**
     * One-based page of the request in flight; loadContacts tags each reply with it and the
     * handler compares against it.
     */
    int page = 1;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity, so replies from the network callback update views on that thread.
     */
    public Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            // Message 1 carries the result code in arg1 (1 means success), the requested page in
            // arg2 and the friend list in obj.
            switch (msg.what) {
                case 1:
                    // Drops stale replies: if page 3 is in flight and a pull-to-refresh resets
                    // page to 1, the reply tagged 3 is ignored.
                    if (msg.arg2 != MsgContactActivity.this.page) {
                        return;
                    }
                    if (msg.arg1 == 1) {
                        // Only the first page replaces earlier data; every later page is appended.
                        if (MsgContactActivity.this.page == 1) {
                            MsgContactActivity.this.contacts.clear();
                        }
                        List<AccountActionUtil.AnchorFriend> friends = (List) msg.obj;
                        MsgContactActivity.this.contacts.addAll(friends);
                        // A full page of 50 means more may follow, so the next page is fetched first
                        if (friends == null || friends.size() != 50) {
                            // Reaching here means the page was short, so it is the last one. For
                            // 120 friends the pages hold 50, 50 and 20, and all 120 are rendered.
                            // An empty first page means there are no friends and falls through to
                            // the empty view.
                            if (MsgContactActivity.this.page != 1 || friends.size() != 0) {
                                MsgContactActivity.this.refreshLayout.setRefreshing(false);
                                // String.compareTo orders by UTF-16 code unit and is
                                // case-sensitive, so "Zoe" sorts before "adam".
                                Collections.sort(MsgContactActivity.this.contacts, new Comparator<AccountActionUtil.AnchorFriend>() {
                                    public final int compare(AccountActionUtil.AnchorFriend friend, AccountActionUtil.AnchorFriend other) {
                                        return friend.ainfo.nickName.compareTo(other.ainfo.nickName);
                                    }
                                });
                                // removeConsecutiveHeaders runs only after the headers and the
                                // contacts have both been added, so it sees the complete item
                                // list.
                                MsgContactActivity.this.adapter.clear();
                                MsgContactActivity.this.adapter.addLetterHeaders();
                                MsgContactActivity.this.adapter.addContacts(MsgContactActivity.this.contacts);
                                MsgContactActivity.this.recyclerView.setVisibility(View.VISIBLE);
                                MsgContactActivity.this.emptyView.setVisibility(View.GONE);
                                MsgContactActivity.this.adapter.removeConsecutiveHeaders();
                                // Collects the text of each LetterItemData left in the adapter, in
                                // list order, so the index bar offers only the letters whose
                                // headers survived.
                                IndexBar indexBar = MsgContactActivity.this.indexBar;
                                MsgContactAdapter msgContactAdapter = MsgContactActivity.this.adapter;
                                List<String> arrayList = new ArrayList<>();
                                for (int i = 0; i < msgContactAdapter.items.size(); i++) {
                                    if (msgContactAdapter.items.get(i) instanceof MsgContactAdapter.LetterItemData) {
                                        arrayList.add(((MsgContactAdapter.LetterItemData) msgContactAdapter.items.get(i)).text);
                                    }
                                }
                                indexBar.setLetterList(arrayList);
                                return;
                            }
                            // The first page came back empty, so the empty view replaces the list.
                            MsgContactActivity.this.emptyView.setVisibility(View.VISIBLE);
                            MsgContactActivity.this.recyclerView.setVisibility(View.GONE);
                            MsgContactActivity.this.refreshLayout.setRefreshing(false);
                            return;
                        }
                        // loadContacts reads page when it is called, so incrementing first makes
                        // the next request and its reply tag carry the new number.
                        MsgContactActivity.this.page = MsgContactActivity.this.page + 1;
                        MsgContactActivity.this.loadContacts();
                        return;
                    }
                    // Any code other than 1 counts as failure. Contacts gathered from earlier
                    // pages stay in contacts but are hidden behind the empty view.
                    MsgContactActivity.this.refreshLayout.setRefreshing(false);
                    MsgContactActivity.this.recyclerView.setVisibility(View.GONE);
                    MsgContactActivity.this.emptyView.setVisibility(View.VISIBLE);
                    MsgContactActivity.this.showToast(R.string.network_unstable);
                    return;
                default:
                    return;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_contact);
        indexBar=(IndexBar)findViewById(R.id.contact_indexbar);
        recyclerView = (RecyclerView)findViewById(R.id.contact_select_listview);
        emptyView =findViewById(R.id.layout_empty_contact);

        // Reacts only when start is true, moving the first adapter item that matches the touched
        // letter to the top of the list.
        this.indexBar.setOnIndexChangedListener(new IndexBar.OnIndexChangedListener() {
            @Override
            public final void onIndexChanged(String letter, boolean start) {
                if (start) {
                    MsgContactAdapter msgContactAdapter = MsgContactActivity.this.adapter;
                    int position = -1;
                    // Scans in order and stops at the first item the condition accepts; position
                    // stays -1 when nothing matches.
                    for (int i = 0; i < msgContactAdapter.items.size(); i++) {
                        if ((!(msgContactAdapter.items.get(i) instanceof MsgContactAdapter.LetterItemData) || !msgContactAdapter.items.get(i).equals(letter)) && (!(msgContactAdapter.items.get(i) instanceof Integer) || !String.valueOf(msgContactAdapter.items.get(i)).equals(letter))) {
                        } else {
                            position = i;
							break;
                        }
                    }
                    if (position != -1) {
                        int scroll;
                        int firstVisibleItem = ((LinearLayoutManager) MsgContactActivity.this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        int lastVisibleItem = ((LinearLayoutManager) MsgContactActivity.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        // A target at or above the first visible row, or below the last, is
                        // brought into view with scrollToPosition. Otherwise it is already on
                        // screen, so the list scrolls by its view's top offset to pin it to the
                        // top. getChildAt counts from the first laid-out child: with rows 10 to 18
                        // visible and a target of 13, child 3 is used.
                        if (position <= firstVisibleItem || position > lastVisibleItem) {
                            MsgContactActivity.this.recyclerView.scrollToPosition(position);
                            return;
                        } else {
                            scroll = MsgContactActivity.this.recyclerView.getChildAt(position - firstVisibleItem).getTop();
                            MsgContactActivity.this.recyclerView.scrollBy(0, scroll);
                            return;
                        }
                    }
                    // With no match, the list falls back to its top.
                    int firstVisibleItem = ((LinearLayoutManager) MsgContactActivity.this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    int lastVisibleItem = ((LinearLayoutManager) MsgContactActivity.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (0 <= firstVisibleItem || 0 > lastVisibleItem) {
                        MsgContactActivity.this.recyclerView.scrollToPosition(0);
                        return;
                    }
                    int scroll = MsgContactActivity.this.recyclerView.getChildAt( - firstVisibleItem).getTop();
                    MsgContactActivity.this.recyclerView.scrollBy(0, scroll);
                }
            }
        });
        // The adapter and layout manager are attached before any request is sent, so the handler
        // can always call adapter methods.
        this.adapter = new MsgContactAdapter(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
        // The two input tabs in this layout are hidden on this screen.
        findViewById(R.id.brush_input_tab).setVisibility(View.GONE);
        findViewById(R.id.input_tab).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                MsgContactActivity.this.finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.contacts);
        this.refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.contact_select_refesh);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // A refresh restarts at page 1, which turns any pending reply for a later page
                // stale. Clearing the search text runs afterTextChanged, which redraws the grouped
                // list from the current contacts.
                MsgContactActivity.this.page = 1;
                MsgContactActivity.this.loadContacts();
                MsgContactActivity.this.searchEdit.getText().clear();
            }
        });
        this.titleView = findViewById(com.cm.crash.R.id.title);
        this.searchEdit = (EditText) findViewById(R.id.friend_search_content);
        this.searchCancel = (TextView) findViewById(R.id.friend_search_cancel);
        this.searchBack = findViewById(R.id.search_back);
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            // Runs after every edit, including the programmatic clears done by refresh and cancel.
            public final void afterTextChanged(Editable s) {
                String content = s.toString();
                List<AccountActionUtil.AnchorFriend> lastSearchResult = new ArrayList<>();
                // Empty text rebuilds the grouped list with the same adapter call order the
                // handler uses. The index bar stays hidden; only the cancel button shows it again.
                if (TextUtils.isEmpty(content)) {
                    MsgContactActivity.this.adapter.clear();
                    MsgContactActivity.this.adapter.addLetterHeaders();
                    MsgContactActivity.this.adapter.addContacts(MsgContactActivity.this.contacts);
                    MsgContactActivity.this.adapter.removeConsecutiveHeaders();
                    MsgContactActivity.this.indexBar.setVisibility(View.GONE);
                    MsgContactActivity.this.emptyView.setVisibility(MsgContactActivity.this.contacts.size()==0?View.VISIBLE:View.GONE);
                    return;
                }
                // Case-insensitive substring match on nickname, so "an" matches both "Anna" and
                // "Dylan". Matches keep the sorted order of contacts. toLowerCase uses the default
                // locale.
                for (int i = 0; i < MsgContactActivity.this.contacts.size(); i++) {
                    AccountActionUtil.AnchorFriend anchorFriend = MsgContactActivity.this.contacts.get(i);
                    if (anchorFriend.ainfo.nickName.toLowerCase().contains(content.toLowerCase())) {
                        lastSearchResult.add(anchorFriend);
                    }
                }
                // keyword is assigned before setContacts, so it is already in place when the
                // filtered list is handed over.
                MsgContactActivity.this.adapter.keyword = content;
                MsgContactActivity.this.adapter.setContacts(lastSearchResult);
                MsgContactActivity.this.indexBar.setVisibility(View.GONE);
                MsgContactActivity.this.emptyView.setVisibility(lastSearchResult.size()==0?View.VISIBLE:View.GONE);
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // While the search field has focus, the title and index bar are hidden and the cancel
        // button is shown. Losing focus restores only the title; the cancel click resets the rest.
        this.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View v, boolean hasFocus) {
                MsgContactActivity.this.titleView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                if (hasFocus) {
                    MsgContactActivity.this.indexBar.setVisibility(View.GONE);
                    MsgContactActivity.this.searchCancel.setVisibility(View.VISIBLE);
                    MsgContactActivity.this.searchBack.setBackgroundColor(MsgContactActivity.this.getResources().getColor(R.color.search_title_back));
                }
            }
        });
        this.searchCancel.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Clearing the text runs afterTextChanged, which hides the index bar. Showing the
                // bar must therefore come after the clear, or it would end up hidden.
                MsgContactActivity.this.searchEdit.clearFocus();
                MsgContactActivity.this.searchEdit.getText().clear();
                MsgContactActivity.this.searchCancel.setVisibility(View.GONE);
                MsgContactActivity.this.searchBack.setBackgroundColor(MsgContactActivity.this.getResources().getColor(R.color.search_title_back_1));
                v.post(new SearchRun() {
                    public final void run() {
                    }
                });
                MsgContactActivity.this.indexBar.setVisibility(View.VISIBLE);
                MsgContactActivity.this.recyclerView.scrollToPosition(0);
            }
        });
        // Any touch on the list area hides the keyboard. Returning false lets the layout still
        // handle the touch for swiping and scrolling.
        this.refreshLayout.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                MsgContactActivity.this.hideSoftInput();
                return false;
            }
        });
        // The spinner is started in a posted runnable, so it runs once the layout has been
        // attached rather than during onCreate.
        this.refreshLayout.post(new Runnable() {
            public final void run() {
                MsgContactActivity.this.refreshLayout.setRefreshing(true);
            }
        });
        // The list stays invisible until the handler renders the first successful result, which
        // sets it visible.
        this.recyclerView.setVisibility(View.INVISIBLE);
        this.page = 1;
        loadContacts();
    }

    void loadContacts() {
        // The page is copied into a final local so the reply is tagged with the page that was
        // requested, even if page changes before the reply arrives.
        final int requestPage = this.page;
        // Asks for the current user's page of 50. This size must equal the 50 the handler checks,
        // or paging would stop early or never stop.
        PersonalDataMgr.getInstance().getMutualFriends(new AsyncActionCallback() {
            public final void onResult(int code, Object data) {
                // The result is not touched here; it is wrapped in a message so the handler
                // applies it on its own thread.
                Message message = MsgContactActivity.this.handler.obtainMessage(1);
                message.arg1 = code;
                message.arg2 = requestPage;
                message.obj = data;
                MsgContactActivity.this.handler.sendMessage(message);
            }
        }, AccountManager.getInstance().getUid(), requestPage, 50);
    }

}
