/*
 * Shows recommended users as rows with avatar, name, level, follower count, signature, live tag,
 * class badge and a selection check mark. getCount and getView read the public friends list
 * directly. Each AnchorFriend's state field drives the check mark, where 1 means checked, and a
 * tap on the follow area writes the new choice back to it, so the selection survives row
 * recycling. Each bind finds views with findViewById and uses no holder, and taps open the login
 * screen, a growth page or the user's profile.
 */
package com.cmcm.dynamic.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.ClassLevelUtil;

import java.util.ArrayList;
import java.util.List;

public class RecommendFollowAdapter extends BaseAdapter {

    /**
     * Callers fill and read this list directly; entries with state 1 are the checked ones.
     */
    public List<AccountActionUtil.AnchorFriend> friends = new ArrayList<AccountActionUtil.AnchorFriend>();

    Context context;

    public RecommendFollowAdapter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int arg0) {
        // No item or id is exposed, so callers work with friends directly.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.guide_follow_item, null);
        }

        // An out-of-range position returns the row unbound, keeping whatever a recycled view last
        // showed.
        if (convertView == null || position >= friends.size() || position < 0) {
            return convertView;
        }

        final AccountActionUtil.AnchorFriend fg = friends.get(position);
        if (fg == null) {
            return convertView;
        }
		final AccountInfo ainfo = fg.ainfo;

        // 头像
        RoundImageView headView = (RoundImageView) convertView
                .findViewById(R.id.guide_follow_avatar);
        headView.loadImage(ainfo.headImgUrl,
                R.drawable.default_icon);
        headView.setVirefiedType(ainfo.is_verified);

        // 昵称
        ((TextView) convertView.findViewById(R.id.guide_follow_name)).setText(StringUtil.formatName(ainfo.nickName));

        // 等级
		ImageView userLevelBg = (ImageView) convertView
									.findViewById(R.id.user_level_bg);

		userLevelBg.setImageResource(AccountInfo.getCommonsCode(
												ainfo.mUserLevel));

        TextView userLevelActiveNumTv = (TextView) convertView
											.findViewById(R.id.user_level_number);
        userLevelActiveNumTv.setText(String.valueOf(ainfo.mUserLevel));

        // 粉丝
        ((TextView) convertView.findViewById(R.id.guide_follow_fans)).setText(String
                .valueOf(ainfo.follower));

        // 描述
        ((TextView) convertView.findViewById(R.id.guide_follow_desc)).setText(AccountInfo
                .getSignOrDefault(context, ainfo.sign));

        // 直播中
        final TextView isLivingTag = ((TextView) convertView
                .findViewById(R.id.follow_live_tag));
        isLivingTag
                .setVisibility(ainfo.isLiving ? View.VISIBLE : View.GONE);

        // 选中状态
        ImageView checkedView = (ImageView) convertView
                .findViewById(R.id.following_checked);
        // State 1 shows the check mark; any other value makes it invisible while keeping its space
        // in the layout.
        if (fg.state == 1) {
            checkedView.setVisibility(View.VISIBLE);
        } else {
            checkedView.setVisibility(View.INVISIBLE);
        }

        // 等级标示
        View classLayout = convertView.findViewById(R.id.ll_class_level);
        ImageView classImg = (ImageView) convertView.findViewById(R.id.personal_class_img);
        TextView classNameTv = (TextView) convertView.findViewById(R.id.personal_class_name_tv);

        classLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAct.openPageHideClose(context,
                        ClassLevelUtil.buildGrowthIntroUrl(ainfo.uid), "");
            }
        });

        // A level of 0 hides the class badge; any other level shows its icon and name.
        if (ainfo.anchor_level == 0) {
            classLayout.setVisibility(View.GONE);
        } else {
            classLayout.setVisibility(View.VISIBLE);
            classImg.setImageResource(Commons.getLiveMeIconRes(ainfo.anchor_level, 1));
            classNameTv.setText(ainfo.anchor_level_name);
        }

        // 关注按钮
        View itemFollowBtn = convertView.findViewById(R.id.follow_area);
        // A fresh ItemValue on each bind keeps the tag in step with fg.state, so a recycled follow
        // area never carries another user's value.
        final FollowAdapter.ItemValue itemValue = new FollowAdapter.ItemValue();
        itemValue.followed = fg.state == 1;
        itemValue.uid = ainfo.uid;
        itemFollowBtn.setTag(itemValue);

        itemFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users are sent to login and the selection is left unchanged.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(),
                            2, 4);
                    return;
                }
                Object tag = v.getTag();
                if (null == tag
                        || !(tag instanceof FollowAdapter.ItemValue)) {
                    return;
                }
                FollowAdapter.ItemValue value = (FollowAdapter.ItemValue) tag;
                value.followed = !value.followed;
                // The check mark is looked up inside the tapped follow area, so it must be a
                // descendant of that view.
                ImageView checkedView = (ImageView) v
                        .findViewById(R.id.following_checked);
                checkedView.setVisibility(checkedView.getVisibility() != View.VISIBLE ? View.VISIBLE
                        : View.INVISIBLE);
				// 修改选择状态
				if (checkedView.getVisibility() == View.VISIBLE) {
					// fg.state is synced from the new visibility so the next bind of this row
					// shows the same choice; for example, a visible check that is tapped becomes
					// hidden and sets state to 0.
					fg.state = 1;
				} else {
					fg.state = 0;
				}
            }
        });


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				String uid = ainfo.uid;
				// Users without a uid open nothing when the row is tapped.
				if (TextUtils.isEmpty(uid)) {
					return;
				}
                AnchorAct.start(context, uid, null, 7);
            }
        });

        return convertView;
    }
}
