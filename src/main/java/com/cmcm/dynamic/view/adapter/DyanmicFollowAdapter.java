/*
 * Renders follow notifications, one row per MsgBO in the public items list, drawing from each
 * message's UserInfo. The caller fills that list and must call notifyDataSetChanged afterwards. A
 * row shows the avatar, an optional red dot, a shortened nickname, age, level, the time since the
 * last message and a follow toggle. Tapping the avatar or the row opens AnchorAct for that user
 * with the value 14. Tapping the toggle first checks login, then flips the follow state through
 * FollowCommonManager. Meanwhile the host activity shows a loading view if it is a BaseActivity.
 * On success the new status is written back into the UserInfo and the whole list is refreshed.
 */
package com.cmcm.dynamic.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.MsgBO;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class DyanmicFollowAdapter extends BaseAdapter {
    Context context;
    private boolean hideRedDot = false;
    /**
     * Held by reference and changed by the caller. getCount and getView read it directly, with no
     * copy.
     */
    public List<MsgBO> items;

    public DyanmicFollowAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList();
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        return null;
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return 0;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_notice_follow, (ViewGroup) null);
            holder.avatarView = (RoundImageView) convertView.findViewById(R.id.item_notice_head_img);
            holder.redDot = (TextView) convertView.findViewById(R.id.img_red_dot);
            holder.likeIcon = (ImageView) convertView.findViewById(R.id.item_notice_like);
            holder.genderAgeLayout = (RelativeLayout) convertView.findViewById(R.id.ll_gender_age);
            holder.ageText = (TextView) convertView.findViewById(R.id.txt_age);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_notice_name);
            holder.levelText = (TextView) convertView.findViewById(R.id.item_notice_level);
            holder.titleText = (TextView) convertView.findViewById(R.id.item_notice_title);
            holder.timeText = (TextView) convertView.findViewById(R.id.item_notice_time);
            holder.itemLayout = (FrameLayout) convertView.findViewById(R.id.item_notice_layout);
            holder.nameContainer = (LinearLayout) convertView.findViewById(R.id.notice_name_container);
            holder.followLayout = (LinearLayout) convertView.findViewById(R.id.following_follow_ll);
            holder.followIcon = (ImageView) convertView.findViewById(R.id.following_follow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A negative or out-of-range position, or a null message, returns the view without
        // rebinding it.
        if (holder == null || position < 0) {
            return convertView;
        }
        if (position > this.items.size() - 1) {
            return convertView;
        }
        MsgBO bo = this.items.get(position);
        if (bo == null) {
            return convertView;
        }
        // Read without a null check, so each message must carry a UserInfo. The reference is final
        // so the listeners below can capture it.
        final UserInfo n = bo.userInfo;
        holder.avatarView.loadImage(n.icon, R.drawable.default_icon);
        holder.avatarView.setVirefiedType(n.verifyType);
        holder.avatarView.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                AnchorAct.start(DyanmicFollowAdapter.this.context, n.userId, null, 14);
            }
        });
        // The dot appears with the text "1" for any message whose index is non-zero, unless
        // hideRedDot is set.
        if (bo.index == 0 || this.hideRedDot) {
            holder.redDot.setVisibility(View.GONE);
        } else {
            holder.redDot.setVisibility(View.VISIBLE);
            holder.redDot.setText("1");
        }
        // A null nickname is replaced in the model itself, so the truncation below and the title
        // string never see null.
        if (n.userNickName == null) {
            n.userNickName = "";
        }
        // Names longer than 10 characters are cut to 10 and get "..." added. For example
        // "abcdefghijkl" shows as "abcdefghij...", while a 10-character name shows unchanged.
        if (n.userNickName.length() > 10) {
            holder.nameText.setText(n.userNickName.substring(0, 10) + "...");
        } else {
            holder.nameText.setText(n.userNickName);
        }
        // An age of 0 or below hides the age text.
        if (n.age > 0) {
            holder.ageText.setText("" + n.age);
            holder.ageText.setVisibility(View.VISIBLE);
        } else {
            holder.ageText.setVisibility(View.GONE);
        }
        holder.levelText.setBackgroundResource(AccountInfo.getCommonsCode(n.level));
        holder.levelText.setText(String.valueOf(n.level));
        long curTime = System.currentTimeMillis();
        long lastMsgTime = n.lastMsgTime;
        // lastMsgTime is treated as milliseconds and the difference is turned into whole seconds.
        // A message 90,500 ms old gives 90.
        holder.timeText.setText(TimeUtil.formatElapsedSeconds((curTime - lastMsgTime) / 1000));
        // The icon and background reflect the current status in the UserInfo, which the follow
        // callback changes in place before refreshing.
        if (AccountInfo.isFollowTypeActive(n.followStatus)) {
            holder.followIcon.setImageResource(R.drawable.icon_list_following);
            holder.followIcon.setBackgroundResource(R.drawable.follow_gray_bg);
        } else {
            holder.followIcon.setImageResource(R.drawable.message_fans_follow_ic);
            holder.followIcon.setBackgroundResource(R.drawable.follow_yellow_bg);
        }
        holder.titleText.setText(BloodEyeApplication.getInstance().getString(R.string.letter_follow, n.userNickName));
        // One listener is shared by the follow button and the whole row, and it tells them apart
        // by view id.
        View.OnClickListener itemClick = new View.OnClickListener() {

            public final void onClick(View v) {
                switch (v.getId()) {
                    case R.id.following_follow_ll:
                        // Logged-out users are sent to the login screen with the arguments 2 and 4
                        // instead of following.
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 4);
                            return;
                        } else if (n != null && !TextUtils.equals(AccountManager.getInstance().getUid(), n.userId)) {
                            // The loading view is only shown, and later hidden, when the context
                            // is a BaseActivity.
                            if (!(DyanmicFollowAdapter.this.context == null || !(DyanmicFollowAdapter.this.context instanceof BaseActivity))) {
                                ((BaseActivity) DyanmicFollowAdapter.this.context).showLoading();
                            }
                            // Asks for the opposite of the current state: follow when not active,
                            // unfollow when active.
                            FollowCommonManager.follow(n.userId, !AccountInfo.isFollowTypeActive(n.followStatus), new FollowCommonManager.FollowCommonCallBack() {

                                // The hide call is posted to the main thread, so it works wherever
                                // this callback runs. Both success and failure hide the loading
                                // view.
                                public final void onSuccess(Object object, boolean isFollow) {
                                    MainThreadHandler.runOnMainThread(new Runnable() {

                                        public final void run() {
                                            if (!(DyanmicFollowAdapter.this.context == null || !(DyanmicFollowAdapter.this.context instanceof BaseActivity))) {
                                                ((BaseActivity) DyanmicFollowAdapter.this.context).hideLoading();
                                            }
                                        }
                                    });
                                    // The status is changed only when a response object came back.
                                    // It is flipped with isFollow, and the whole list is redrawn
                                    // on the main thread so the toggle icon updates.
                                    if (object != null) {
                                        n.followStatus = AccountInfo.toggleFollowType(n.followStatus, isFollow);
                                        MainThreadHandler.runOnMainThread(new Runnable() {

                                            public final void run() {
                                                DyanmicFollowAdapter.this.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }

                                public final void onFailure() {
                                    MainThreadHandler.runOnMainThread(new Runnable() {

                                        public final void run() {
                                            if (!(DyanmicFollowAdapter.this.context == null || !(DyanmicFollowAdapter.this.context instanceof BaseActivity))) {
                                                ((BaseActivity) DyanmicFollowAdapter.this.context).hideLoading();
                                            }
                                        }
                                    });
                                }
                            });
                            return;
                        } else {
                            return;
                        }
                    case R.id.item_notice_layout:
                        AnchorAct.start(DyanmicFollowAdapter.this.context, n.userId, null, 14);
                        return;
                    default:
                        return;
                }
            }
        };
        // The follow button and the row container share the same listener, which switches on the
        // view id.
        holder.followLayout.setOnClickListener(itemClick);
        holder.itemLayout.setTag(bo);
        holder.itemLayout.setOnClickListener(itemClick);
        return convertView;
    }

    class ViewHolder {
        RoundImageView avatarView;
        TextView ageText;
        FrameLayout itemLayout;
        TextView levelText;
        ImageView likeIcon;
        ImageView followIcon;
        LinearLayout followLayout;
        RelativeLayout genderAgeLayout;
        LinearLayout nameContainer;
        TextView nameText;
        TextView redDot;
        TextView timeText;
        TextView titleText;

        ViewHolder() {
        }
    }
}
