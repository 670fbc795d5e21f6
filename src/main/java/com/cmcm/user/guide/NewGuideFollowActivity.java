/*
 * Shows a three-column grid of recommended accounts, lets the user pick several, and follows them
 * all in one request. The mType extra selects one of two modes. Mode 1, the default, shows a skip
 * control and a patterned background and ignores the back key. Mode 2, used by start, shows a
 * title bar and lets back close the screen. Network callbacks become messages for resultHandler,
 * which either reloads the grid (what 10) or finishes with RESULT_OK and the follow count (what
 * 11). Selections live in selectedFriends and five per-type counters, which feed the tracking
 * events.
 */
package com.cmcm.user.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;
import java.util.List;

public class NewGuideFollowActivity extends BaseActivity implements View.OnClickListener  {
    private View backgroundView;
    private View titleLayout;
    private View skipLayout;
    /**
     * Screen mode, 1 or 2. Tracking events map it to pagetype 1 for mode 1 and to 3 otherwise.
     */
    int mType;
    /**
     * Taken from the launching intent and passed unchanged as the source field of
     * shorts_interception events.
     */
    int source;
    private RecyclerView recyclerView;
    TextView followButton;
    private ImageView changeButton;
    private ImageView backButton;
    private NewGuideFollowAdapter adapter;

    /**
     * Accounts picked in the current batch. onUserSelected rejects duplicates, and the list is
     * cleared whenever a new batch arrives.
     */
    List<AccountActionUtil.AnchorFriend> selectedFriends = new ArrayList<>();

    /**
     * 按推荐类型（extra 1~5）累计的选中数，初始为 -1，用于埋点上报
     */
    int selectedCount1 = -1;
    /**
     * Each counter equals the picks of its type minus one, so -1 means none. For example, two
     * picks with extra 2 leave selectedCount2 at 1.
     */
    int selectedCount2 = -1;
    int selectedCount3 = -1;
    int selectedCount4 = -1;
    int selectedCount5 = -1;

    /**
     * 处理请求结果
     */
    Handler resultHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // callback results are handled on the UI thread.
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            switch (what) {
                case 10: {
                    NewGuideFollowActivity.this.hideLoading();
                    // An arg1 of 1 marks success, and a load must also carry a List. Otherwise
                    // only a toast is shown and the current grid stays.
                    if (message.arg1 != 1 || !(message.obj instanceof List)) {
                        NewGuideFollowActivity.this.showToast(R.string.network_unstable);
                        return;
                    }
                    // A fresh batch discards earlier picks and resets every counter to -1, so
                    // tracking covers only the accounts now shown.
                    NewGuideFollowActivity.this.selectedFriends.clear();
                    NewGuideFollowActivity.this.selectedCount1 = -1;
                    NewGuideFollowActivity.this.selectedCount2 = -1;
                    NewGuideFollowActivity.this.selectedCount3 = -1;
                    NewGuideFollowActivity.this.selectedCount4 = -1;
                    NewGuideFollowActivity.this.selectedCount5 = -1;
                    NewGuideFollowActivity.this.adapter.setItems((List) message.obj);
                }
                break;
                case 11: {
                    NewGuideFollowActivity.this.hideLoading();
                    if (message.arg1 != 1) {
                        NewGuideFollowActivity.this.showToast(R.string.network_unstable);
                        return;
                    }
                    Intent intent = new android.content.Intent();
                    // followCount is the number of accounts sent in the follow request; -1 is
                    // Activity.RESULT_OK.
                    intent.putExtra("followCount", NewGuideFollowActivity.this.selectedFriends.size());
                    NewGuideFollowActivity.this.setResult(-1, intent);
                    NewGuideFollowActivity.this.showToast(R.string.follow_select);
                    int index = 0;
                    // Sends one shorts_followsuggest_detail event per followed account, with
                    // source 1 in mode 1 or 3 otherwise, and the account's extra as suggesttype.
                    while (index < NewGuideFollowActivity.this.selectedFriends.size()) {
                        new BaseTracerImpl("shorts_followsuggest_detail")
                                .putInt("source", NewGuideFollowActivity.this.mType == 1 ? 1 : 3)
                                .putString("userid2", AccountManager.getInstance().getUid())
                                .putString("f_userid", NewGuideFollowActivity.this.selectedFriends.get(index).ainfo.uid)
                                .putInt("suggesttype", NewGuideFollowActivity.this.selectedFriends.get(index).extra).report();
                        ++index;
                    }

                    // The screen closes one second after the success toast is requested.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NewGuideFollowActivity.this.finish();
                        }
                    }, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_newuser_guide);

        // Both extras default to 1 when absent, so a plain launch gets mode 1.
        mType = getIntent().getIntExtra("mType", 1);
        source = getIntent().getIntExtra("source", 1);

        // Stores a per-account flag, keyed by the uid followed by new_user_follow_show, set to
        // true as soon as the screen is created.
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext())
                .setBooleanPref(AccountManager.getInstance().getUid() + "new_user_follow_show", true);

        recyclerView = (RecyclerView) this.findViewById(R.id.new_guide_recyclerview);
        followButton = (TextView) this.findViewById(R.id.new_guide_follow);
        changeButton = (ImageView) this.findViewById(R.id.new_guide_change);
        skipLayout = findViewById(R.id.guide_skip_layout);
        backgroundView = findViewById(R.id.backgroud_act_guide);
        titleLayout = findViewById(R.id.guide_title_layout);
        backButton = (ImageView) this.findViewById(R.id.new_guide_back);

        // Mode 1 hides the title and shows skip. Mode 2 does the reverse and also uses a white
        // background and the dark change icon.
        titleLayout.setVisibility(mType == 1? View.GONE : View.VISIBLE);
        skipLayout.setVisibility(mType == 1? View.VISIBLE : View.GONE);
        backgroundView.setBackgroundResource(mType == 1?R.drawable.bg_normal: R.color.white);
        changeButton.setImageResource(mType == 1? R.drawable.icon_guide_follow_change : R.drawable.icon_change_dark);

        followButton.setOnClickListener(this);
        skipLayout.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        this.adapter = new NewGuideFollowAdapter(this, mType, new NewGuideFollowAdapter.SelectListener() {
            @Override
            public void onUserSelected(AccountActionUtil.AnchorFriend friend) {
                // Selecting a friend that is already picked is ignored, so counters are never
                // counted twice.
                if(NewGuideFollowActivity.this.selectedFriends.contains(friend)) {
                    return;
                }
                NewGuideFollowActivity.this.selectedFriends.add(friend);
                // Only extra values 1 to 5 have counters. A friend with any other extra still
                // joins selectedFriends but never appears in the result events. Case 5 is the last
                // case, so the missing break has no effect.
                switch(friend.extra) {
                    case 1: {
                        NewGuideFollowActivity.this.selectedCount1++;
                        break;
                    }
                    case 2: {
                        NewGuideFollowActivity.this.selectedCount2++;
                        break;
                    }
                    case 3: {
                        NewGuideFollowActivity.this.selectedCount3++;
                        break;
                    }
                    case 4: {
                        NewGuideFollowActivity.this.selectedCount4++;
                        break;
                    }
                    case 5: {
                        NewGuideFollowActivity.this.selectedCount5++;
                    }
                }

                // Follow is clickable only while at least one account is picked, and its
                // background changes to match.
                NewGuideFollowActivity.this.followButton.setClickable(NewGuideFollowActivity.this.selectedFriends.size() > 0);
                NewGuideFollowActivity.this.followButton.setBackgroundResource(NewGuideFollowActivity.this.selectedFriends.size() > 0? R.drawable.bg_unfollow_guide_new : R.drawable.bg_follow_guide_new);
            }

            @Override
            public void onUserDeselected(AccountActionUtil.AnchorFriend friend) {
                // Deselecting an account that was never picked changes nothing and sends no
                // tracking event.
                if(NewGuideFollowActivity.this.selectedFriends.contains(friend)) {
                    NewGuideFollowActivity.this.selectedFriends.remove(friend);
                    NewGuideFollowActivity.this.followButton.setClickable(NewGuideFollowActivity.this.selectedFriends.size() > 0);
                    NewGuideFollowActivity.this.followButton.setBackgroundResource(NewGuideFollowActivity.this.selectedFriends.size() > 0? R.drawable.bg_unfollow_guide_new : R.drawable.bg_follow_guide_new);
                    switch(friend.extra) {
                        case 1: {
                            NewGuideFollowActivity.this.selectedCount1--;
                            break;
                        }
                        case 2: {
                            NewGuideFollowActivity.this.selectedCount2--;
                            break;
                        }
                        case 3: {
                            NewGuideFollowActivity.this.selectedCount3--;
                            break;
                        }
                        case 4: {
                            NewGuideFollowActivity.this.selectedCount4--;
                            break;
                        }
                        case 5: {
                            NewGuideFollowActivity.this.selectedCount5--;
                        }
                    }
                    new BaseTracerImpl("shorts_interception")
                            .putInt("pagetype", NewGuideFollowActivity.this.mType == 1 ? 1 : 3)
                            .putInt("source", NewGuideFollowActivity.this.source)
                            .putInt("type1", 2).putInt("section", 4).report();
                }
            }

            @Override
            public void onCloseClick() {

            }
        });

        // Sets a grid of three columns. The first batch is requested right away, before the
        // page-open event is reported.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.recyclerView.setAdapter(adapter);
        loadRecommendations();
        new BaseTracerImpl("shorts_interception")
                .putInt("pagetype", mType == 1? 1: 3)
                .putInt("source", source).putInt("type1", 1)
                .putInt("section", 0).report();
    }

    private void loadRecommendations() {
        // The loading view stays until resultHandler hides it on the what 10 message, whether the
        // load succeeded or failed.
        this.showLoading();
        RecommendManager.getInstance();
        // Requests recommendations for the current mode. The callback forwards the result code and
        // payload unchanged as arg1 and obj of a what 10 message.
        RecommendManager.requestRecommendFollow(this.mType, 1, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                Message message = Message.obtain();
                message.obj = obj;
                message.what = 10;
                message.arg1 = result;
                NewGuideFollowActivity.this.resultHandler.sendMessage(message);
            }
        });
    }

    /**
     * Opens the screen in mode 2 for a result under request code 702. Skip and the back icon
     * return RESULT_OK with an empty intent. A successful follow adds followCount. The system back
     * key closes the screen without setting a result here.
     */
    public static void start(Activity activity, int source) {
        Intent out = new Intent();
        out.setClass(activity, NewGuideFollowActivity.class);
        out.putExtra("mType", 2);
        out.putExtra("source", source);
        activity.startActivityForResult(out, 702);
    }

    @Override
    public void onClick(View view) {
        BaseTracerImpl tracer;
        int pageType = 3;
        int id = view.getId();
        // Each tap reports shorts_interception with type1 2 and a section per control: 1 for skip,
        // 7 for back, 2 for change and 3 for follow. Deselection uses 4, and the page-open event
        // uses type1 1 with section 0.
        switch(id) {
            case R.id.guide_skip_layout: {
                tracer = new BaseTracerImpl("shorts_interception");
                if(this.mType == 1) {
                    pageType = 1;
                }
                tracer.putInt("pagetype", pageType).putInt("source", this.source).putInt("type1", 2).putInt("section", 1).report();
                this.setResult(-1, new android.content.Intent());
                this.finish();
                return;
            }
            case R.id.new_guide_back: {
                tracer = new BaseTracerImpl("shorts_interception");
                if(this.mType == 1) {
                    pageType = 1;
                }
                tracer.putInt("pagetype", pageType).putInt("source", this.source).putInt("type1", 2).putInt("section", 7).report();
                this.setResult(-1, new android.content.Intent());
                this.finish();
                return;
            }
            case R.id.new_guide_change: {
                // Fetches a new batch, which clears the current selection when it arrives.
                this.loadRecommendations();
                tracer = new BaseTracerImpl("shorts_interception");
                if(this.mType == 1) {
                    pageType = 1;
                }
                tracer.putInt("pagetype", pageType).putInt("source", this.source).putInt("type1", 2).putInt("section", 2).report();
                return;
            }
            case R.id.new_guide_follow: {
                // Joins the picked uids with commas; for example, picks with uids a, b and c give
                // a,b,c.
                String uids = "";
                for(int i = 0; i < selectedFriends.size(); i++) {
                    uids += selectedFriends.get(i).ainfo.uid;
                    if(i != selectedFriends.size() - 1) {
                        uids += ",";
                    }
                }
                this.showLoading();
                // The follow result arrives as a what 11 message, and the screen finishes only if
                // arg1 is 1.
                AccountActionUtil.follow(true, uids, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object obj) {
                        Message message = Message.obtain();
                        message.obj = obj;
                        message.what = 11;
                        message.arg1 = result;
                        NewGuideFollowActivity.this.resultHandler.sendMessage(message);
                    }
                });
                // The tap event is reported at once, before the follow request completes.
                new BaseTracerImpl("shorts_interception").putInt("pagetype", mType == 1 ? 1 : 3).putInt("source", source).putInt("type1", 2).putInt("section", 3).report();
                // A counter of -1 means no pick of that type, so nothing is sent. Otherwise two
                // shorts_interception_result events go out: counter + 1 as the followed number and
                // 2 - counter, which equals 3 minus the picks, as the other. For example, counter
                // 0 (one pick) reports 1 and 2.
                if(this.selectedCount1 >= 0) {
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 1).putString("followtype", "1").putInt("follownumber", this.selectedCount1 + 1).report();
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 1).putString("followtype", "0").putInt("follownumber", 2 - this.selectedCount1).report();
                }

                // The same pair is sent for datatype 2, and types 3 to 5 below repeat the pattern
                // with their own counters.
                if(this.selectedCount2 >= 0) {
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 2).putString("followtype", "1").putInt("follownumber", this.selectedCount2 + 1).report();
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 2).putString("followtype", "0").putInt("follownumber", 2 - this.selectedCount2).report();
                }

                if(this.selectedCount3 >= 0) {
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 3).putString("followtype", "1").putInt("follownumber", this.selectedCount3 + 1).report();
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 3).putString("followtype", "0").putInt("follownumber", 2 - this.selectedCount3).report();
                }

                if(this.selectedCount4 >= 0) {
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 4).putString("followtype", "1").putInt("follownumber", this.selectedCount4 + 1).report();
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 4).putString("followtype", "0").putInt("follownumber", 2 - this.selectedCount4).report();
                }

                if(this.selectedCount5 >= 0) {
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 5).putString("followtype", "1").putInt("follownumber", this.selectedCount5 + 1).report();
                    new BaseTracerImpl("shorts_interception_result").putInt("pagetype", mType == 1 ? 1 : 3).putInt("datatype", 5).putString("followtype", "0").putInt("follownumber", 2 - this.selectedCount5).report();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In mode 1 the back key is swallowed, so the screen closes only through the controls
        // handled in onClick or after a successful follow.
        if(mType == 2){
            super.onBackPressed();
        }
    }
}
