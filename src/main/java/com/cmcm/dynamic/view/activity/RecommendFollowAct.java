/*
 * Loads a list of recommended accounts, preselects all of them, and follows the ones still
 * selected when "done" is pressed. The load callback only forwards its result as message 565 to a
 * Handler. The Handler appends the entries to the adapter's friends list and marks each one with
 * state 1. "Done" joins the uids of the entries whose state is 1 into one comma-separated string
 * and sends a single follow request. On the main thread that request hides the loading view,
 * finishes the activity and posts RefreshFollowEvent. If nothing is selected, the list is cleared
 * and loaded again instead.
 */
package com.cmcm.dynamic.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.model.RefreshFollowEvent;
import com.cmcm.dynamic.view.adapter.RecommendFollowAdapter;
import com.cmcm.letter.data.DataController;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RecommendFollowAct extends BaseActivity implements View.OnClickListener {
    /**
     * getBaseIntent may return null, and in that case nothing is started.
     */
    public static void start(Context context) {
        Intent intent = BaseActivity.getBaseIntent(context, RecommendFollowAct.class);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    private RecommendFollowAdapter adapter;
    private View closeView;
    private Button doneButton;
    private ListView followList;
    /**
     * Built with the no-argument constructor during activity construction, so it is bound to that
     * thread's Looper and handleMessage can touch views. Messages that arrive after the activity
     * is finishing or destroyed are dropped.
     */
    private Handler handler = new Handler() {

        @Override // android.os.Handler
        public final void handleMessage(Message msg) {
            List<AccountActionUtil.AnchorFriend> adapterData;
            int size;
            if (!RecommendFollowAct.this.isFinishing() && !RecommendFollowAct.this.isDestroyed()) {
                if (msg == null) {
                    return;
                }
                // 565 is the code set by loadRecommendations. The spinner is hidden before the
                // null checks, so a null result still removes it. msg.arg1, the success value, is
                // not consulted here.
                if (msg.what == 565) {
                    RecommendFollowAct.this.progressView.setVisibility(View.GONE);
                    if (msg == null) {
                        return;
                    }
                    if (msg.obj == null) {
                        return;
                    }
                    List<AccountActionUtil.AnchorFriend> list2 = (List) msg.obj;
                    RecommendFollowAdapter recommendFollowAdapter = RecommendFollowAct.this.adapter;
                    if (list2 != null) {
                        // The entries are appended, not swapped in. The empty-selection path in
                        // onClick clears the list before reloading so that entries do not pile up
                        // twice.
                        recommendFollowAdapter.friends.addAll(list2);
                        recommendFollowAdapter.notifyDataSetChanged();
                    }
                    // Preselect every recommended friend
                    if (!RecommendFollowAct.this.isFinishing() && !RecommendFollowAct.this.isDestroyed() && RecommendFollowAct.this.adapter != null && (adapterData = RecommendFollowAct.this.adapter.friends) != null && !adapterData.isEmpty() && (size = adapterData.size()) > 0) {
                        // State 1 is the value onClick treats as selected. Every entry in the list
                        // is marked, including any that were already there from an earlier load.
                        for (int i = 0; i < size; i++) {
                            AccountActionUtil.AnchorFriend anchorFriend = adapterData.get(i);
                            if (anchorFriend != null) {
                                anchorFriend.state = 1;
                            }
                        }
                        RecommendFollowAct.this.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    private View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recommend_follow);
        this.followList = (ListView) findViewById(R.id.recommend_follow_list);
        this.doneButton = (Button) findViewById(R.id.recommend_done);
        this.doneButton.setOnClickListener(this);
        this.closeView = findViewById(R.id.recommend_close);
        this.closeView.setOnClickListener(this);
        this.progressView = findViewById(R.id.recommend_progress_wait);
        this.adapter = new RecommendFollowAdapter(this);
        this.followList.setAdapter(this.adapter);
        loadRecommendations();
    }

    /**
     * The progress view is shown until handleMessage hides it. The callback never touches views
     * itself; it packs success into arg1 and the result into obj and sends them to the Handler.
     */
    private void loadRecommendations() {
        this.progressView.setVisibility(View.VISIBLE);
        AccountActionUtil.getAnchorList(new AsyncActionCallback() {

            @Override // com.cmcm.user.account.AsyncActionCallback
            public final void onResult(int success, Object result) {
                Message m = RecommendFollowAct.this.handler.obtainMessage();
                m.arg1 = success;
                m.what = 565;
                m.obj = result;
                RecommendFollowAct.this.handler.sendMessage(m);
            }
        });
    }

    public void onClick(View v) {
        if (v != null && !isFinishing() && !isDestroyed()) {
            switch (v.getId()) {
                case R.id.recommend_close:
                    finish();
                    return;
                case R.id.recommend_done:
                    if (this.adapter != null) {
                        // Comma-separated uids of the selected friends
                        RecommendFollowAdapter followAdapter = this.adapter;
                        // Only entries with state 1 are joined, and the first flag keeps a comma
                        // from leading the string. For example, uids 7 (state 1), 8 (state 0) and
                        // 9 (state 1) give "7,9".
                        StringBuilder builder = new StringBuilder();
                        if (followAdapter.friends != null && !followAdapter.friends.isEmpty()) {
                            boolean first = true;
                            for (AccountActionUtil.AnchorFriend friend : followAdapter.friends) {
                                if (friend != null && friend.state == 1) {
                                    if (first) {
                                        builder.append(friend.ainfo.uid);
                                        first = false;
                                        continue;
                                    }
                                    builder.append(",");
                                    builder.append(friend.ainfo.uid);
                                }
                            }
                        }
                        final String selected = builder.toString();
                        // With nothing selected, no follow request is sent. The list is emptied
                        // and a new set of recommendations is requested.
                        if (TextUtils.isEmpty(selected)) {
                            RecommendFollowAdapter recommendFollowAdapter = this.adapter;
                            List<AccountActionUtil.AnchorFriend> adapterData = recommendFollowAdapter.friends;
                            if (adapterData != null) {
                                adapterData.clear();
                                recommendFollowAdapter.notifyDataSetChanged();
                            }
                            loadRecommendations();
                            return;
                        }
                        showLoading();
                        AccountActionUtil.follow(true, selected, new AsyncActionCallback() {

                            @Override // com.cmcm.user.account.AsyncActionCallback
                            public final void onResult(int status, Object response) {
                                // Runs whatever the status is. The loading view is hidden, the
                                // activity closes and RefreshFollowEvent is posted after both
                                // success and failure.
                                MainThreadHandler.post(new Runnable() {

                                    @Override // java.lang.Runnable
                                    public final void run() {
                                        RecommendFollowAct.this.hideLoading();
                                        RecommendFollowAct.this.finish();
                                        EventBus.getDefault().post(new RefreshFollowEvent());
                                    }
                                });
                                // Only status 1 updates the relation data. Splitting the joined
                                // string recovers the uid list, so "7,9" becomes ["7","9"], which
                                // is passed on with the code 50001.
                                if (status == 1) {
                                    String[] ids = selected.split(",");
                                    List<String> idList = new ArrayList<>(ids.length);
                                    for (String id : ids) {
                                        idList.add(id);
                                    }
                                    DataController.getInstance().onUserRelationChanged(idList, 50001);
                                }
                            }
                        });
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
