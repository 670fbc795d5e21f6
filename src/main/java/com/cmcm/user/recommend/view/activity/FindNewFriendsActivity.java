/*
 * Shows a list of suggested accounts fetched by a ReverseRelationMessage request, and lets the
 * user follow one through the adapter's listener or all of them through the follow button. The
 * fetched list is held in friends and shared by the adapter callbacks, the follow-all click, uid
 * collection and onDestroy. Each AnchorFriend's state field (set to 1 on follow, 0 on unfollow)
 * drives the allFollowed flag and the follow button's background. getUidsString refills three
 * section counters that reportTrace reads, so it runs before reportTrace(1) and reportTrace(3);
 * onDestroy refills them with followed friends only before the closing report.
 */
package com.cmcm.user.recommend.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.guide.message.ReverseRelationMessage;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.recommend.view.adapter.NewFriendsAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists suggested friends and lets the user follow them one by one or all at once.
 */
public class FindNewFriendsActivity extends BaseActivity implements View.OnClickListener {

    private ActCustomTitleLayout titleLayout = null;
    private PullToRefreshListView contactList = null;
    ViewGroup emptyLayout = null;
    TextView followButton = null;
    private TextView emptyHintText;
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    NewFriendsAdapter adapter = null;
    /**
     * Backs the list and is replaced by the fetched list on load, so it may hold entries that are
     * not AnchorFriend; every loop here skips those with instanceof.
     */
    List<Object> friends = new ArrayList<>();
    /**
     * True when no AnchorFriend in friends has state 0. It is recomputed after each single follow
     * or unfollow, set outright after a successful follow-all, and makes the follow button a no-op
     * while true.
     */
    boolean allFollowed = false;
    /**
     * Uids collected by the last call to {@link #getUidsString()}.
     */
    public List<String> followedUids = new ArrayList<>();
    /**
     * The section counters are filled by getUidsString (type 1, type 3, any other type) and
     * refilled by onDestroy (followed type 1, 3, 2); reportTrace reads them as sections 1, 2 and
     * 3.
     */
    private int sectionOneCount = 0;
    private int sectionTwoCount = 0;
    private int sectionThreeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_new_friends);
        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.friends_on_liveme));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentId) {
                switch (componentId) {
                    // On component id 2 the activity sets RESULT_OK before finishing, so a caller
                    // started through start() receives a result.
                    case 2:
                        setResult(RESULT_OK, new Intent());
                        finishActWithAnim();
                        break;
                }
            }
        });

        contactList = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_list);
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        });

        emptyLayout = (ViewGroup) findViewById(R.id.layout_empty_contact);
        emptyHintText = (TextView) findViewById(R.id.no_contact_tv);
        followButton = (TextView) findViewById(R.id.new_guide_follow);
        followButton.setOnClickListener(this);

        // The adapter starts with the same empty list instance; after loading, friends is
        // reassigned and the new list is handed over with setItems.
        adapter = new NewFriendsAdapter(friends, this);
        adapter.listener = new NewFriendsAdapter.ActionListener() {
            @Override
            public void onFollowed(int relationstate, int position) {
                setResult(RESULT_OK, new Intent());
                // Any failed cast or out-of-range position is swallowed, so the report and the
                // flag recomputation below still run.
                try {
                    ((AccountActionUtil.AnchorFriend) friends.get(position)).state = 1;
                } catch (Exception e) {

                }

                // A single follow is reported with the adapter's relationstate as the section.
                reportTrace(2, relationstate);

                // The per-user detail event is sent only when the position is in range, the item
                // is an AnchorFriend and its uid is non-empty.
                if(friends != null && friends.size() > position && friends.get(position) instanceof AccountActionUtil.AnchorFriend) {
                    String tUid = ((AccountActionUtil.AnchorFriend) friends.get(position)).ainfo.uid;
                    if (!TextUtils.isEmpty(tUid)) {
                        new BaseTracerImpl("shorts_followsuggest_detail").putInt("source", 6)
                                .putString("userid2", AccountManager.getInstance().getUid())
                                .putString("f_userid", tUid).report();
                    }
                }

                // Any AnchorFriend with state 0 clears the flag; a list without AnchorFriends
                // leaves it true. Example: states 1,0,1 give false, and following the middle one
                // makes them 1,1,1 and true.
                boolean tmpAllFollowed = true;

                for (int i = 0; i < friends.size(); i ++) {
                    Object item = friends.get(i);
                    if (item instanceof AccountActionUtil.AnchorFriend && ((AccountActionUtil.AnchorFriend) item).state == 0) {
                        tmpAllFollowed = false;
                    }
                }

                allFollowed = tmpAllFollowed;

                updateFollowButton();
            }

            @Override
            public void onUnfollowed(int position) {
                // Unfollow only sets state 0 and recomputes the flag; unlike onFollowed it sends
                // no report and sets no result.
                try {
                    ((AccountActionUtil.AnchorFriend) friends.get(position)).state = 0;
                } catch (Exception e) {

                }
                boolean tmpAllFollowed = true;

                for (int i = 0; i < friends.size(); i ++) {
                    Object item = friends.get(i);
                    if (item instanceof AccountActionUtil.AnchorFriend && ((AccountActionUtil.AnchorFriend) item).state == 0) {
                        tmpAllFollowed = false;
                    }
                }
                allFollowed = tmpAllFollowed;
                updateFollowButton();
            }
        };
        contactList.setAdapter(adapter);

        // The loading view stays up until the response callback hides it.
        showLoading();
        ReverseRelationMessage msg = new ReverseRelationMessage(new AsyncActionCallback() {
            @Override
            public void onResult(int code, final Object result) {
                // Only code 1 is handled; the work is posted to the main thread because it touches
                // views.
                if (code == 1) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            if (result != null) {
                                List list = (List) result;
                                // The raw result list replaces friends, so later follow callbacks,
                                // the follow-all loop and onDestroy all read this list.
                                friends = list;
                                // An empty result shows the empty layout and hides the follow
                                // button instead of filling the adapter.
                                if (list.size() <= 0) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    followButton.setVisibility(View.GONE);
                                } else {
                                    adapter.setItems(list);
                                    // Called for its side effects: it fills the section counters
                                    // and followedUids that reportTrace(1) needs right after.
                                    getUidsString();
                                    reportTrace(1, 0);
                                }
                            } else {
                                // A null result shows the empty layout and clears whatever list
                                // friends held before.
                                emptyLayout.setVisibility(View.VISIBLE);
                                followButton.setVisibility(View.GONE);
                                friends.clear();
                            }
                        }
                    });

                }
            }
        }, 2);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Request code 701 lets the calling activity pick this screen's result out in its
     * onActivityResult.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, FindNewFriendsActivity.class);
        activity.startActivityForResult(intent, 701);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_guide_follow:
                // Nothing happens when everything is already followed, or when getUidsString finds
                // no AnchorFriend and returns an empty string.
                if (allFollowed) {
                    return;
                }
                // Besides building the comma-joined uids, this refreshes the counters and
                // followedUids that the success path reports.
                String uidsString = getUidsString();
                if (TextUtils.isEmpty(uidsString)) {
                    return;
                }
                showLoading();
                // All collected uids go in one follow request.
                AccountActionUtil.follow(true, uidsString, new AsyncActionCallback() {
                    @Override
                    public void onResult(final int code, final Object result) {
                        // The callback is moved to the main thread before the loading view, toast
                        // and adapter are touched.
                        MainThreadHandler.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (code == 1) {
                                    Intent intent = new Intent();
                                    // This path sets result code 1, where the other paths set
                                    // RESULT_OK.
                                    setResult(1, intent);
                                    showToast(R.string.follow_select_friends);

                                    // Every item is copied into a new list, AnchorFriends being
                                    // marked followed and other items copied unchanged, and the
                                    // adapter is given that new list.
                                    List<Object> followedFriends = new ArrayList<>();
                                    if (friends != null && friends.size() > 0) {
                                        for (Object item : friends) {
                                            if (item instanceof AccountActionUtil.AnchorFriend) {
                                                ((AccountActionUtil.AnchorFriend) item).state = 1;
                                            }
                                            followedFriends.add(item);
                                        }
                                        adapter.setItems(followedFriends);
                                    }

                                    reportTrace(3, 0);

                                    // One detail event per uid collected when the button was
                                    // pressed.
                                    if (followedUids != null && followedUids.size() > 0) {
                                        for (String f_uid : followedUids) {
                                            new BaseTracerImpl("shorts_followsuggest_detail").putInt("source", 6)
                                                    .putString("userid2", AccountManager.getInstance().getUid())
                                                    .putString("f_userid", f_uid).report();
                                        }
                                    }

                                    allFollowed = true;
                                    updateFollowButton();
                                } else {
                                    // On failure only the loading view is hidden and a toast
                                    // shown; states and allFollowed stay as they were.
                                    showToast(R.string.network_unstable);
                                }
                            }
                        });
                    }
                });
                break;
        }
    }

    final void updateFollowButton() {
        // The background alone shows whether everything is followed.
        followButton.setBackgroundResource(allFollowed ? R.drawable.bg_followed_all : R.drawable.bg_follow_all);
    }

    /**
     * Counts the friends per type, collects their uids into {@link #followedUids}
     * and returns them joined by commas.
     */
    public final String getUidsString() {
        // Counters and uids are reset so repeated calls do not add up. Example: types 1,3,2,1 give
        // counts 2, 1 and 1 and return four uids joined by commas.
        sectionOneCount = 0;
        sectionTwoCount = 0;
        sectionThreeCount = 0;
        followedUids.clear();

        for (int i = 0; i < friends.size(); i++) {
            Object item = friends.get(i);
            if (item instanceof AccountActionUtil.AnchorFriend) {
                AccountActionUtil.AnchorFriend friend = (AccountActionUtil.AnchorFriend) item;
                if (friend.friendType == 1) {
                    sectionOneCount++;
                } else if (friend.friendType == 3) {
                    sectionTwoCount++;
                } else {
                    // Any type other than 1 and 3, including 2, lands in the third section here.
                    sectionThreeCount++;
                }

                // The uid is added whatever the friend's state, so already-followed friends are
                // included.
                followedUids.add(friend.ainfo.uid);
            }
        }
        // With no AnchorFriend this is an empty string, which onClick treats as nothing to follow.
        return TextUtils.join(",", followedUids);
    }

    @Override
    public void onDestroy() {

        // The counters are rebuilt counting only followed friends, and a type outside 1, 2 and 3
        // is not counted at all, unlike in getUidsString.
        sectionOneCount = 0;
        sectionTwoCount = 0;
        sectionThreeCount = 0;
        String uids = "";

        for (int i = 0; i < friends.size(); i++) {
            Object item = friends.get(i);
            if (item instanceof AccountActionUtil.AnchorFriend) {
                AccountActionUtil.AnchorFriend friend = (AccountActionUtil.AnchorFriend) item;
                if (friend.friendType == 1 && friend.state == 1) {
                    sectionOneCount++;
                } else if (friend.friendType == 3 && friend.state == 1) {
                    sectionTwoCount++;
                } else if (friend.friendType == 2 && friend.state == 1) {
                    sectionThreeCount++;
                }

                uids += friend.ainfo.uid;
                if (i != friends.size() -1) {
                    uids += ",";
                }
            }
        }

        // Action 4 falls into reportTrace's final branch and is sent before super.onDestroy.
        reportTrace(4, 0);

        super.onDestroy();
    }

    /**
     * action: 1 list loaded, 2 single follow, 3 follow all, anything else page closed.
     */
    final void reportTrace(int action, int relationstate) {
        // After loading, one event per non-empty section, with the count sent as a string.
        if (action == 1) {
            if (sectionOneCount > 0) {
                new BaseTracerImpl("shorts_followsuggest_activitylist")
                        .putString("section", "1")
                        .putString("action", "1").putString("result", sectionOneCount + "").report();
            }

            if (sectionTwoCount > 0) {
                new BaseTracerImpl("shorts_followsuggest_activitylist")
                        .putString("section", "2")
                        .putString("action", "1").putString("result", sectionTwoCount + "").report();
            }

            if (sectionThreeCount > 0) {
                new BaseTracerImpl("shorts_followsuggest_activitylist")
                        .putString("section", "3")
                        .putString("action", "1").putString("result", sectionThreeCount + "").report();
            }
        } else if (action == 2) {
            // A single follow sends one event whose result is always 1.
            new BaseTracerImpl("shorts_followsuggest_activitylist")
                    .putString("section", String.valueOf(relationstate))
                    .putString("action", "2").putInt("result", 1).report();
        } else if (action == 3) {
            // Follow-all sends one event per non-empty section, with the count sent as an int.
            if (sectionOneCount > 0) {
                new BaseTracerImpl("shorts_followsuggest_activitylist")
                        .putString("section", "1")
                        .putString("action", "3").putInt("result", sectionOneCount).report();
            }

            if (sectionTwoCount > 0) {
                new BaseTracerImpl("shorts_followsuggest_activitylist")
                        .putString("section", "2")
                        .putString("action", "3").putInt("result", sectionTwoCount).report();
            }

            if (sectionThreeCount > 0) {
                new BaseTracerImpl("shorts_followsuggest_activitylist")
                        .putString("section", "3")
                        .putString("action", "3").putInt("result", sectionThreeCount).report();
            }
        } else {
            // Any other action sends to shorts_video_record with action 4 and issdk 2, one event
            // per non-empty section.
            if (sectionOneCount > 0) {
                new BaseTracerImpl("shorts_video_record")
                        .putString("section", "1").putInt("issdk", 2)
                        .putString("action", "4").putString("result", sectionOneCount + "").report();
            }

            if (sectionTwoCount > 0) {
                new BaseTracerImpl("shorts_video_record")
                        .putString("section", "2").putInt("issdk", 2)
                        .putString("action", "4").putString("result", sectionTwoCount + "").report();
            }

            if (sectionThreeCount > 0) {
                new BaseTracerImpl("shorts_video_record")
                        .putInt("issdk", 2)
                        .putString("section", "3").putString("action", "4").putString("result", sectionThreeCount + "").report();
            }
        }
    }
}
