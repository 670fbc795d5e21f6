/*
 * Builds the header of another user's profile page. It inflates layout_anc_personal_header, wires
 * the counters, top-fan icons, guardian icon and a horizontal strip of recommended anchors, and
 * routes taps to the matching screens. Top fans load through TopFansUtils when a host id is given.
 * Guardian data loads through a GuardinManager that reports back through the GuardinInterface
 * methods. The recommend strip fills only when messageHandler receives message 201, which also
 * stores the list that onClick checks before showing the strip. Several handlers cast context to
 * Activity, so the view must be created with an Activity context.
 */
package com.cmcm.user.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.contribution.TopContributionAct;
import com.cmcm.contribution.TopFansUtils;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.FavorActivity;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.guardin.GuardinInfoMessage;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.personal.activity.LiveRecordActivity;
import com.cmcm.user.recommend.view.adapter.RecommendViewAdapterNew;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;

import java.util.ArrayList;
import java.util.List;

public class AncPersonalHeaderLayout extends FrameLayout implements View.OnClickListener,
        GuardinManager.GuardinInterface {

    private Context  context               = null;
    private ViewGroup headerView            = null;

    private TextView followingNum          = null;
    private TextView fansNum               = null;
    private TextView replaysNum            = null;
    private ViewGroup fansLayout           = null;
    private ViewGroup followingLayout      = null;
    private ViewGroup replaysLayout       = null;

    private ViewGroup topFansLayout        = null;
    private ImageView toFansIcon           = null;
    private LinearLayout topIconLayout      = null;
    private RoundImageView topFanOne        = null;
    private RoundImageView topFanTwo        = null;
    private RoundImageView topFanThree      = null;
    private View           guardianLayout   = null;
    private RoundImageView guardianIcon     = null;

    private LinearLayout  recommendLayout   = null;
    private ImageView     recommendIcon     = null;
    private RecyclerView  recommendRecycler = null;
    private TextView recommendTitle  = null;
    private RecommendViewAdapterNew recommendAdapter = null;

    private TopFansUtils topFansUtils       = null;
    private AccountInfo  accountInfo        = null;
    private String hostId                   = null;

    private boolean loading = false;
    /**
     * Starts empty, so a fans tap opens the followers list until message 201 supplies
     * recommendations.
     */
    private java.util.List<AccountActionUtil.AnchorFriend> anchorFriends = new ArrayList<>();
    private GuardinManager guardinManager;

    RecommendViewAdapterNew.OnCardListener cardListener = new RecommendViewAdapterNew.OnCardListener() {
        @Override
        public void onAnchorClick() {

        }

        @Override
        public void onMoreClick() {}
    };

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public AncPersonalHeaderLayout(Context context, String hostId) {
        super(context);
        this.context = context ;
        this.hostId = hostId;

        // Inflated with no parent and then added, so the root's layout_ attributes are ignored and
        // FrameLayout's default params apply.
        headerView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.layout_anc_personal_header, null);
        addView(headerView);

        topFanOne = (RoundImageView) headerView.findViewById(R.id.img_top_fan_01);
        topFanTwo = (RoundImageView) headerView.findViewById(R.id.img_top_fan_02);
        topFanThree = (RoundImageView) headerView.findViewById(R.id.img_top_fan_03);
        topFansLayout = (ViewGroup) headerView.findViewById(R.id.layout_top_fans);

        toFansIcon = (ImageView) headerView.findViewById(R.id.img_to_fans);
        toFansIcon.setOnClickListener(this);
        topIconLayout = (LinearLayout) headerView.findViewById(R.id.top_icon_layout);
        topIconLayout.setOnClickListener(this);

        guardianLayout = headerView.findViewById(R.id.guardian_layout);
        guardianLayout.setOnClickListener(this);
        guardianIcon = (RoundImageView) headerView.findViewById(R.id.guardian_iv);
        guardianIcon.setOnClickListener(this);

        followingNum = (TextView) headerView.findViewById(R.id.txt_following_num);
        followingLayout = (ViewGroup) headerView.findViewById(R.id.layout_following);
        // Disabled views do not deliver clicks, so the following, fans and replays handlers stay
        // inactive until these layouts are enabled.
        followingLayout.setEnabled(false);
        followingLayout.setOnClickListener(this);
        fansNum = (TextView) headerView.findViewById(R.id.txt_fans_num);
        fansLayout = (ViewGroup) headerView.findViewById(R.id.layout_fans);
        fansLayout.setEnabled(false);
        fansLayout.setOnClickListener(this);
        replaysNum = (TextView) headerView.findViewById(R.id.txt_replays_num);
        replaysLayout = (ViewGroup) headerView.findViewById(R.id.layout_replays);
        replaysLayout.setEnabled(false);
        replaysLayout.setOnClickListener(this);

        // Looked up on this view rather than on headerView; this works only because headerView was
        // already added above.
        recommendLayout = (LinearLayout) findViewById(R.id.ll_recommend);
        recommendTitle = (TextView) findViewById(R.id.recommend_title);
        recommendIcon = (ImageView) findViewById(R.id.recommend_icon);
        recommendIcon.setOnClickListener(this);
        recommendRecycler = (RecyclerView) findViewById(R.id.recommend_recycler);

        // Without a host id the top-fan icons are not loaded and topFansUtils stays null.
        if (this.hostId != null) {
            topFansUtils = new TopFansUtils(topFansLayout, topFanOne, topFanTwo, topFanThree, guardianLayout);
            topFansUtils.loadTopFans(this.hostId);
        }

        // Always true in the constructor; the manager is built even when hostId is null, and it
        // reports back through this view's GuardinInterface methods.
        if (guardinManager == null) {
            guardinManager = new GuardinManager(hostId, 1);
            guardinManager.listener = this;
        }
        guardinManager.loadGuardInfo("");

        recommendAdapter = new RecommendViewAdapterNew(this.context, (byte) 0);
        recommendAdapter.onCardListener = cardListener;
        // Stops the strip from sending nested-scroll events to its parent, so it scrolls on its
        // own.
        recommendRecycler.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(this.context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendRecycler.setLayoutManager(manager);
        recommendRecycler.setAdapter(recommendAdapter);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guardian_layout:
            case R.id.guardian_iv:
                if (guardinManager != null) {
                    guardinManager.showGuardDialog(context, "");
                }
                break;
            case R.id.img_to_fans:
            case R.id.top_icon_layout:
                if (hostId != null) {
                    // Name and avatar are passed only when accountInfo is set; the host id alone
                    // is enough to open the ranking.
                    TopContributionAct.start(context, hostId, accountInfo != null ? accountInfo.nickName : null,
                            accountInfo != null ? accountInfo.headImgUrl : null, false);
                    new BaseTracerImpl("shorts_topfans_show").put("hostid", hostId).put("kid", 3).report();
                }
                break;
            case R.id.layout_following:
                FavorActivity.Companion.startOtherFollowing((Activity) this.context, accountInfo);
                break;
            case R.id.layout_fans:
                // The first tap shows the recommend strip when three things hold: friends are
                // loaded, the strip is hidden, and the user has not closed it for this host. Any
                // other tap opens the followers list. Example: after 201 delivers 3 friends, tap
                // one shows the strip and tap two opens followers.
                if (anchorFriends.size() > 0 && recommendLayout.getVisibility() != VISIBLE && !ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getProfileClose(hostId)) {
                    recommendLayout.setVisibility(VISIBLE);
                } else {
                    FavorActivity.Companion.startOtherFollowers((Activity) context, accountInfo);
                }
                break;
            case R.id.layout_replays:
                LiveRecordActivity.start(this.context, accountInfo);
                break;
            case R.id.recommend_icon:
                recommendLayout.setVisibility(GONE);
                // Stores the close per hostId, so later fans taps skip the strip and go straight
                // to followers.
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setProfileClose(hostId, true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onGuardError(String uid) {
        // An empty uid is ignored. Otherwise, while the activity is not finishing, the user's own
        // uid opens their own anchor page and any other uid opens that user's page.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (!((Activity) context).isFinishing()) {
            if (uid.equals(AccountManager.getInstance().getUid())) {
                AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
            } else {
                AnchorAct.start(context, uid, null, 16);
            }
        }
    }

    @Override
    public void onGuardInfoUpdated(GuardinInfoMessage.GuardInfoBean guardInfoBean) {
        if (guardInfoBean != null && guardianIcon != null) {
            // myGuard is read only when hasGuard is true; without a guard, or with an empty
            // avatar, the default head drawable is shown.
            if (guardInfoBean.hasGuard && !TextUtils.isEmpty(guardInfoBean.myGuard.avatar)) {
                guardianIcon.loadImage(guardInfoBean.myGuard.avatar, R.drawable.guardin_head_def);
            } else {
                guardianIcon.setImageResource(R.drawable.guardin_head_def);
            }
        }
    }

    @Override
    public void onGuardMessage(GuardinMsgContent msp) {

    }

    @Override
    public void onGuardMessageShown(GuardinMsgContent msg) {

    }

    @Override
    public void onGuardDialogClosed() {
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the view.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 201:
                    // Only arg1 == 1 with a non-empty list is used; other results leave the
                    // adapter and anchorFriends unchanged.
                    if (msg.arg1 == 1) {
                        List<AccountActionUtil.AnchorFriend> anchorFriends = (List<AccountActionUtil.AnchorFriend>) msg.obj;
                        if (anchorFriends != null && anchorFriends.size() > 0) {
                            AncPersonalHeaderLayout.this.anchorFriends = anchorFriends;
                            // Appends one extra entry with lastItemState 1 to the received list
                            // itself, so 3 friends reach the adapter as 4 items and anchorFriends
                            // also holds the extra one.
                            AccountActionUtil.AnchorFriend anchorFriend = new AccountActionUtil.AnchorFriend();
                            anchorFriend.lastItemState = 1;
                            anchorFriends.add(anchorFriend);
                            recommendAdapter.setFriends(anchorFriends);
                            recommendAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }

        }
    };

}
