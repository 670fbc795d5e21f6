/*
 * Shows a list of anchor friends for the user to follow, then follows the checked ones in one
 * request and closes. The list comes either from the intent extras or from a server fetch, and
 * `from` decides which source is used and how many rows start out selected. `showList` builds the
 * adapter; `preselect` marks leading entries with state 1 before the adapter refreshes. The Done
 * click sets `done`, and `onDestroy` reads `done` and the adapter's checked uids to send its
 * analytics reports.
 */
package com.cmcm.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.data.DataController;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.GuideFollowAdapter;
import com.cmcm.user.guide.RecommendManager;
import com.cmcm.util.AccountUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GuideFollowList extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private GuideFollowAdapter adapter;
    private View closeButton;
    /**
     * Stays -1 when the intent has no "from" extra; the values 2, 3 and 5 choose the loading and
     * preselection paths, and the value is reported as the tracer's source.
     */
    private int from = -1;
    private List<String> selectedIds = new ArrayList<>();
    private List<AccountActionUtil.AnchorFriend> friends = null;
    View progressView;
    /**
     * Set by every Done click, even when nothing was followed; `onDestroy` needs it before it
     * counts follows for `from` 5.
     */
    private boolean done = false;

    /**
     * A null or empty list opens nothing. A non-empty list is passed under the "data" extra
     * together with "from".
     */
    public static void start(Context context, int from, ArrayList<AccountActionUtil.AnchorFriend> friends) {
        if (friends != null) {
            if (friends.isEmpty()) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("from", from);
            intent.putParcelableArrayListExtra("data", friends);
            intent.setClass(context, GuideFollowList.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_guide_follow);

        Intent intent = getIntent();
        listView = (ListView) findViewById(R.id.guide_follow_list);
        ((Button) findViewById(R.id.done)).setOnClickListener(this);
        if (intent != null) {
            from = intent.getIntExtra("from", -1);
            // `from` 2 always fetches the recommended list and ignores extras; any other value
            // uses the passed list and falls back to the fetch when that list is missing or empty.
            if (from != 2) {
                ArrayList l = intent.getParcelableArrayListExtra("data");
                friends = l;
                if (friends == null || friends.isEmpty()) {
                    loadRecommended();
                } else {
                    showList();
                }
            } else {
                loadRecommended();
            }
        }
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        progressView = findViewById(R.id.progress_wait);
        // Sends -1 as the source when the intent carried no "from".
        new BaseTracerImpl("shorts_30009").putInt("source", from).report();
    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
        // For `from` 3, one follow is traced if at least one adapter entry has state 1, whether
        // the user ticked it or `preselect` did.
        if (from == 3 && adapter != null) {
            // true if any friend in the list has been selected
            boolean followed = false;
            if (adapter.friends != null && !adapter.friends.isEmpty()) {
                Iterator<AccountActionUtil.AnchorFriend> iterator = adapter.friends.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().state == 1) {
                        followed = true;
                        break;
                    }
                }
            }
            if (followed) {
                RecommendManager.getInstance().traceFollowCount(1);
            }
        }
        // Reports follow=1 with the number of comma-separated checked uids only when Done was
        // pressed and something is checked; otherwise it reports follow=2 and count 0. Example:
        // checked "a,b,c" after Done gives count 3.
        if (from == 5) {
            int isFollowed = 2;
            boolean hasCustomFollow = done;
            int curFollowCount = 0;
            if (adapter != null && !TextUtils.isEmpty(adapter.getCheckedUids())&&hasCustomFollow) {
                String[] uids = adapter.getCheckedUids().split(",");
                curFollowCount = uids.length;
                isFollowed = 1;
            }
            String userId = AccountManager.getInstance().getUid();
            new BaseTracerImpl("shorts_home_followcount")
                    .putString("useid2", userId)
                    .putInt("follow", isFollowed)
                    .putInt("count1", curFollowCount).report();
        }

        // Sent on every destroy; the count is 0 when no adapter was built, for example when the
        // fetch had not returned.
        String userId = AccountManager.getInstance().getUid();
        new BaseTracerImpl("shorts_follow_showsucceed")
                .putInt("follow_type", 1)
                .putInt("cot", adapter != null ? adapter.getCount() : 0)
                .putString("userid2", userId).report();
    }

    /**
     * Called either from `onCreate` or from the fetch callback, and builds a new adapter each time
     * over `friends`. The preselection runs after the adapter is attached and ends with a refresh.
     */
    private void showList() {
        adapter = new GuideFollowAdapter(this, from);
        adapter.setFriends(friends);

        listView.setAdapter(adapter);

        if (from == 3) {
            int follow = getFollowTarget();
            preselect(follow);
        }
        if (from == 5) {
            preselect(10);
        }
    }

    /**
     * The result is moved to the main thread because `showList` touches views. `rc` is ignored,
     * and null or non-ArrayList data leaves the screen with no adapter.
     */
    private void loadRecommended() {
        AccountActionUtil.getAnchorList(new AsyncActionCallback() {
            @Override
            public void onResult(final int rc, final Object data) {
                MainThreadHandler.runOnMainThread(new Runnable() { // main thread
                    @Override
                    public void run() {
                        if (data != null && data instanceof ArrayList) {
                            friends = (ArrayList<AccountActionUtil.AnchorFriend>) data;
                            showList();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the account's follow count, or 6 when there is no account or the count is 0.
     * Example: an account following 3 people preselects the first 3 rows.
     */
    private static int getFollowTarget() {
        AccountInfo account = AccountManager.getInstance().getCurrentAccount();
        int target = 6;// not follow any one, select 6
        //if followed more one, select follow count as target
        if (account != null && account.mFollowCount != 0) {
            target = account.mFollowCount;
        }
        return target;
    }

    /**
     * Marks the first min(count, size) friends with state 1 and records their uids. Example: 4
     * friends and count 6 give right = 3, so indices 0 to 3 are marked. An empty list or a count
     * of 0 makes right -1, so nothing is marked.
     */
    private void preselect(int count) {

        int total = friends.size();
        int left = 0;
        int right = total <= count ? total - 1 : count - 1;
        for (int i = left; i <= right; i++) {
            AccountActionUtil.AnchorFriend p = friends.get(i);
            p.state = 1;
            selectedIds.add(p.ainfo.uid);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            // With no adapter, only `done` is set. With nothing checked, the screen closes.
            // Otherwise a progress view shows while one follow call covers all checked uids.
            case R.id.done:
                if (adapter != null) {
                    final String ids = adapter.getCheckedUids();
                    if (TextUtils.isEmpty(ids)) {
                        finish();
                    } else {
                        progressView.setVisibility(View.VISIBLE);
                        AccountActionUtil.follow(true, ids, new AsyncActionCallback() {
                            @Override
                            public void onResult(final int rc, Object obj) {
                                // The callback may arrive off the main thread, so hiding the
                                // progress view and finishing are posted there; the screen closes
                                // whatever `rc` is.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setVisibility(View.INVISIBLE);
                                        finish();
                                    }
                                });

                                // Only `rc` 1 notifies the relation change, passing each uid from
                                // the comma-separated string as a list.
                                if (rc == 1) {
                                    String[] uids = ids.split(",");
                                    List<String> list = new ArrayList<>(uids.length);
                                    for (String uid : uids) {
                                        list.add(uid);
                                    }
                                    DataController.getInstance().onUserRelationChanged(list, 50001);
                                }
                            }
                        });

                        // Per-uid reports are sent right after the follow request goes out,
                        // without waiting for its result; they are skipped when logged out or when
                        // a piece is empty, such as after a trailing comma.
                        String[] uids = ids.split(",");
                        for (String uid : uids) {
                            if (AccountManager.getInstance().isLoggedIn() && !TextUtils.isEmpty(uid)) {
                                AccountUtil.reportFollow(2, 9, uid, AccountManager.getInstance().getUid());
                            }
                        }
                    }
                }
                done = true;
                break;
            default:
                break;
        }
    }
}
