/*
 * Shows a paged list of suggested friends that loads more when pulled up, with an invite header,
 * and reports visits, follows and invites through tracers. onCreate wires the title, invite views
 * and list, then requests the first page. Each page comes back through the loadFriends callback,
 * is handed to the main thread, deduplicated by uid into friends and friendsById, and shown
 * through the adapter that shares that list. An empty or failed page schedules a
 * DelayedRefreshTask. EventBus follow events update the matching entry, and onStop gives recData,
 * whose friends list is the shown list, to the presenter as a weak cache.
 */
package com.cmcm.user.recommend.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendBO;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendData;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.cmcm.user.recommend.view.adapter.FbFriendAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindFacebookActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = FindFacebookActivity.class.getCanonicalName();

    private ActCustomTitleLayout titleLayout = null;

    View headerView = null;
    private ViewGroup headerInviteLayout = null;
    /**
     * Package-private so DelayedRefreshTask can make it visible when the first load brings back no
     * friends.
     */
    ViewGroup inviteLayout = null;
    private TextView inviteText = null;
    TextView recommendHint = null;

    /**
     * Package-private so DelayedRefreshTask can end its refresh state when a later load brings
     * back nothing.
     */
    PullToRefreshListView friendList = null;
    /**
     * Its friends field is pointed at the friends list in onCreate and its page is set after each
     * response, so the object cached in onStop carries both the loaded rows and the paging state.
     */
    RecFbFriendData recData = new RecFbFriendData();
    List<RecFbFriendBO> friends = new ArrayList<>();
    /**
     * Index of friends by uid: a uid already here is skipped when a page is merged, and follow
     * events find their row through it.
     */
    Map<String, RecFbFriendBO> friendsById = new HashMap<>();
    FbFriendAdapter adapter = null;
    /**
     * Page number sent with the next request; it starts at 1 and is updated after each response in
     * loadFriends.
     */
    int page = 1;
    /**
     * Set from each response's more flag; once false, pulling up no longer requests anything and
     * only ends the refresh after a delay.
     */
    boolean hasMore = true;
    /**
     * Read from the "source" intent extra and sent with every tracking report.
     */
    private int source = 0;
    /**
     * Counts taps on either invite view; it is reported on exit only when above zero.
     */
    private int inviteCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_facebook);
        // Registration lets onEventMainThread receive follow events, and the check skips
        // registering the same subscriber a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.facebook_friends));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public final void onComponentClick(byte componentId) {
                // Only component id 2 closes the screen; every other id is ignored.
                switch (componentId) {
                    case 2:
                        finishActWithAnim();
                        break;
                    default:
                        break;
                }
            }
        });

        inviteLayout = (ViewGroup) findViewById(R.id.layout_invite);
        inviteText = (TextView) findViewById(R.id.txt_invite);
        inviteText.setOnClickListener(this);

        // Inflated without a parent because it is attached below as a list header, not to the
        // activity layout.
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_find_facebook_header, null);
        headerInviteLayout = (ViewGroup) headerView.findViewById(R.id.layout_facebook_invite);
        headerInviteLayout.setOnClickListener(this);
        recommendHint = (TextView) headerView.findViewById(R.id.txt_recommend_hint);

        friendList = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_friend_list);
        // Only pulling from the bottom is enabled, so pulling up is how the next page is
        // requested.
        friendList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Added before setAdapter below, which older Android versions require for list header
        // views.
        friendList.getRefreshableView().addHeaderView(headerView);
        friendList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public final void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public final void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no more pages, the refresh state is still ended 500 ms later so the loading
                // indicator does not stay up.
                if (hasMore) {
                    loadFriends(false);
                } else {
                    MainThreadHandler.postDelayed(new DelayedRefreshTask(FindFacebookActivity.this, false), 500);
                }
            }
        });
        friendList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

            }
        });
        friendList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // One list is shared by recData, the adapter and this activity, so rows added in
        // loadFriends reach both the cache and the adapter.
        recData.friends = friends;
        adapter = new FbFriendAdapter(friends, this);
        friendList.setAdapter(adapter);

        loadFriends(true);
        // Read after the first request starts but before reportTracking, which sends it.
        source = getIntent().getIntExtra("source", 0);
        reportTracking(true);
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
        // With no friends loaded nothing is cached, so any earlier cache in the presenter stays as
        // it was.
        if (friends.size() != 0) {
            // keep the loaded friends in the presenter as a weak cache
            RecommendPresenter presenter = RecommendPresenter.getInstance();
            RecFbFriendData data = recData;
            if (data == null || !(data instanceof RecFbFriendData)) {
                throw new IllegalArgumentException("illegal argument");
            }
            // Held weakly, so the presenter's copy can be collected once nothing else refers to
            // this data.
            presenter.fbFriendCache = new WeakReference<>(data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The count is 0 if onCreate never created the adapter.
        int showCount = adapter != null ? adapter.getCount() : 0;
        new BaseTracerImpl("shorts_refb_list_sh")
                .set("kid", showCount)
                .report();
        // Sends the exit reports for follows and invites made on this screen.
        reportTracking(false);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header row and the bottom invite text share one action: reset the bind state,
            // count the invite for the exit report and log a click.
            case R.id.layout_facebook_invite:
            case R.id.txt_invite:
                FacebookBindPresenter.releaseState();
                inviteCount++;
                new BaseTracerCacheImpl("shorts_refb_list_cl")
                        .set("kid", "3")
                        .report();
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for follow changes; only uids already loaded here are
     * updated. For example, an event with followed true for a loaded uid sets that row's
     * isFollowed and redraws the list.
     */
    public void onEventMainThread(FollowAdapter.ItemValue evt) {
        if (evt == null) {
            return;
        }

        if (friendsById.containsKey(evt.uid)) {
            friendsById.get(evt.uid).isFollowed = evt.followed;
            adapter.notifyDataSetChanged();
        }
    }

    private void loadFriends(final boolean isInit) {
        // Requests page `page` with 30 rows. The callback is not assumed to run on the main
        // thread, so results are posted to MainThreadHandler before lists or views are touched.
        // errCode 1 carries data, errCode 2 only ends the loading state after 500 ms, and any
        // other code does nothing.
        RecommendPresenter.getInstance().loadFbFriends(30, page, true, new AsyncActionCallback() {
            @Override
            public final void onResult(final int errCode, final Object result) {
                if (errCode == 1) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (result != null && result instanceof RecFbFriendData) {
                                RecFbFriendData tempData = (RecFbFriendData) result;
                                List<RecFbFriendBO> tempFriends = tempData.friends;
                                // Without a more flag, the response's page string becomes the next
                                // page and must parse as a decimal number. With the flag, hasMore
                                // follows it and page advances. Example: page 1 with more "1"
                                // gives page 2 and hasMore true; more "0" gives page 2 and hasMore
                                // false.
                                if (TextUtils.isEmpty(tempData.more)) {
                                    page = Integer.parseInt(tempData.page);
                                } else {
                                    hasMore = tempData.more.equals("1");
                                    page++;
                                }
                                // Kept as a string in recData so the cached data records the next
                                // page to load.
                                recData.page = "" + page;

                                // Paging has already been updated above. The delayed task then
                                // shows the invite layout on the first load or ends the pull on a
                                // later one, and the header stays as it was.
                                if (tempFriends == null || tempFriends.size() == 0) {
                                    MainThreadHandler.postDelayed(new DelayedRefreshTask(FindFacebookActivity.this, isInit), 500);
                                    return;
                                }

                                // Merges rows in server order and keeps the first row for each
                                // uid; if page 2 repeats a uid from page 1, the repeat is dropped.
                                for (int i = 0; i < tempFriends.size(); ++i) {
                                    if (!friendsById.containsKey(tempFriends.get(i).uid)) {
                                        friends.add(tempFriends.get(i));
                                        friendsById.put(tempFriends.get(i).uid, tempFriends.get(i));
                                    }
                                }

                                if (recommendHint.getVisibility() != View.VISIBLE) {
                                    recommendHint.setVisibility(View.VISIBLE);
                                }
                                // The header appears only after the first non-empty page has been
                                // merged.
                                headerView.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                                friendList.onRefreshComplete();
                            } else {
                                // A success code whose result is not friend data is treated like
                                // an empty page.
                                MainThreadHandler.postDelayed(new DelayedRefreshTask(FindFacebookActivity.this, isInit), 500);
                            }
                        }
                    });
                } else if (errCode == 2) {
                    MainThreadHandler.postDelayed(new DelayedRefreshTask(FindFacebookActivity.this, isInit), 500);
                }
            }
        });
    }

    public static void start(Context context) {
        startWithSource(context, 0);
    }

    /**
     * A null context is ignored; source travels as the "source" extra that onCreate reads, with 0
     * as the default.
     */
    public static void startWithSource(Context context, int source) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, FindFacebookActivity.class);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    /**
     * On entry one visit event is sent. On exit a follow event carrying the number of followed
     * uids and a separate invite event carrying the invite tap count are each sent only when that
     * count is above zero.
     */
    private void reportTracking(boolean enter) {
        if (enter) {
            BaseTracer tracer = new BaseTracerImpl("shorts_followsuggest_friends")
                    .set("actiontype", "1")
                    .set("relation", 1)
                    .set("action", 0)
                    .set("result", 0)
                    .set("source", "" + source);
            tracer.report();
        } else {
            if (adapter.followedUids.size() > 0) {
                BaseTracer tracerFollow = new BaseTracerImpl("shorts_followsuggest_friends")
                        .set("actiontype", "2")
                        .set("relation", 1)
                        .set("action", 1)
                        .set("result", adapter.followedUids.size())
                        .set("source", "" + source);
                tracerFollow.report();
            }

            if (inviteCount > 0) {
                BaseTracer tracerInvite = new BaseTracerImpl("shorts_followsuggest_friends")
                        .set("actiontype", "2")
                        .set("relation", 1)
                        .set("action", 1)
                        .set("result", inviteCount)
                        .set("source", "" + source);
                tracerInvite.report();
            }
        }
    }
}
