/*
 * Renders one recommended-anchor row from a guide_follow_item layout, in list mode and in
 * RecyclerView mode. Both modes read the CardDataBO at a position from HomePageDataMgr and hand it
 * to bindFollowItem. That method fills in avatar, name, level, fan count, signature, live badge,
 * class level and follow state from the first friend in the card's FolPageFolBO. It also wires
 * three clicks: the class-level area opens a growth-intro page, the follow area toggles the follow
 * state (or asks for login), and the row opens the anchor's page.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.presenter.bo.follow.FolPageFolBO;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.ClassLevelUtil;

import java.util.ArrayList;

public class FollowRecListCard extends BaseCard {

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        View v = convertView;
        // The recycled view is reused only when its tag under the layout key is a String equal to
        // dataKey; a missing tag or a different key inflates a fresh row.
        if (v == null
                || !(v.getTag(R.layout.guide_follow_item) instanceof String)
                || !TextUtils.equals(dataKey, (String) v.getTag(R.layout.guide_follow_item))) {
            v = View.inflate(context, R.layout.guide_follow_item, null);

            // Records which dataKey the row was inflated for, which the reuse check above relies
            // on.
            v.setTag(R.layout.guide_follow_item, dataKey);
        }
        final CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        bindFollowItem(v, cardDataBO, context);
        return v;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.guide_follow_item, parent, false);
        // Tags the row with this card under R.id.card_id, so the item view can be traced back to
        // its card.
        v.setTag(R.id.card_id, this);
        return new FollowRecListCardHolder(v);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos, Context context, String dataKey) {
        if (holder == null || holder.itemView == null) return;
        if (context == null) return;

        CardDataBO cardDataBO;

        int maxSize;
        maxSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size() - 1;

        // Same bounds rule as list mode's caller must keep: pos must lie in 0 to size - 1; an
        // empty list gives maxSize -1 and skips binding.
        if (pos < 0 || (pos > maxSize)) {
            return;
        }
        cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(pos);
        bindFollowItem(holder.itemView, cardDataBO, context);
    }

    private void bindFollowItem(View rootView, CardDataBO mDataBO, final Context context) {
        // Rows whose data is null or is not a FolPageFolBO are left unbound, keeping whatever a
        // recycled view showed before.
        if (mDataBO == null || mDataBO.data == null) return;
        if (!(mDataBO.data instanceof FolPageFolBO)) {
            return;
        }
        FolPageFolBO data = (FolPageFolBO) mDataBO.data;
        ArrayList<AccountActionUtil.AnchorFriend> friends = data.friends;
        // Only the first friend is displayed, so the friends list must hold at least one entry.
        final AccountActionUtil.AnchorFriend anchorFriend = friends.get(0);
        if (anchorFriend == null) return;
        final AccountInfo info = anchorFriend.ainfo;
        RoundImageView headerIcon = (RoundImageView)rootView.findViewById(R.id.guide_follow_avatar);
        headerIcon.loadImage(info.headImgUrl, R.drawable.default_icon);
        headerIcon.setVirefiedType(info.is_verified);
        TextView nameTV = (TextView)rootView.findViewById(R.id.guide_follow_name);
        // Names longer than 10 characters are cut to their first 10 characters plus "...". For
        // example, a 12-character name becomes 10 characters followed by "...", while a
        // 10-character name is shown as is.
        nameTV.setText(info.nickName.length() > 10 ? info.nickName.substring(0, 10) + "..." : info.nickName);
        ImageView userLevelImage = (ImageView) rootView.findViewById(R.id.user_level_bg);
        // The level badge background comes from a resource id mapped from mUserLevel; the number
        // itself is drawn as text over it.
        int userLevelResId = AccountInfo.getCommonsCode(info.mUserLevel);
        userLevelImage.setImageResource(userLevelResId);
        TextView userLevelNumber = (TextView) rootView.findViewById(R.id.user_level_number);
        userLevelNumber.setText(String.valueOf(info.mUserLevel));

        TextView followFansTV = (TextView)rootView.findViewById(R.id.guide_follow_fans);
        followFansTV.setText(String.valueOf(info.follower));
        TextView followDescTV = (TextView)rootView.findViewById(R.id.guide_follow_desc);
        followDescTV.setText(AccountInfo.getSignOrDefault(context, info.sign));
        TextView followLiveId = (TextView)rootView.findViewById(R.id.follow_live_tag);
        if(info.isLiving) {
            followLiveId.setVisibility(View.VISIBLE);
        } else {
            followLiveId.setVisibility(View.GONE);
        }

        final ImageView followChecked = (ImageView)rootView.findViewById(R.id.following_checked);

        // A state of 1 means followed and shows the check mark; any other value hides it with
        // INVISIBLE, so the layout keeps its space.
        if(anchorFriend.state ==1)
            followChecked.setVisibility(View.VISIBLE);
        else
            followChecked.setVisibility(View.INVISIBLE);

        View classLevelLly = rootView.findViewById(R.id.ll_class_level);
        ImageView classLevelImg = (ImageView)rootView.findViewById(R.id.personal_class_img);
        TextView classLevelTv = (TextView)rootView.findViewById(R.id.personal_class_name_tv);
        // Opens the growth-intro page for this anchor's uid with an empty third argument.
        classLevelLly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAct.openPageHideClose(context, ClassLevelUtil.buildGrowthIntroUrl(info.uid), "");
            }
        });
        // An anchor_level of 0 hides the class-level area; any other level sets its background,
        // icon and title from that level.
        if(info.anchor_level ==0){
            classLevelLly.setVisibility(View.GONE);
        }else{
            classLevelLly.setBackgroundResource(Commons.getClassLevelBackground(info.anchor_level));
            classLevelLly.setVisibility(View.VISIBLE);
            classLevelImg.setImageResource(Commons.getLiveMeIconRes(info.anchor_level,1));
            classLevelTv.setText(Commons.getClassLevelTitleRes(info.anchor_level));
        }

        View followArea = rootView.findViewById(R.id.follow_area);
        FollowAdapter.ItemValue value = new FollowAdapter.ItemValue();
        // The follow area's tag carries the uid and the current followed flag, which the click
        // handler reads back and flips.
        value.followed = anchorFriend.state==1?true:false;
        value.uid = info.uid;
        followArea.setTag(value);
        // Logged-out users are sent to the login screen and nothing is toggled; logged-in users
        // flip the followed flag and the check mark together.
        followArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLogin = AccountManager.getInstance().isLoggedIn();
                if (!isLogin) {
                    LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(),2, 4);
                } else {
                    Object object = v.getTag();
                    if (object != null && object instanceof FollowAdapter.ItemValue) {
                        FollowAdapter.ItemValue itemValue = (FollowAdapter.ItemValue) object;
                        itemValue.followed = !itemValue.followed;
                        // The lookup starts at the clicked follow area, so following_checked must
                        // be inside follow_area for this to find it.
                        ImageView followChecked = (ImageView)v.findViewById(R.id.following_checked);
                        followChecked.setVisibility(followChecked.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        // The friend's state is written back from the new visibility, so a later
                        // rebind shows the toggled state. For example, state 1 gives a visible
                        // mark, a click hides it, and the state becomes 0.
                        anchorFriend.state = followChecked.getVisibility() == View.VISIBLE ? 1 : 0;
                    }
                }
            }
        });

        // A row click opens the anchor's page with source 7, but only when the uid is non-empty.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = info.uid;
                if (!TextUtils.isEmpty(uid)) {
                    AnchorAct.start(context, uid, null, 7);
                }
            }
        });
    }

    FollowRecListCard() {

    }

    public static class FollowRecListCardHolder extends RecyclerView.ViewHolder {
        public FollowRecListCardHolder(View itemView) {
            super(itemView);
        }
    }
}
