/*
 * Shows a paged, pull-to-refresh list of accounts recommended for the uid passed in the "mUid"
 * extra. The user can follow or unfollow each entry, or follow all of them through the guide
 * button, and the leading entries are handed back to the caller on close. Each loaded page flows
 * from loadFriends into the shared friends list and then into the adapter. Follow changes from the
 * adapter, the bulk follow call and EventBus events all set an entry's state (1 followed, 0 not)
 * and then recount allFollowed, which drives the guide button's background and the result built in
 * finish.
 */
package com.cmcm.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountActionUtil.AnchorFriend;
import com.cmcm.user.account.AccountActionUtil.RecomendFriendsData;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.user.recommend.view.adapter.AncRecommendFollowAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AnchorRecommendFollowAct extends BaseActivity implements View.OnClickListener{

    private ActCustomTitleLayout titleLayout = null;


    PullToRefreshListView refreshListView = null;
    ViewGroup emptyLayout = null;
    TextView followGuideView = null;
    private TextView noContactView;

    /**
     * Replaced in onCreate by the "mUid" intent extra, which is null when the extra is absent.
     */
    private String targetUid = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_anchor_recommend_follow);

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText()
                .setTitleText(getString(R.string.profile_recomend_fans_more));

        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentClicked) {
                switch (componentClicked) {
                    // back button of the title bar
                    case 2:
                        finishActWithAnim();
                        break;
                }
            }
        });

        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_list);
        // Both directions are enabled: pulling down reloads from page 1, and pulling up appends
        // the next page.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        loadFriends(true);
                    }


                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        loadFriends(false);

                    }
                });

        emptyLayout = (ViewGroup) findViewById(R.id.layout_empty_contact);
        noContactView = (TextView)findViewById(R.id.no_contact_tv);
        followGuideView = (TextView)findViewById(R.id.new_guide_follow);
        followGuideView.setOnClickListener(this);


        // Registration lets onEventMainThread receive follow changes made elsewhere; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        adapter = new AncRecommendFollowAdapter(friends,this);
        adapter.actionListener = new AncRecommendFollowAdapter.ActionListener() {
            @Override
            public void onFollow(int position) {

                // An out-of-range position throws here and is swallowed, leaving every state
                // unchanged, but the recount below still runs.
                try {
                    final AnchorFriend friend = friends.get(position);
                    friend.state = 1;
                    BaseTracerImpl tracer = new BaseTracerImpl("shorts_followsuggest_profilemore");
                    tracer.put("datatype", "2").put("action", "2")
                            .put("userid2", AccountManager.getInstance().getUid()).put("f_userid", friend.ainfo.uid).report();
                }catch (Exception e){

                }
                // Recount: allFollowed stays true only if no entry has state 0; for example,
                // states [1, 1, 0] give false.
                allFollowed = true;
                for(int i = 0;i<friends.size();i++){
                    Object item =friends.get(i);
                    if (item instanceof AnchorFriend){
                        AnchorFriend f = (AnchorFriend)item;
                        if (f.state == 0){
                            allFollowed = false;
                        }
                    }
                }
                refreshGuideBackground();
            }

            @Override
            public void onUnfollow(int position) {
                // Unlike onFollow, no tracer event is reported for an unfollow.
                try {

                    final AnchorFriend friend = friends.get(position);
                    friend.state = 0;
                }catch (Exception e){

                }
                allFollowed = true;

                for(int i = 0;i<friends.size();i++){
                    Object item =friends.get(i);
                    if (item instanceof AnchorFriend){
                        AnchorFriend f = (AnchorFriend)item;
                        if (f.state == 0){
                            allFollowed = false;
                        }
                    }
                }
                refreshGuideBackground();
            }
        };
        refreshListView.setAdapter(adapter);

        targetUid = getIntent().getStringExtra("mUid");
        // The first load rebuilds from page 1.
        loadFriends(true);
    }


    /**
     * Next page to request; it starts at 1 and advances only after a non-empty page arrives.
     */
    int page = 1;
    private int pageSize = 30;
    List<AnchorFriend> friends = new ArrayList<AnchorFriend>();
    /**
     * Number of leading entries returned by finish: 9 unless the server sends a positive showNum.
     */
    int topCount = 9;
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    /**
     * With rebuild true, the list restarts from page 1 and replaces the current entries; with
     * rebuild false, the next page is merged into them.
     */
    final void loadFriends(final boolean rebuild) {
        if (rebuild) {
            page = 1;
        }
        showLoading();
        AccountActionUtil.queryRecommend(targetUid,page, pageSize, new AsyncActionCallback() {
            @Override
            public void onResult(final int code, final Object obj) {

                // The callback may arrive off the main thread, so all view work is done inside the
                // posted runnable.
                MainThreadHandler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        hideLoading();
                        // Stops the refresh spinner whatever the outcome.
                        refreshListView.onRefreshComplete();
                        if (code == 1) {
                            if (obj != null) {
                                RecomendFriendsData data = (RecomendFriendsData) obj;
                                if (data != null) {
                                    final List<AnchorFriend> friends = data.friends;
                                    if (friends != null && friends.size() > 0) {
                                        // For example, a first load of 30 entries moves page from
                                        // 1 to 2, so the next pull-up asks for page 2.
                                        page++;
                                        emptyLayout.setVisibility(View.GONE);
                                        followGuideView.setVisibility(View.VISIBLE);
                                        if (rebuild) {
                                            loadFriendsAndUpdateUI(friends);
                                        } else{
                                            // indexOf uses equals, so entries already present from
                                            // an overlapping page are not added twice.
                                            for (AnchorFriend friend : friends) {
                                                if (AnchorRecommendFollowAct.this.friends.indexOf(friend) < 0) {
                                                    AnchorRecommendFollowAct.this.friends.add(friend);
                                                }
                                            }
                                            // The merged field list is passed, so only the adapter
                                            // refresh takes effect.
                                            loadFriendsAndUpdateUI(AnchorRecommendFollowAct.this.friends);

                                        }

                                    } else {
                                        if (rebuild) {
                                            emptyLayout.setVisibility(View.VISIBLE);
                                            followGuideView.setVisibility(View.GONE);
                                        }
                                    }

                                    allFollowed = true;
                                    for(int i = 0;i<AnchorRecommendFollowAct.this.friends.size();i++){
                                        if (AnchorRecommendFollowAct.this.friends.get(i) instanceof AnchorFriend){
                                            AnchorFriend f = AnchorRecommendFollowAct.this.friends.get(i);
                                            if (f.state == 0){
                                                allFollowed = false;
                                            }
                                        }
                                    }
                                    refreshGuideBackground();
                                    // A nextPage of zero or less means no further page: both pulls
                                    // are disabled and noMoreData is recorded for finish.
                                    if (data.nextPage <= 0) {
                                        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                                        noMoreData = true;
                                    }
                                    if (data.showNum > 0) {
                                        topCount = data.showNum;
                                    }
                                    // Returning here skips the final line that hides the guide,
                                    // which is reached only on a failed first load.
                                    return;
                                } else {
                                    // A failed or empty append keeps the current list and guide as
                                    // they are.
                                    if (!rebuild) {
                                        return;
                                    } else {
                                        emptyLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                if (!rebuild) {
                                    return;
                                } else {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }

                        } else {
                            if (!rebuild) {
                                return;
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        followGuideView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }


    AncRecommendFollowAdapter adapter = null;

    /**
     * Swaps the activity's list reference and hands the same list to the adapter, so later state
     * changes on entries appear in both.
     */
    void loadFriendsAndUpdateUI(final List<AnchorFriend> friends) {

                this.friends = friends;

                adapter.setFriends(friends);
    }


    boolean allFollowed = false;
    boolean noMoreData = false;
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.new_guide_follow){

            // No request is sent once everything is already followed.
            if (!allFollowed){
                String uidS = "";
                followedUids.clear();
                // Joins every uid with commas, for example a, b, c into "a,b,c"; entries already
                // followed are included too.
                for(int i =0;i<friends.size();i++){
                    Object item =friends.get(i);
                    if (item instanceof AnchorFriend){
                        AnchorFriend friend = (AnchorFriend)item;
                        uidS += friend.ainfo.uid;
                        if(i != friends.size() - 1){
                            uidS += ",";
                        }
                        followedUids.add(friend.ainfo.uid);
                    }
                }
                // An empty list gives an empty string, and the request is skipped.
                if (!TextUtils.isEmpty(uidS)) {
                    showLoading();
                    AccountActionUtil.follow(true, uidS, new AsyncActionCallback() {
                        @Override
                        public void onResult( final int code,final Object obj) {

                            // Posts to the main thread so the UI is updated there even if the
                            // result arrives on another thread.
                            MainThreadHandler.postToMainThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    hideLoading();
                                    if(code == 1){
                                        Intent data = new Intent();
                                        showToast(R.string.follow_select_friends);
                                        List<AnchorFriend> newFriends = new ArrayList<>();
                                        // Every entry is marked followed; the adapter gets a new
                                        // list holding the same objects.
                                        if (friends != null && friends.size() > 0) {
                                            for (AnchorFriend friend : friends) {
                                                if (friend instanceof AnchorFriend){
                                                    AnchorFriend f = friend;
                                                    f.state = 1;
                                                }
                                                newFriends.add(friend);
                                            }
                                            adapter.setFriends(newFriends);
                                        }
                                        allFollowed = true;
                                        refreshGuideBackground();
                                        // Reports one tracer event per uid sent, matching the
                                        // single-follow report in onFollow.
                                        for (String value:followedUids){
                                            new BaseTracerImpl("shorts_followsuggest_profilemore").put("datatype", "2").put("action", "2")
                                                    .put("userid2", AccountManager.getInstance().getUid()).put("f_userid", value).report();
                                        }
                                    } else {
                                        showToast(R.string.network_unstable);
                                    }
                                }
                            });
                        }
                    });

                }


            }


        }
    }

    /**
     * Uids sent in the latest bulk follow; they are read back for reporting once the request
     * succeeds.
     */
    List<String> followedUids = new ArrayList<>();

    /**
     * The background reflects allFollowed, so call this after every recount.
     */
    final void refreshGuideBackground(){
        if (allFollowed){
            followGuideView.setBackgroundResource(R.drawable.bg_follow_guide_new);
        }else {
            followGuideView.setBackgroundResource(R.drawable.bg_unfollow_guide_new);
        }
    }
    @Override
    public void finish() {
        // hand the first topCount friends back to the caller
        int index = 0;
        List<AnchorFriend> topFriends = new ArrayList<AnchorFriend>();
        for(AnchorFriend u : friends){
            index ++;
            // With topCount 9 and 30 entries, index reaches 10 on the tenth entry and the loop
            // stops, so 9 entries are returned.
            if (index > topCount){
                break;
            }
            topFriends.add(u);

        }

        Intent result = new Intent();
        result.putParcelableArrayListExtra("topdatas",(ArrayList)topFriends);
        // hasFollowAll is set only when the last page has been reached and every loaded entry is
        // followed; otherwise the extra is absent.
        if (noMoreData && allFollowed) {
            result.putExtra("hasFollowAll", true);
        }
        // The result is RESULT_OK on every exit, the back button included.
        setResult(Activity.RESULT_OK,result);
        super.finish();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

     /**
      * EventBus delivers onEventMainThread handlers on the main thread; this updates the first
      * entry whose uid matches the event.
      */
     public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent event) {
        if (friends != null){
            if (friends.size() < 0){
                return;
            }
            for(int i = 0;i<friends.size();i++){
                AnchorFriend friend = friends.get(i);
                // Null entries are skipped, both here and in the recount below.
                if (friend != null && TextUtils.equals(friend.ainfo.uid,event.getUid())){
                    if (event.getFavored()) {
                        friend.state =1 ;
                    } else {
                        friend.state =0 ;
                    }
                    adapter.setFriends(friends);
                    allFollowed = true;
                    for (int j = 0; j < friends.size(); j++) {
                        AnchorFriend f = friends.get(j);
                        if (f != null && f.state == 0) {
                            allFollowed = false;
                        }
                    }
                    refreshGuideBackground();
                    // Stops after the first match, so a duplicate uid further on is not updated.
                    break;
                }
            }
        }
    }

}
