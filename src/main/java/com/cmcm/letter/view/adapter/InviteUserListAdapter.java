/*
 * Lists users who can be invited into a group. addUsers appends batches and keeps a single
 * placeholder entry with id EMPTY_ITEM_ID at the end, which is drawn from a separate blank layout
 * under its own view type. Each real row shows the user's avatar, nickname, level and gender. Its
 * check icon shows whether the host activity's selection list contains that user. Tapping the
 * avatar or name opens that user's page unless it is the current account, and tapping the check
 * icon passes the user to memberChangeListener and then redraws.
 */
package com.cmcm.letter.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.activity.GroupFindFriendActivity;
import com.cmcm.letter.view.activity.GroupInviteActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请入群的用户列表Adapter
 */

public class InviteUserListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Handles selection changes; when null, a tap on the check icon is only reported and the list
     * is not redrawn.
     */
    public OnMemberDataChangeListener memberChangeListener;
    private Context context;
    private List<UserInfo> users;
    /**
     * Reassigned on every getView call, so only the value set within the current call is
     * meaningful.
     */
    private ViewHolder holder;

    public InviteUserListAdapter(Context context) {
        this.users = new ArrayList<>();
        this.context = context;
    }

    /**
     * Also removes the placeholder, so the next addUsers starts clean.
     */
    public final void clearUsers() {
        users.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        UserInfo user = users.get(position);
        // Type 1 is the placeholder and type 0 a real user; getViewTypeCount must stay at 2 to
        // match.
        if (TextUtils.equals(user.userId, EMPTY_ITEM_ID)) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfo user = users.get(position);
        if (TextUtils.equals(user.userId, EMPTY_ITEM_ID)) {
            // The placeholder is inflated fresh each time and gets no holder, so convertView
            // reaching the code below always belongs to type 0 and carries a ViewHolder.
            return LayoutInflater.from(context).inflate(R.layout.invite_user_list_fra_item_empty, null);
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.invite_member_list, null);
            holder = new ViewHolder();
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.group_invite_avater);
            holder.genderIcon = (ImageView) convertView.findViewById(R.id.group_invite_gender);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.member_check_in);
            holder.nickname = (TextView) convertView.findViewById(R.id.group_invite_nickname);
            holder.levelIcon = (ImageView) convertView.findViewById(R.id.group_invite_level);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.avatar.loadImage(user.icon, R.drawable.default_icon);
        holder.avatar.setVirefiedType(user.verifyType);
        // Leaves 174dp for the other views in the row. For example, a 1080px screen at density 3
        // gives 1080 - 522 = 558px.
        holder.nickname.setMaxWidth(DimenUtils.getScreenWidth() - DimenUtils.dp2px(174f));
        holder.nickname.setText(user.userNickName);

        // The avatar and nickname tags hold the userId for profile clicks; the check icon gets the
        // whole UserInfo instead.
        holder.avatar.setTag(user.userId);
        holder.nickname.setTag(user.userId);
        context.getResources();
        FollowAdapter.setLevelBadge(holder.levelIcon, user.level);

        // ONE shows the male icon, ZERO the female icon, and any other value hides the icon.
        if (user.userSex == DataDef.ONE) {
            // 男
            holder.genderIcon.setVisibility(View.VISIBLE);
            holder.genderIcon.setImageResource(R.drawable.ic_dialog_male);
        } else if (user.userSex == DataDef.ZERO) {
            holder.genderIcon.setVisibility(View.VISIBLE);
            holder.genderIcon.setImageResource(R.drawable.ic_dialog_female);
        } else {
            // 保密
            holder.genderIcon.setVisibility(View.GONE);
        }

        holder.avatar.setOnClickListener(this);
        holder.nickname.setOnClickListener(this);
        holder.checkIcon.setTag(user);
        // The selection lives in the host activity; any other context leaves this empty list, so
        // no row appears selected. contains relies on UserInfo.equals.
        List<UserInfo> selectedUsers = new ArrayList<>();
        if (context instanceof GroupInviteActivity) {
            selectedUsers = ((GroupInviteActivity) context).selectedUsers;
        } else if (context instanceof GroupFindFriendActivity) {
            selectedUsers = ((GroupFindFriendActivity) context).selectedList;
        }
        if (selectedUsers.contains(user)) {
            holder.checkIcon.setImageResource(R.drawable.group_select);
        } else {
            holder.checkIcon.setImageResource(R.drawable.group_unselect);
        }
        holder.checkIcon.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_invite_avater:
            case R.id.group_invite_nickname:
                String userId = (String) v.getTag();
                // Tapping your own avatar or name does nothing.
                if (userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                AnchorAct.start(context, userId, null, 0);
                break;
            case R.id.member_check_in:
                UserInfo userInfo = (UserInfo) v.getTag();
                if (memberChangeListener != null) {
                    memberChangeListener.onMemberChecked(userInfo);
                    // The redraw shows the listener's change to the activity's selection list.
                    notifyDataSetChanged();
                }
                // fam014 选择入群的
                BaseTracerImpl shorts_fam014 = new BaseTracerImpl("shorts_fam014");
                // tag reports tagType, which defaults to 1 unless the caller changes it.
                shorts_fam014.put("kid",2).put("tag",tagType).report();
                break;
            default:
                break;
        }

    }

    public int tagType = 1;



    /**
     * Marks the placeholder entry added at the end of the list.
     */
    private static String EMPTY_ITEM_ID = "empty_id";

    public final void addUsers(List<UserInfo> list) {
        if (list != null && list.size() > 0) {
            // Drops the old placeholder before appending so exactly one stays at the end. For
            // example, [A, B, empty] plus [C] becomes [A, B, C, empty]. A null or empty batch
            // changes nothing and adds no placeholder.
            if (users.size() > 0) {
                UserInfo lastUserInfo = users.get(users.size() - 1);
                if (TextUtils.equals(lastUserInfo.userId, EMPTY_ITEM_ID)) {
                    users.remove(lastUserInfo);
                }
            }

            users.addAll(list);
            //添加空白底部
            users.add(createEmptyUser());
            notifyDataSetChanged();
        }
    }

    /**
     * Only userId is set; getView never reads the other fields for this entry.
     */
    private static UserInfo createEmptyUser() {
        UserInfo userInfo = new UserInfo();
        userInfo.userId = EMPTY_ITEM_ID;
        return userInfo;
    }

    public static class ViewHolder {
        private RoundImageView avatar;
        private ImageView genderIcon;
        private ImageView checkIcon;
        private TextView nickname;
        private ImageView levelIcon;
    }

    public interface OnMemberDataChangeListener {
        void onMemberChecked(UserInfo userInfo);
    }

}
