/*
 * Renders a profile-header card, either in a RecyclerView through createViewHolder and
 * bindViewHolder or in a list through getView; both paths end in bindFansData. The data for a
 * position is looked up in HomePageDataMgr's HOME_PAGE card list by index and must carry a
 * TopFansData object. bindFansData fills the following, fans and replay counts, the guardian
 * avatar, up to three top-fan avatars and an optional horizontal strip of recommended accounts. It
 * also stores the context, the data and the recommend layout in fields, and registers the card
 * itself as click listener, so onClick always acts on whatever was bound last. Follow and dismiss
 * actions on the recommendation strip are reported through trackFollowClick.
 */
package com.cmcm.homepage.view.card;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.contribution.TopContributionAct;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.FavorActivity;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.personal.activity.LiveRecordActivity;
import com.cmcm.user.recommend.view.adapter.RecommendViewAdapterNew;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UserUtils;
import com.torrovex.cmvideo.chat.request.result.IconListResult;

import java.util.List;

public class PersonalTopFansCard extends BaseCard implements View.OnClickListener {

    /**
     * Created lazily on the first qualifying bind and shared by every holder this card instance
     * binds; only its friend list changes afterwards.
     */
    private RecommendViewAdapterNew recommendAdapter;
    private Context context;
    private TopFansData fansData;

    public GuardinManager guardianManager;
    public LinearLayout recommendLayout = null;

    public RecommendViewAdapterNew.OnCardListener cardListener;

    /**
     * Public flags are set by the code that creates the card and are read on each bind:
     * showRecommend gates the recommendation strip, hideSection hides the top-fans and replay
     * sections.
     */
    public int cardStyle = 1;
    public boolean showRecommend = false;
    public boolean hideSection;

    PersonalTopFansCard() {}

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String from) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_anc_personal_header, parent, false);
        view.setTag(R.id.card_id, this);
        return new TopFansHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int index, Context context, String from) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }

        if (context == null) {
            return;
        }
        // The index is checked against the list size before it is read, so a stale position leaves
        // the holder showing its previous content instead of throwing.
        List<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, from);
        if (index < 0 || index > cards.size() - 1) {
            return;
        }
        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, from).get(index);
        View view = viewHolder.itemView;
        bindFansData(view, cardData, context);
    }

    private void bindFansData(View view, CardDataBO cardData, Context context) {
        TopFansHolder holder = (TopFansHolder) view.getTag();
        if (holder == null) {
            return;
        }
        // cardData.data must be a TopFansData; a null payload leaves the view untouched.
        TopFansData fansData = (TopFansData) cardData.data;
        if (fansData == null) {
            return;
        }
        // These fields are what onClick reads, so a click on any bound view uses the data and
        // context of the most recent bind.
        this.recommendLayout = holder.recommendLayout;
        this.context = context;
        this.fansData = fansData;

        // The strip needs more than three recommended friends and a known account; with exactly
        // three or fewer it is hidden.
        if (this.showRecommend && fansData != null && fansData.recommendData != null && fansData.accountInfo != null && fansData.recommendData.friends != null && fansData.recommendData.friends.size() > 3) {
            // The close flag is stored per profile uid once the user taps the recommend icon, so a
            // dismissed strip stays hidden on later binds for that profile.
            if(!ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getProfileClose(fansData.accountInfo.uid)) {
                //关注推荐逻辑
                recommendLayout.setVisibility(View.VISIBLE);
                // The adapter is created on the first bind of this card instance, and attached with a
                // horizontal layout manager to each holder's recycler once. Later binds reuse the
                // adapter and only replace its list.
                if (recommendAdapter == null) {
                    recommendAdapter = new RecommendViewAdapterNew(context, (byte) 0);
                    recommendAdapter.onCardListener = cardListener;
                    recommendAdapter.doFavorListener = new RecommendViewAdapterNew.DoFavorListener() {
                        // Only a successful follow is reported, with action "1" and the followed
                        // uid.
                        @Override
                        public void onFavorResult(boolean isSuccess, String uid) {
                            if (isSuccess) {
                              trackFollowClick("1", uid);
                            }
                        }
                    };
                }
                // Comparing the adapter avoids resetting the layout manager and adapter each time
                // a recycled holder is bound again.
                if (holder.recommendRecycler.getAdapter() != recommendAdapter) {
                    holder.recommendRecycler.setNestedScrollingEnabled(false);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    holder.recommendRecycler.setLayoutManager(layoutManager);
                    holder.recommendRecycler.setAdapter(recommendAdapter);
                }
                // Trims the list to showNum entries plus one marker item with lastItemState 1.
                // Example: 10 friends and showNum 5 gives 10 > 6, so the first five are kept and
                // the marker becomes the sixth. Because the trimmed list replaces friends, a later
                // bind sees 6 > 6 as false and does not trim or append again. Adding to a subList
                // writes through to the backing list.
                if( fansData.recommendData.friends.size() > fansData.recommendData.showNum + 1 && fansData.recommendData.showNum > 0){
                    List<AccountActionUtil.AnchorFriend> firstElements = fansData.recommendData.friends.subList(0,fansData.recommendData.showNum);
                    AccountActionUtil.AnchorFriend anchorFriend = new AccountActionUtil.AnchorFriend();
                    anchorFriend.lastItemState = 1;
                    firstElements.add(anchorFriend);
                    fansData.recommendData.friends = firstElements;

                }
                recommendAdapter.setFriends(fansData.recommendData.friends);
            }else{
                recommendLayout.setVisibility(View.GONE);
            }

        }else {
            recommendLayout.setVisibility(View.GONE);
        }


        // 粉丝数
        AccountInfo accountInfo = fansData.accountInfo;

        // The three count layouts start disabled in the holder and are enabled only here, so
        // without account info they stay unclickable.
        if (accountInfo != null) {
            holder.followingLayout.setEnabled(true);
            holder.followingCount.setText(
                    UserUtils.formatCount(accountInfo.following));
            holder.fansLayout.setEnabled(true);
            holder.fansCount.setText(UserUtils.formatCount(
                    accountInfo.follower));

            holder.replaysLayout.setEnabled(true);
            // The replay count is shown as a raw number, unlike the other two counts, which go
            // through UserUtils.formatCount.
            holder.replayCount.setText(accountInfo.replayCount + "");
        }

        //加载头像
        if (!TextUtils.isEmpty(fansData.guardianIconUrl)) {
            // A missing guardian URL falls back to the default icon, so a recycled view does not
            // keep the previous profile's guardian image.
            holder.guardianIcon.loadImage(fansData.guardianIconUrl, R.drawable.default_icon);
        } else {
            holder.guardianIcon.setImageResource(R.drawable.default_icon);
        }

        //设置贡献榜
        showTopFans(fansData.topFans, holder);
        //设置数据 共同点击 设置监听器
        holder.toFansImage.setOnClickListener(this);
        holder.topIconLayout.setOnClickListener(this);
        holder.guardianLayout.setOnClickListener(this);
        holder.guardianIcon.setOnClickListener(this);
        holder.followingLayout.setOnClickListener(this);
        holder.fansLayout.setOnClickListener(this);
        holder.replaysLayout.setOnClickListener(this);
        holder.recommendIcon.setOnClickListener(this);
    }



    /**
     * With no top fans the whole section stays visible but its icon row and caption are hidden,
     * and the guardian block is pinned to the parent's right edge; otherwise that rule is cleared
     * by setting it to 0 so the guardian block sits beside the icons.
     */
    private void showTopFans(List<IconListResult.Data> topFans, TopFansHolder holder) {
        View topIconLayout = holder.topFansLayout.findViewById(R.id.top_icon_layout);
        View topFanTv = holder.topFansLayout.findViewById(R.id.personal_top_fan_tv);
        if (topFans == null || topFans.size() <= 0) {
            topIconLayout.setVisibility(View.GONE);
            topFanTv.setVisibility(View.GONE);
            holder.topFansLayout.setVisibility(View.VISIBLE);

            if(holder.guardianLayout != null) {
                ((RelativeLayout.LayoutParams)holder.guardianLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }

        } else {
            holder.topFansLayout.setVisibility(View.VISIBLE);
            topIconLayout.setVisibility(View.VISIBLE);
            topFanTv.setVisibility(View.VISIBLE);

            if(holder.guardianLayout != null) {
                ((RelativeLayout.LayoutParams)holder.guardianLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            }

            // Size is at least one here; the default branch covers three or more fans, and only
            // the first three are shown. Each icon is tagged with its fan's uid.
            switch (topFans.size()) {
                case 1:
                    setParentVisible(holder.topFanIcon1, true);
                    setParentVisible(holder.topFanIcon2, false);
                    setParentVisible(holder.topFanIcon3, false);

                    holder.topFanIcon1.loadImage(topFans.get(0).face, R.drawable.default_icon);
                    holder.topFanIcon1.setTag(topFans.get(0).uid);
                    break;
                case 2:
                    setParentVisible(holder.topFanIcon1, true);
                    setParentVisible(holder.topFanIcon2, true);
                    setParentVisible(holder.topFanIcon3, false);
                    holder.topFanIcon1.setTag(topFans.get(0).uid);
                    holder.topFanIcon1.loadImage(topFans.get(0).face, R.drawable.default_icon);
                    holder.topFanIcon2.setTag(topFans.get(1).uid);
                    holder.topFanIcon2.loadImage(topFans.get(1).face, R.drawable.default_icon);
                    break;
                default:
                    setParentVisible(holder.topFanIcon1, true);
                    setParentVisible(holder.topFanIcon2, true);
                    setParentVisible(holder.topFanIcon3, true);
                    holder.topFanIcon1.setTag(topFans.get(0).uid);
                    holder.topFanIcon1.loadImage(topFans.get(0).face, R.drawable.default_icon);
                    holder.topFanIcon2.setTag(topFans.get(1).uid);
                    holder.topFanIcon2.loadImage(topFans.get(1).face, R.drawable.default_icon);
                    holder.topFanIcon3.setTag(topFans.get(2).uid);
                    holder.topFanIcon3.loadImage(topFans.get(2).face, R.drawable.default_icon);
                    break;
            }
        }

        // Runs after the branches above so that hideSection overrides whatever visibility they
        // set.
        if (hideSection) {
            holder.topFansLayout.setVisibility(View.GONE);
            holder.replaysLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the avatar's parent container instead of the image, so any frame or decoration
     * around the avatar is hidden with it. The parent is cast to ViewGroup.
     */
    private static void setParentVisible(View child, boolean visible) {
        if (child != null) {
            ViewParent parent = child.getParent();
            if (parent != null) {
                ((ViewGroup) parent).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view id; the context stored at bind time is cast to Activity
        // for the follow lists.
        switch (view.getId()) {
            case R.id.layout_following: // 关注
                //跳转到关注页面
                if (fansData != null) {
                    FavorActivity.Companion.startOtherFollowing((Activity) context, fansData.accountInfo);
                }
                break;
            case R.id.layout_fans: // 粉丝
                //跳转到粉丝页面
                FavorActivity.Companion.startOtherFollowers((Activity) context, fansData.accountInfo);
                break;
            case R.id.layout_replays:
                //跳转回放列表
                if (fansData != null) {
                    LiveRecordActivity.start(context, fansData.accountInfo);
                }
                break;
            case R.id.guardian_layout:
            case R.id.guardian_iv:
                if (guardianManager != null) {
                    // The dialog is shown only when a GuardinManager has been assigned from
                    // outside.
                    guardianManager.showGuardDialog(context, "");
                }
                break;
            case R.id.top_icon_layout:
            case R.id.img_to_fans:
                //跳转贡献榜
                if (fansData != null && fansData.accountInfo != null) {
                    // Opens the contribution ranking for the profile's uid, nickname and avatar,
                    // then reports a topfans event with kid 3.
                    TopContributionAct.start(context, fansData.accountInfo.uid, fansData.accountInfo.nickName, fansData.accountInfo.headImgUrl, false);
                    new BaseTracerImpl("shorts_topfans_show").put("hostid", fansData.accountInfo.uid).put("kid", 3).report();
                }
                break;
            case R.id.recommend_icon:
                // Hides the strip immediately and stores the per-uid close flag that bindFansData
                // checks, then reports action "2" for this profile.
                recommendLayout.setVisibility(View.GONE);
                if (fansData != null && fansData.accountInfo != null) {
                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setProfileClose(fansData.accountInfo.uid, true);
                    trackFollowClick("2", fansData.accountInfo.uid);
                }
                break;
        }
    }
    /**
     * Builds one event in which action is "1" for a successful follow from the strip and "2" for a
     * dismissal, userid2 is the signed-in user and f_userid is the other account.
     */
    private static void trackFollowClick(String action, String fuid) {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_followsuggest_profile");
        baseTracer.put("datatype", "2");
        baseTracer.put("action", action);
        baseTracer.put("userid2", AccountManager.getInstance().getUid());
        baseTracer.put("f_userid", fuid);
        baseTracer.report();
    }


    /**
     * Holds the header's views, looked up once per inflated item view.
     */
    public static class TopFansHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView followingCount = null; // 关注数量
        public TextView fansCount = null; // 粉丝数量
        public TextView replayCount = null;


        public ViewGroup fansLayout = null; // 粉丝lay
        public ViewGroup followingLayout = null; // 关注lay
        public ViewGroup replaysLayout = null;
        public ViewGroup topFansLayout = null;

        public ImageView toFansImage = null; // 贡献榜图标

        public RoundImageView guardianIcon;
        public View guardianLayout;
        public LinearLayout topIconLayout = null; // 贡献榜图标所在列表

        public RoundImageView topFanIcon1 = null; // 贡献榜头像1
        public RoundImageView topFanIcon2 = null; // 贡献榜头像2
        public RoundImageView topFanIcon3 = null; // 贡献榜头像3

        public LinearLayout recommendLayout;
        public TextView recommendTitle;

        public ImageView recommendIcon;
        public RecyclerView recommendRecycler;

        public TopFansHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            topFanIcon1 = itemView.findViewById(R.id.img_top_fan_01);
            topFanIcon2 = itemView.findViewById(R.id.img_top_fan_02);
            topFanIcon3 = itemView.findViewById(R.id.img_top_fan_03);

            topFansLayout = itemView.findViewById(R.id.layout_top_fans);
            toFansImage = itemView.findViewById(R.id.img_to_fans);
            topIconLayout = itemView.findViewById(R.id.top_icon_layout);
            guardianLayout = itemView.findViewById(R.id.guardian_layout);
            guardianIcon = itemView.findViewById(R.id.guardian_iv);

            followingCount = itemView.findViewById(R.id.txt_following_num);
            followingLayout = itemView.findViewById(R.id.layout_following);
            // The following, fans and replay layouts are disabled until bindFansData sees account
            // info.
            followingLayout.setEnabled(false);
            
            fansCount = itemView.findViewById(R.id.txt_fans_num);
            fansLayout = itemView.findViewById(R.id.layout_fans);
            fansLayout.setEnabled(false);

            replayCount = itemView.findViewById(R.id.txt_replays_num);
            replaysLayout = itemView.findViewById(R.id.layout_replays);
            replaysLayout.setEnabled(false);

            recommendLayout = itemView.findViewById(R.id.ll_recommend);
            recommendTitle = itemView.findViewById(R.id.recommend_title);
            recommendIcon  = itemView.findViewById(R.id.recommend_icon);
            recommendRecycler = itemView.findViewById(R.id.recommend_recycler);
            // bindFansData reads this plain tag to get the holder back from the item view.
            itemView.setTag(this);
        }
    }

    @Override
    public final View getView(int index, View convertView, final String from, Context context) {
        // A convertView is reused only when it already carries a TopFansHolder; anything else is
        // replaced by a fresh inflation with its own holder.
        if (convertView != null && convertView.getTag() instanceof TopFansHolder) {
            convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_anc_personal_header, null);
            convertView.setTag(new TopFansHolder(convertView));
        }
        // Unlike bindViewHolder, this path reads the index without a range check.
        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, from).get(index);
        bindFansData(convertView, cardData, context);
        // Stores the bound card in the cardData field after the view has been filled.
        this.cardData = cardData;
        return convertView;
    }

    /**
     * Payload stored in CardDataBO.data for this card; every field may be null, and each is
     * checked before use except topFans, which showTopFans treats as empty.
     */
    public static class TopFansData {
        public AccountInfo accountInfo;
        public List<IconListResult.Data> topFans;
        public String guardianIconUrl;
        public AccountActionUtil.RecomendFriendsData recommendData;
    }
}
