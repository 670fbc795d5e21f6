/*
 * Runs a three-tab search screen for users, topics and music, where one text field drives the
 * search on whichever result page is current. Each edit of the field and each change of tab calls
 * performSearch. That method clears the current page's lists, then does one of two things.
 * Offline, it feeds a null first-page result back through the presenter's callback. Online, it
 * posts a delayed search task to the presenter's handler. Results come back through the
 * SearchViewCallback methods, which pick the child page by its type string and update its loading,
 * no-result and load-more state. keyword, searchType and currentFra are state shared with the
 * child pages and with those callbacks.
 */
package com.cmcm.discovery.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.battle.LaunchBattleAct;
import com.cmcm.discovery.adapter.DiscoverySearchAdapter;
import com.cmcm.discovery.message.bean.DiscoverySearchResult;
import com.cmcm.discovery.presenter.DiscoverySearchPresenter;
import com.cmcm.discovery.presenter.DiscoverySearchPresenter$2;
import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;
import com.cmcm.syncfriends.InviteFriendsActivity;
import com.cmcm.user.SearchActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class DiscoverySearchFra extends BaseFra
        implements View.OnClickListener, DiscoverySearchPresenter.SearchViewCallback {
    /**
     * Created in onCreate with this fragment as its callback. Child pages use it to request
     * further pages, and onDestroyView empties its handler.
     */
    DiscoverySearchPresenter presenter;

    EditText searchEdit;
    /**
     * Visible only while the field holds text. Tapping it empties the field, and that edit runs a
     * fresh search through the text watcher.
     */
    View clearButton;

    /**
     * Tab labels in pager order. Their count is the number of pages the adapter reports.
     */
    private String[] tabTitles;
    private SmartTabLayout tabLayout;
    private DiscoverySearchResultFra userFra;
    DiscoverySearchResultFra titleFra;
    DiscoverySearchResultFra musicFra;
    /**
     * Pages in tab order: user, title, music. An index here must match tabTitles and the hint
     * switch in onPageSelected.
     */
    List<DiscoverySearchResultFra> fragments;
    /**
     * The page that performSearch fills. It starts as userFra and changes only when a different
     * tab is selected.
     */
    DiscoverySearchResultFra currentFra;
    String keyword;//search keyword
    String searchType;//search type,default search user
    private View rootView;

    public static DiscoverySearchFra newInstance() {
        DiscoverySearchFra fra = new DiscoverySearchFra();
        return fra;
    }

    /**
     * Builds the three result pages and their list before any view exists, so the pager adapter
     * and the callbacks always find them. The screen starts on the user tab.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DiscoverySearchPresenter(this);
        tabTitles = new String[] {
                getContext().getResources().getString(R.string.search_users),
                getContext().getResources().getString(R.string.search_topic),
                getContext().getResources().getString(R.string.search_music)
        };
        // These type strings must match the ones compared in the callbacks and in onPageSelected.
        userFra = DiscoverySearchResultFra.newInstance("user");
        titleFra = DiscoverySearchResultFra.newInstance("title");
        musicFra = DiscoverySearchResultFra.newInstance("music");
        fragments = new ArrayList<>();
        fragments.add(userFra);
        fragments.add(titleFra);
        fragments.add(musicFra);
        currentFra = userFra;
        searchType = "user";
    }

    @Nullable
    @Override public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_discover_search, container, false);
        rootView.findViewById(R.id.search_cancel).setOnClickListener(this);
        clearButton= rootView.findViewById(R.id.search_delete);
        clearButton.setOnClickListener(this);
        FrameLayout jumpToFriend = (FrameLayout) rootView.findViewById(R.id.jump_to_friend);
        jumpToFriend.setOnClickListener(this);

        searchEdit = (EditText) rootView.findViewById(R.id.search_edit);

        tabLayout = (SmartTabLayout) rootView.findViewById(R.id.search_tab);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.mViewPager);
        // Uses the child fragment manager, so each result page can reach this fragment through
        // getParentFragment.
        MyPagerAdapter adapter = new MyPagerAdapter (getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps all three pages and their adapters alive while the user swipes
        // between tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setViewPager(viewPager);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //empty impl
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit stores the trimmed text as keyword and searches the current type.
            // performSearch skips the call when this page has already searched that same keyword.
            @Override public void afterTextChanged(Editable s) {
                try {
                    keyword = s.toString().trim();
                } catch (Exception e) {
                    e.printStackTrace();
                    keyword = "";
                }
                performSearch(searchType);
                // Uses the untrimmed length. A field holding only spaces still shows the clear
                // button, even though keyword is then empty.
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // A logged-out user who focuses the field loses focus and is sent to login instead
                // of searching. The cast requires the host activity to be a SearchActivity.
                if (hasFocus && !AccountManager.getInstance().isLoggedIn()) {
                    searchEdit.clearFocus();
                    ((SearchActivity) act).showSearchFragment();
                    LoginMainActivity.startWithParam(getActivity(), 0, 1);
                }
            }
        });
        // Any editor action, such as the keyboard's search key, only hides the keyboard. The
        // search itself already runs on each edit.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                act.hideSoftInput();
                return true;
            }
        });
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Sets the field hint to match the selected tab's position.
                switch (position) {
                    case 0:
                        searchEdit.setHint(act.getResources().getString(R.string.search_name_id));
                        break;
                    case 1:
                        searchEdit.setHint(act.getResources().getString(R.string.search_tag));
                        break;
                    case 2:
                        searchEdit.setHint(act.getResources().getString(R.string.search_musical));
                        break;
                    default:
                        break;
                }

                // Selecting the page that is already current changes nothing else. Otherwise the
                // type follows from the page: position 2 gives musicFra and "music", and that page
                // is then searched with the current keyword.
                if (currentFra==fragments.get(position)) return;
                currentFra=fragments.get(position);
                searchType=(currentFra==titleFra?"title":(currentFra==musicFra?"music":"user"));
                performSearch(searchType);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return rootView;
    }

    /**
     * Starts a first-page search of keyword on currentFra, passing searchType on to the offline
     * callback and the search task. It returns early when this page has already searched the same
     * keyword, so switching back to a tab does not fetch again. TextUtils.equals treats two nulls
     * as equal.
     */
    final void performSearch(String searchType) {
        if(TextUtils.equals(currentFra.lastKeyword, keyword) && currentFra.searched) return;
        // Resets paging to 1 and shows the spinner. Showing the spinner also hides the no-result
        // view.
        currentFra.page = 1;
        currentFra.setLoadingVisible(true);
        //清除所有数据
        if (currentFra != null) {
            // Empties all three lists and notifies the adapter, so the page shows blank while the
            // new query runs.
            DiscoverySearchAdapter adapter = currentFra.adapter;
            if (adapter != null) {
                if(adapter.userList != null && adapter.userList.size() > 0){
                    adapter.userList.clear();
                }
                if(adapter.topicList != null && adapter.topicList.size() > 0){
                    adapter.topicList.clear();
                }
                if(adapter.musicList != null && adapter.musicList.size() > 0){
                    adapter.musicList.clear();
                }
                adapter.notifyDataSetChanged();
            }
        }
        if (presenter != null) {
            // When offline, the callback gets a null page-1 result. That hides the spinner and
            // clears the page through setResult(null). It also shows no-result whenever keyword is
            // not empty.
            if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
                if (presenter.callback != null) {
                    presenter.callback.onSearchPageResult(null, searchType, 1);
                }
            } else {
                // Hands the keyword to the presenter and logs a discover action and the search
                // term before scheduling the search.
                presenter.keyword = keyword;
                new BaseTracerImpl("shorts_discover_action").set("action", 2).set("activityid", "").report();
                new BaseTracerImpl("shorts_search_content").set("search", keyword).report();
                // run the search after a short delay
                DiscoverySearchPresenter$2 searchTask =
                        new DiscoverySearchPresenter$2(presenter, keyword, searchType, keyword);
                // Waits 200 ms before running. onDestroyView removes every pending callback on
                // this handler, so a task that has not run yet is dropped with the view.
                presenter.handler.postDelayed(searchTask, 200L);
            }
            // Recorded both online and offline. A repeat of the same keyword is skipped only once
            // the page's searched flag is also set.
            currentFra.lastKeyword=keyword;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        act.hideSoftInput();
    }

    @Override public void onResume() {
        super.onResume();
        // Focuses the field and opens the keyboard only when this fragment is visible.
        if (isVisible()) {
            searchEdit.setFocusable(true);
            searchEdit.requestFocus();
            act.showSoftInput(searchEdit);
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            if (presenter.handler != null) {
                // Drops any delayed search task still waiting, so none runs after the views are
                // gone.
                presenter.handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Cancel hides the keyboard and asks the host SearchActivity to switch back to its
            // discover fragment.
            case R.id.search_cancel:
                searchEdit.clearFocus();
                act.hideSoftInput();
                ((SearchActivity) act).showDiscoverFragment();
                break;
            case R.id.search_delete:
                // Clearing the text fires afterTextChanged, which searches the empty keyword and
                // hides the clear button.
                searchEdit.setText("");
                break;
            case R.id.jump_to_friend:
                // Opening invite-friends needs a logged-in user; otherwise the login screen opens
                // instead.
                if(AccountManager.getInstance().isLoggedIn()){
                    InviteFriendsActivity.start(getContext(), 2);
                }else{
                    LoginMainActivity.startWithParam(getContext(), 0, 1);
                }
                break;
            case R.id.search_back:
                act.finishActWithAnim();
                new BaseTracerImpl("shorts_discover_action").set("action", 3).report();
                break;
            case R.id.search_start_battle:
                new BaseTracerImpl("shorts_discover_action").set("action", 4).report();
                if(AccountManager.getInstance().isLoggedIn()){
                    LaunchBattleAct.start(act);
                }else{
                    LoginMainActivity.startWithParam(getContext(), 0, 1);
                }
                break;
        }
    }

    @Override
    public final void onSearchResult(DiscoverySearchResult result, String type) {
        if ("user".equals(type) && userFra != null) {
            userFra.setLoadingMore(false);
            if (TextUtils.isEmpty(keyword)) {
                userFra.setLoadingVisible(false);
            }
            if (result == null || !TextUtils.isEmpty(keyword)) return;
            userFra.setResult(result, keyword, type);
            if (!userFra.searched) userFra.searched = true;
            userFra.setNoResultVisible(false);
        } else if ("title".equals(type) && titleFra != null) {
            titleFra.setLoadingMore(false);
            if (TextUtils.isEmpty(keyword)) {
                titleFra.setLoadingVisible(false);
            }
            if (result == null || !TextUtils.isEmpty(keyword)) return;
            titleFra.setLoadingVisible(false);
            titleFra.setResult(result, keyword, type);
            if (!titleFra.searched) titleFra.searched = true;
            titleFra.setNoResultVisible(false);
        }else if ("music".equals(type)&&musicFra!=null){
            musicFra.setLoadingMore(false);
            if(TextUtils.isEmpty(keyword)){
                musicFra.setLoadingVisible(false);
            }
            if(result == null || !TextUtils.isEmpty(keyword))return;
            musicFra.setLoadingVisible(false);
            musicFra.setResult(result,keyword,type);
            if (!musicFra.searched) musicFra.searched = true;
            musicFra.setNoResultVisible(false);
        }
    }

    /**
     * Handles one page of results, chosen by type. The spinner and load-more always stop first. A
     * non-null result with a non-empty keyword goes to the page and marks it searched. A null
     * page-1 result clears the page through setResult(null), which also sets hasMore to false.
     */
    @Override public final void onSearchPageResult(DiscoverySearchResult result, String type, int page) {
        if ("user".equals(type) && userFra != null) {
            userFra.setLoadingMore(false);
            userFra.setLoadingVisible(false);
            if (result == null || TextUtils.isEmpty(keyword)) {
                if (result == null && page == 1) userFra.setResult(null, keyword, type);
            } else {
                userFra.setResult(result, keyword, type);
                userFra.searched = true;
            }

            // Later pages and an empty keyword never show the no-result view, so only a fresh
            // query can show it.
            if (TextUtils.isEmpty(keyword) || page != 1) {
                userFra.setNoResultVisible(false);
                return;
            }

            // For example, page 1 for "abc" with a users list of size 0 shows no-result, while a
            // list of size 3 hides it.
            if (result == null || result.users == null || result.users.size() == 0) {
                userFra.setNoResultVisible(true);
            } else {
                userFra.setNoResultVisible(false);
            }
        } else if ("title".equals(type) && titleFra != null) {
            titleFra.setLoadingMore(false);
            titleFra.setLoadingVisible(false);
            if (result == null || TextUtils.isEmpty(keyword)) {
                if (result == null && page == 1) titleFra.setResult(null, keyword, type);
            } else {
                titleFra.setResult(result, keyword, type);
                titleFra.searched = true;
            }
            if (TextUtils.isEmpty(keyword) || page != 1) {
                titleFra.setNoResultVisible(false);
                return;
            }
            // The title tab judges emptiness by the topics list.
            if (result == null || result.topics == null || result.topics.size() == 0) {
                titleFra.setNoResultVisible(true);
            } else {
                titleFra.setNoResultVisible(false);
            }
        } else if ("music".equals(type) && musicFra != null) {
            musicFra.setLoadingMore(false);
            musicFra.setLoadingVisible(false);
            if (result == null || TextUtils.isEmpty(keyword)) {
                if (result == null && page == 1) musicFra.setResult(null, keyword, type);
            } else {
                musicFra.setResult(result, keyword, type);
                musicFra.searched = true;
            }
            if (TextUtils.isEmpty(keyword) || page != 1) {
                musicFra.setNoResultVisible(false);
                return;
            }
            // The music tab judges emptiness by the musics list.
            if (result == null || result.musics == null || result.musics.size() == 0) {
                musicFra.setNoResultVisible(true);
            } else {
                musicFra.setNoResultVisible(false);
            }
        }
    }

    @Override
    public final void onSearchDone(String type) {
        if ("user".equals(type) && userFra != null) {
            userFra.setLoadingMore(false);
        }
        if ("title".equals(type) && titleFra != null) {
            titleFra.setLoadingMore(false);
        }
        if ("music".equals(type) && musicFra != null) {
            musicFra.setLoadingMore(false);
        }
    }

    /**
     * Serves the pages built in onCreate. getItem, getCount and getPageTitle all index the same
     * three-entry order.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
