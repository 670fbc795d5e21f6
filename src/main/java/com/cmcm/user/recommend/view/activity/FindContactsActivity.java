/*
 * Shows a phone-contacts screen whose single contactList mixes header rows (viewType 0), contacts
 * returned by RecommendPresenter (viewType 1) and invitable phone contacts from ContactsManager
 * (viewType 2), all rendered by ContactsAdapter. onCreate starts a timer-driven progress
 * animation, uploads contacts in the background when a sync is needed, and then loads the
 * recommended list. handleRecommendContactsOnUI fills the first section and requests the first
 * invite page, whose callback stops the progress and shows the empty view if nothing was added.
 * Later invite pages load on pull-up through loadInviteContacts, with syncState keeping requests
 * from overlapping. Follow events from EventBus update shown items, and tracer events are reported
 * at creation and destruction.
 */
package com.cmcm.user.recommend.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.common.run.BackgroundThreadPool;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.recommend.model.ContactsManager;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.cmcm.user.recommend.view.adapter.ContactsAdapter;
import com.cmcm.util.PermissionUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FindContactsActivity extends BaseActivity {
    private static final String TAG = FindContactsActivity.class.getCanonicalName();
    private ActCustomTitleLayout titleLayout = null;

    PullToRefreshListView contactsListView = null;
    ViewGroup loadingLayout = null;
    ViewGroup emptyLayout = null;
    ProgressBar progressBar = null;
    TextView noContactText;

    ContactsAdapter contactsAdapter = null;
    /**
     * The last list received from the presenter; onStop hands it to the presenter's weak cache
     * when it is non-empty.
     */
    List<RecContactBO> recommendedContacts = null;
    /**
     * Keys are contact name plus country-formatted phone of every recommended contact; the values
     * are always 0, only the keys matter. It stays null until a non-empty recommended list
     * arrives, and invite rows whose key is present are skipped.
     */
    Map<String, Integer> contactKeyMap = null;
    /**
     * Backing list of the adapter, so every change here needs notifyDataSetChanged on the main
     * thread to show up.
     */
    List<RecContactBO> contactList = new ArrayList<>();
    /**
     * Recommended contacts by uid; used to skip uids already added and to find the item a follow
     * event refers to.
     */
    Map<String, RecContactBO> recContactMap = new HashMap<>();
    Timer progressTimer = null;
    /**
     * Offset passed to getRecContacts, advanced by 20 per request whatever the page size, so
     * requests go 0, 20, 40 and so on.
     */
    int pageOffset = 0;
    private int source = 0;

    /**
     * Only 0, 1 and 3 are assigned. 3 blocks a second invite request while one runs, and 0 makes a
     * pull-up do nothing until the first page has loaded.
     */
    int syncState = 0;// 0: init, 1: loaded, 3: loading

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // EventBus register throws if the subscriber is already registered, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText()
                .setTitleText(getString(R.string.phone_contacts));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentId) {
                switch (componentId) {
                // Component id 2 closes the screen with its animation; any other id is ignored.
                case 2:
                    finishActWithAnim();
                    break;
                }
            }

        });
        contactsListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_list);
        contactsListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    // Pull-down does nothing; only pull-up loads more rows.
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Not a first call, so no header and no callback; loadInviteContacts
                        // completes the refresh itself.
                        loadInviteContacts(false, null);
                    }
                });

        contactsListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Set when the last row shows and cleared by the next onScroll call below, so the
                // adapter sees true only while the list rests at its end.
                contactsAdapter.isPositionInItem = true;
            }
        });

        contactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                contactsAdapter.isPositionInItem = false;
            }
        });

        loadingLayout = (ViewGroup) findViewById(R.id.layout_loading);
        progressBar = (ProgressBar) findViewById(R.id.bar_loading);
        emptyLayout = (ViewGroup) findViewById(R.id.layout_empty_contact);
        noContactText = (TextView) findViewById(R.id.no_contact_tv);

        contactsAdapter = new ContactsAdapter(contactList, this);
        contactsListView.setAdapter(contactsAdapter);
        // Posting defers this until onCreate returns. The loading layout is only shown when the
        // presenter's weak cache is missing, collected or empty.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                WeakReference<List<RecContactBO>> ref = RecommendPresenter.getInstance().contactCache;
                if (ref == null || ref.get() == null || ref.get().isEmpty()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                // Cancels any earlier timer so two timers never drive the bar at once.
                resetProgress();
                progressTimer = new Timer();
                // Ticks every 100 ms after 50 ms on the Timer thread and hops to the UI thread to
                // touch the bar. From 0 it adds 5 per tick to reach 50 after 10 ticks, then 2 per
                // tick to reach 80 after 15 more, about 2.5 s in all, and then stays at 80 until
                // resetProgress.
                progressTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        MainThreadHandler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int progress = progressBar.getProgress();
                                if (progress < 50) {
                                    progressBar.setProgress(progress + 5);
                                } else if (progress < 80) {
                                    progressBar.setProgress(progress + 2);
                                }
                            }
                        });
                    }
                }, 50, 100);
            }
        });

        if (RecommendPresenter.isContactsSyncNeeded()) {
            BackgroundThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    boolean allOrLatest = false;
                    // Timestamp of the last contacts upload for the current uid; 0 means none,
                    // which makes allOrLatest true and asks for a full upload instead of one since
                    // that time.
                    final long timeStamp = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getContactsLatestUpdateTimestamp(AccountManager.getInstance().getUid());
                    allOrLatest = timeStamp == 0;
                    RecommendPresenter.getInstance().uploadContacts2(allOrLatest, timeStamp, new AsyncActionCallback() {
                        @Override
                        public void onResult(final int result, final Object objParam) {
                            // Each view change is posted to the main thread rather than done in
                            // the callback.
                            if (result == AsyncActionCallback.RESULT_OK) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A non-null upload result is used as the recommended list
                                        // directly; otherwise the list is fetched separately.
                                        if (objParam != null) {
                                            List<RecContactBO> result = ((List<RecContactBO>) objParam);
                                            handleRecommendContactsOnUI(result);
                                        } else {
                                            loadRecommendContacts();
                                        }
                                    }
                                });

                            } else if (result == AsyncActionCallback.RESULT_FAILED) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed upload still loads recommendations.
                                        loadRecommendContacts();
                                    }
                                });
                            } else if (result == AsyncActionCallback.RESULT_LOADING) {
                                // An in-progress report is ignored; a later result drives the
                                // screen.
                                return;
                            } else if (result == AsyncActionCallback.RESULT_PERMISSION_REFUSE) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (emptyLayout != null) {
                                            emptyLayout.setVisibility(View.VISIBLE);
                                        }
                                        if (loadingLayout != null) {
                                            loadingLayout.setVisibility(View.GONE);
                                        }
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        // Shows the no-permission text in the empty layout in
                                        // place of the list.
                                        noContactText.setText(getResources().getString(R.string.no_permission_contacts));
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            // No sync is needed, so recommendations load at once.
            loadRecommendContacts();
        }
        // Read before reportExposure(true), which includes the source in its event.
        source = getIntent().getIntExtra("source", 0);
        reportExposure(true);
    }

    @Override
    public void onRestart() {
        super.onRestart();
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
        //更新页面数据到缓存
        if (null != recommendedContacts && recommendedContacts.size() != 0) {
            RecommendPresenter.getInstance().contactCache = new WeakReference<>(recommendedContacts);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so it no longer posts progress updates once the screen is gone.
        resetProgress();
        // Number of recommended rows added, or 0 when the adapter was never created.
        int did = 0;
        if(contactsAdapter != null){
            did = contactsAdapter.dividerPosition ;
        }
        new BaseTracerImpl("shorts_recon_list_sh")
                .set("kid",did).report();
        // Reports follow and invite counts collected by the adapter during this visit.
        reportExposure(false);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * greenrobot EventBus delivers to onEventMainThread methods on the main thread. Only
     * recommended contacts, which are in recContactMap, get their followed flag updated; invite
     * rows are unaffected.
     */
    public void onEventMainThread(FollowAdapter.ItemValue itemValue) {
        if (itemValue != null) {
            if (recContactMap.containsKey(itemValue.uid)) {
                RecContactBO recContactBO = recContactMap.get(itemValue.uid);
                recContactBO.isFollowed = itemValue.followed;
                contactsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and cancels the timer; purge drops cancelled tasks and the null lets onCreate
     * start a fresh timer. It touches the bar, so call it on the main thread.
     */
    final void resetProgress() {
        progressBar.setProgress(0);
        if (null != progressTimer) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    final void loadRecommendContacts() {
        RecommendPresenter.getInstance().loadRecContacts(new AsyncActionCallback() {
            @Override
            public void onResult(final int result, final Object objParam) {
                if (result == AsyncActionCallback.RESULT_OK) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // objParam may be null; handleRecommendContactsOnUI then just drops
                            // its header.
                            List<RecContactBO> result = ((List<RecContactBO>) objParam);
                            handleRecommendContactsOnUI(result);
                        }
                    });
                } else if (result == AsyncActionCallback.RESULT_FAILED) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the empty layout is shown and no invite rows are
                            // requested on this path.
                            showToast(R.string.connect_failure);
                            if (emptyLayout != null) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }

                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.GONE);
                            }

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                        }
                    });
                } else if (result == AsyncActionCallback.RESULT_LOADING) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps the loading layout visible while the presenter is still
                            // working.
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends the first section: a header, then each recommended contact whose uid is not already
     * listed. Example: a result of A and B, both new, adds header, A, B and sets dividerPosition
     * to 2; a null or empty result adds nothing. It then always asks for the first invite page.
     */
    private void handleRecommendContactsOnUI(List<RecContactBO> result) {
        recommendedContacts = result;
        RecContactBO contactBO = new RecContactBO();
        contactBO.viewType = 0;
        contactBO.hint = getString(R.string.friends_on_liveme);
        contactList.add(contactBO);
        int position = 0;

        if (recommendedContacts != null && recommendedContacts.size() != 0) {
            contactKeyMap = new HashMap<>();
            for (RecContactBO recContactBO : recommendedContacts) {
                if (!recContactMap.containsKey(recContactBO.uid)) {
                    recContactBO.viewType = 1;
                    contactList.add(recContactBO);
                    recContactMap.put(recContactBO.uid, recContactBO);
                    position++;
                }
                // While no contact has been added yet the header is taken out again, so a result
                // of only already-listed uids leaves no header.
                if (position == 0) {
                    contactList.remove(contactBO);
                }
                // Done for every recommended contact, even skipped ones, so the invite section can
                // leave out the same person.
                contactKeyMap.put(recContactBO.contactName + ContactsManager.formatWithCountryCode(recContactBO.countryCode, recContactBO.phone), 0);
            }
            // The adapter uses this count of added recommended rows; onDestroy also reports it.
            contactsAdapter.dividerPosition = position;
            loadingLayout.setVisibility(View.GONE);

        } else {
            // Nothing recommended, so the header added above is removed.
            contactList.remove(contactBO);
        }
        contactsAdapter.notifyDataSetChanged();

        // The callback runs on the first invite page's result: it resets the progress, hides
        // loading, and shows the empty view when no rows at all were added.
        loadInviteContacts(true, new AsyncActionCallback() {
            @Override
            public void onResult(final int result, final Object objParam) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetProgress();
                        loadingLayout.setVisibility(View.GONE);
                        if (contactList.size() == 0) {
                            if (emptyLayout != null) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }

                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.GONE);
                            }

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * isFirstInvoke adds an invite header and reports to callback; otherwise it is a pull-up that
     * must end with onRefreshComplete. While a request runs (syncState 3) a first call is dropped
     * and a pull-up only completes its refresh.
     */
    private void loadInviteContacts(final boolean isFirstInvoke, final AsyncActionCallback callback) {
        if (syncState == 3) {
            if (!isFirstInvoke) {
                contactsListView.onRefreshComplete();
            }
        } else {
            // A pull-up before the first page (syncState 0) falls to the else branch and only
            // completes the refresh.
            if (isFirstInvoke || (!isFirstInvoke && syncState != 0)) {
                syncState = 3;
                BackgroundThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Fetched on a background thread; the rows are added to contactList only
                        // after posting back to the main thread.
                        final ArrayList<RecContactBO> invites = ContactsManager.getInstance().getRecContacts(pageOffset);
                        pageOffset = pageOffset + 20;
                        final ArrayList<RecContactBO> finalInvites = invites;
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RecContactBO contactBO = null;
                                boolean hasAdd = false;
                                // Only the first page gets the invite header.
                                if(isFirstInvoke) {
                                    contactBO = new RecContactBO();
                                    contactBO.viewType = 0;
                                    contactBO.hint = getString(R.string.invite_friends);
                                    contactList.add(contactBO);
                                }
                                if (finalInvites != null && finalInvites.size() != 0) {
                                    for (RecContactBO recContactBO : finalInvites) {
                                        // Skips invite contacts whose name plus formatted phone
                                        // matches a recommended contact; with contactKeyMap still
                                        // null every invite is added.
                                        if (contactKeyMap == null || !contactKeyMap.containsKey(recContactBO.contactName + ContactsManager.formatWithCountryCode(recContactBO.countryCode, recContactBO.phone))) {
                                            recContactBO.viewType = 2;
                                            contactList.add(recContactBO);
                                            hasAdd = true;
                                        }
                                    }

                                    // The header is dropped when dedupe left nothing under it.
                                    if (isFirstInvoke && !hasAdd && contactBO != null) {
                                        contactList.remove(contactBO);
                                    }
                                    // Whether rows were added or not, a first call reports
                                    // RESULT_OK to the callback and a pull-up ends its refresh.
                                    if(hasAdd){
                                        if(isFirstInvoke){
                                            if (null != callback) {
                                                callback.onResult(AsyncActionCallback.RESULT_OK, null);
                                            }
                                        }else{
                                            contactsListView.onRefreshComplete();
                                        }
                                    }else{
                                        if(isFirstInvoke){
                                            if (null != callback) {
                                                callback.onResult(AsyncActionCallback.RESULT_OK, null);
                                            }
                                        }else{
                                            contactsListView.onRefreshComplete();
                                        }
                                    }
                                } else {
                                    // On a pull-up contactBO is null, so this removes nothing; an
                                    // empty pull-up page only shows the empty view if the whole
                                    // list is empty.
                                    contactList.remove(contactBO);
                                    if(isFirstInvoke){
                                        if (null != callback) {
                                            callback.onResult(AsyncActionCallback.RESULT_OK, null);
                                        }
                                    }else{
                                        if (contactList.size() == 0) {
                                            if (emptyLayout != null) {
                                                emptyLayout.setVisibility(View.VISIBLE);
                                            }

                                            if (loadingLayout != null) {
                                                loadingLayout.setVisibility(View.GONE);
                                            }

                                            if (progressBar != null) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                        contactsListView.onRefreshComplete();
                                    }
                                }
                                contactsAdapter.notifyDataSetChanged();
                                // Set after the rows are in, allowing the next pull-up to fetch
                                // the following page.
                                syncState = 1;
                            }
                        });
                    }
                });
            } else {
                contactsListView.onRefreshComplete();
            }
        }
    }

    /**
     * Launches with source 0.
     */
    public static void start(Context activity) {
        start(activity, 0);
    }

    /**
     * A null context is ignored. The source extra is read back in onCreate and sent with the
     * tracer events, and the launch goes through PermissionUtil with the contacts permissions.
     */
    public static void start(Context activity, int source) {
        if (activity == null) return;
        Intent intent = BaseActivity.getBaseIntent(activity, FindContactsActivity.class);
        intent.putExtra("source", source);

        PermissionUtil.startActivityWithPermissions(activity, intent, PermissionUtil.contactsPermissions);
    }

    /**
     * With true, reports one event with actiontype 1. With false, reports up to two actiontype 2
     * events: the followed count (action 1) if anyone was followed and the invited count (action
     * 2) if anyone was invited, returning early when no one was invited.
     */
    private void reportExposure(final boolean isFirstInvoke){
        BaseTracer baseTracer;

        if(isFirstInvoke){
            baseTracer = new BaseTracerImpl("shorts_followsuggest_friends").set("actiontype", "1").set("relation", 2).set("action", 0).set("result", 0).set("source", source + "");
        }else{
            if(contactsAdapter.followedIds.size() > 0) {
                new BaseTracerImpl("shorts_followsuggest_friends").set("actiontype", "2").set("relation", 2).set("action", 1).set("result", contactsAdapter.followedIds.size()).set("source", source + "").report();
            }
            if(contactsAdapter.invitedIds.size() > 0) {
                baseTracer = new BaseTracerImpl("shorts_followsuggest_friends").set("actiontype", "2").set("relation", 2).set("action", 2).set("result", contactsAdapter.invitedIds.size()).set("source", source + "");
            }else{
                return;
            }
        }
        // Only reached when baseTracer was assigned in one of the branches above.
        baseTracer.report();
    }
}
