/*
 * Backs a list of a chat group's members by turning the group detail's member list into a flat
 * sequence of typed rows, each bound to one of three layouts. The items list is the state every
 * method shares. setGroupDetail and changeGroupDetail rebuild it, addAtAllItem puts an @all row at
 * its head, sortByRole regroups it after role changes or removals, and getView reads it by
 * position. In displayMode 2 a tap hands the chosen member to atItemListener. Otherwise the row's
 * follow, settings, avatar and name views route through onClick to chat, follow, admin or removal
 * actions, and their asynchronous results are applied on the main thread.
 */
package com.cmcm.letter.view.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.activity.GroupMemeberListActivity;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.view.RoundImageView;
import com.ixvatra.security.util.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberListAdapter extends BaseAdapter implements
        View.OnClickListener {
    /**
     * Rows in display order; getView picks the layout from each entry's type. The list is public,
     * so code that changes it from outside must call notifyDataSetChanged afterwards.
     */
    public List<MemeberListData> items = new ArrayList<MemeberListData>();
    GroupDetailBo groupDetail;
    /**
     * Copied from the group detail; getView compares it with each member's role to choose which
     * buttons appear, and the settings dialog receives it as the viewer's role.
     */
    private int myRole;
    public int displayMode = 1; // 1: grouped by role; other values: flat list,
                                // 2 picks a member on click
    Context context;
    public AtitemChoseListener atItemListener;

    /**
     * onClick casts this context to Activity for chat and dialogs, so it must be an Activity when
     * the interactive rows are used.
     */
    public GroupMemberListAdapter(Context context) {
        this.context = context;
    }

    public final void setGroupDetail(GroupDetailBo detailBo) {
        this.groupDetail = detailBo;
        // Stored before the rows are built because getView reads myRole while binding each member
        // row.
        myRole = groupDetail.mRoleInGroup;
        List<UserInfo> lstUserInfos = detailBo.mMemberList;
        // The cast requires mMemberList to be an ArrayList at runtime, otherwise this throws
        // ClassCastException before any row is built.
        DataController.getInstance().updateUserInfos(
                (ArrayList<UserInfo>) lstUserInfos, false);

        changeGroupDetail(lstUserInfos);
    }

    /**
     * Rebuilds the items; grouped by role when displayMode is 1.
     */
    public final void changeGroupDetail(List<UserInfo> lstUserInfos) {
        // Clearing also drops any @all row, so addAtAllItem has to be called again after each
        // rebuild.
        items.clear();
        if (displayMode == 1) {
            // Grouped mode inserts headers and then reorders by role; the flat branch keeps the
            // input order and adds no headers.
            addGroupedMembers(lstUserInfos);
        } else {
            addMemberItems(lstUserInfos);
        }
        notifyDataSetChanged();
    }

    /**
     * 无分组信息
     */
    private void addMemberItems(List<UserInfo> users) {

        for (int i = 0; i < users.size(); i++) {

            // The signed-in user's own entry is left out of the flat list, except when the host is
            // GroupMemeberListActivity, where every member is shown.
            if (!users.get(i).userId.equals(AccountManager.getInstance()
                    .getUid())
                    || (context instanceof GroupMemeberListActivity)) {
                items.add(new MemeberListData(2,
                        users.get(i)));
            }
        }
    }

    // Adds the @all row at the top if it is not there yet
    public final void addAtAllItem() {
        // contains works here because MemeberListData.equals treats any two non-member rows of the
        // same type as equal, so any existing type 6 row matches whatever count it holds.
        if (!items
                .contains(new MemeberListData(6, null))) {
            long time = ServiceConfigManager.getInstance(context).getAtTime(
                    groupDetail.mGroupUserInfo.userId,
                    AccountManager.getInstance().getUid());
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. When more than that has passed since
            // the stored @ time for this group and user, setAtCount is called before the count is
            // read.
            if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) {
                ServiceConfigManager.getInstance(context).setAtCount(
                        groupDetail.mGroupUserInfo.userId,
                        AccountManager.getInstance().getUid());
            }
            int count = ServiceConfigManager.getInstance(context).getAtCount(
                    groupDetail.mGroupUserInfo.userId,
                    AccountManager.getInstance().getUid());
            // Inserted at index 0 so the @all row sits above every header and member.
            items.add(0, new MemeberListData(6, count));
        }
        // Runs even when the row already existed, which costs only a redraw.
        notifyDataSetChanged();
    }

    // 分组
    private void addGroupedMembers(List<UserInfo> users) {
        int userSize = users.size();

        for (int i = 0; i < userSize; i++) {

            // Every owner gets its own header row, unlike admins and members, who share one header
            // per run.
            if (users.get(i).role == GroupDetailBo.ROLE_GROUP_OWNER) {
                items.add(new MemeberListData(3, null));
                items.add(new MemeberListData(2,
                        users.get(i)));
            } else if (users.get(i).role == GroupDetailBo.ROLE_GROUP_ADMIN) {
                // A header is added only when the previous user had a different role. For example,
                // roles admin, admin, member produce header 4, A1, A2, header 5, M1.
                if (i > 0
                        && users.get(i - 1).role == GroupDetailBo.ROLE_GROUP_ADMIN) {

                    items.add(new MemeberListData(2,
                            users.get(i)));
                } else {
                    items.add(new MemeberListData(4, null));
                    items.add(new MemeberListData(2,
                            users.get(i)));
                }
            } else if (users.get(i).role == GroupDetailBo.ROLE_GROUP_MEMBER) {

                if (i > 0
                        && users.get(i - 1).role == GroupDetailBo.ROLE_GROUP_MEMBER) {

                    items.add(new MemeberListData(2,
                            users.get(i)));
                } else {
                    items.add(new MemeberListData(
                            5, null));
                    items.add(new MemeberListData(2,
                            users.get(i)));
                }
            }
        }
        // sortByRole then discards these headers (their value is null) and rebuilds the list as
        // all owners, then all admins, then all members. The final order therefore does not depend
        // on how the input was ordered.
        sortByRole();
    }

    static final class AtAllHolder {
        TextView atAllNumberView;
    }

    /**
     * Caches every view of a member row. itemView is the row root, which takes the tap in mode 2.
     */
    static final class MemberHolder {
        RoundImageView avatarView;
        TextView nameView;
        ImageView setView;
        ImageView followView;
        ImageView ownerIconView;
        ImageView levelView;
        ImageView genderView;
        View divider;
        View itemView;
    }

    /**
     * Caches the single label of a role header layout.
     */
    static final class RoleHolder {
        TextView roleTextView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no row object; callers read rows through items directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are inserted or removed.
        return position;
    }

    public  interface AtitemChoseListener{

         void onItemChose(UserInfo userInfo);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only types 2 through 6 are handled; any other type falls through and returns convertView
        // unchanged, which may be null.
        int type = items.get(position).type;
        switch (type) {
            case 2:
                // The divider is hidden under the last member of a run. The short-circuit stops
                // items.get(position + 1) from running on the final row. For example, with [header
                // 3, owner, header 4, admin], the owner at position 1 is last because position 2
                // is a header.
                final boolean isLast = (position == items.size() - 1)
                        || (items.get(position + 1).type != 2);
                MemberHolder holder;
                MemeberListData data = items.get(position);
                // getViewTypeCount is not overridden, so the list treats all rows as one type and
                // may hand back a header or @all view here. The holder's class in the tag tells
                // whether the view can be reused.
                if (convertView == null || !(convertView.getTag() instanceof MemberHolder)) {
                    holder = new MemberHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member_user,
                            null);
                    holder.nameView = (TextView) convertView.findViewById(R.id.layout_member_username);
                    holder.avatarView = ((RoundImageView) convertView.findViewById(R.id.layout_member_user_avater));
                    holder.setView = ((ImageView) convertView.findViewById(R.id.img_member_user_set));
                    holder.followView = ((ImageView) convertView.findViewById(R.id.img_member_user_follow));
                    holder.levelView = ((ImageView) convertView.findViewById(R.id.layout_member_level));
                    holder.divider = convertView.findViewById(R.id.line_member_user);
                    holder.genderView = (ImageView) convertView.findViewById(R.id.layout_member_gender);
                    holder.ownerIconView = (ImageView) convertView.findViewById(R.id.layout_member_user_icon);
                    holder.itemView = convertView;

                    convertView.setTag(holder);
                } else {
                    holder = (MemberHolder) convertView.getTag();
                }
                // Member rows always carry a UserInfo, so this cast holds for type 2.
                final UserInfo user = (UserInfo) data.value;


                // Picking mode: the follow and settings buttons are hidden and the whole row
                // reports the member to atItemListener.
                if (displayMode == 2) {
                    holder.nameView.setText(user.userNickName);
                    holder.avatarView.setVirefiedType(user.verifyType);
                    holder.avatarView.loadImage(user.icon,
                            R.drawable.default_icon);
                    // The userId tag lets onClick find out which member's avatar or name was
                    // tapped.
                    holder.avatarView.setTag(user.userId);
                    holder.avatarView.setLabelSize(
                            DimenUtils.dpToPx(16.0F),
                            DimenUtils.dpToPx(16.0F));
                    holder.nameView.setTag(user.userId);
                    // The name is limited to the screen width minus 220 dp. On a 1080 px screen at
                    // density 3 that is 1080 - 660 = 420 px.
                    holder.nameView
                            .setMaxWidth(DimenUtils.getScreenWidth()
                                    - DimenUtils.dpToPx(220.0F));
                    context.getResources();
                    FollowAdapter.setLevelBadge(holder.levelView, user.level);
                    // DataDef.ONE shows the male icon and DataDef.ZERO the female icon; any other
                    // value hides the gender icon.
                    if (user.userSex == DataDef.ONE) {
                        holder.genderView.setVisibility(View.VISIBLE);
                        holder.genderView.setImageResource(R.drawable.ic_dialog_male);
                    } else if (user.userSex == DataDef.ZERO) {
                        holder.genderView.setVisibility(View.VISIBLE);
                        holder.genderView.setImageResource(R.drawable.ic_dialog_female);
                    } else {
                        holder.genderView.setVisibility(View.GONE);
                    }
                    // 显示是否group owner
                    if (user.role == GroupDetailBo.ROLE_GROUP_OWNER) {
                        holder.ownerIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.ownerIconView.setVisibility(View.GONE);
                    }
                    if (isLast) {
                        holder.divider.setVisibility(View.GONE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                    holder.setView.setVisibility(View.GONE);
                    holder.followView.setVisibility(View.GONE);

                    // A new listener is attached on every bind, so a recycled row never keeps the
                    // previous member.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            atItemListener.onItemChose(user);
                        }
                    });
                } else {
                    holder.nameView.setText(user.userNickName);
                    holder.avatarView.setVirefiedType(user.verifyType);
                    holder.avatarView.loadImage(user.icon,
                            R.drawable.default_icon);
                    holder.avatarView.setTag(user.userId);
                    holder.avatarView.setLabelSize(
                            DimenUtils.dpToPx(16.0F),
                            DimenUtils.dpToPx(16.0F));
                    holder.nameView.setTag(user.userId);
                    // The adapter itself handles these clicks; onClick tells avatar and name apart
                    // by view id and reads the userId tag.
                    holder.avatarView.setOnClickListener(this);
                    holder.nameView.setOnClickListener(this);
                    holder.nameView
                            .setMaxWidth(DimenUtils.getScreenWidth()
                                    - DimenUtils.dpToPx(220.0F));
                    context.getResources();
                    FollowAdapter.setLevelBadge(holder.levelView, user.level);
                    if (user.userSex == DataDef.ONE) {
                        holder.genderView.setVisibility(View.VISIBLE);
                        holder.genderView.setImageResource(R.drawable.ic_dialog_male);
                    } else if (user.userSex == DataDef.ZERO) {
                        holder.genderView.setVisibility(View.VISIBLE);
                        holder.genderView.setImageResource(R.drawable.ic_dialog_female);
                    } else {
                        holder.genderView.setVisibility(View.GONE);
                    }

                    // Status 50001 or 50008 shows the message icon, and onClick then opens a chat
                    // instead of sending a follow request.
                    if (user.followStatus == 50001
                            || user.followStatus == 50008
                            ) {
                        holder.followView.setImageResource(R.drawable.red_message);
                    } else {
                        holder.followView.setImageResource(R.drawable.follow);
                    }
                    // 显示是否group owner
                    if (user.role == GroupDetailBo.ROLE_GROUP_OWNER) {
                        holder.ownerIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.ownerIconView.setVisibility(View.GONE);
                    }
                    if (isLast) {
                        holder.divider.setVisibility(View.GONE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                    // The viewer's own row gets neither follow nor settings.
                    if (user.userId.equals(AccountManager.getInstance().getUid())) {
                        holder.setView.setVisibility(View.GONE);
                        holder.followView.setVisibility(View.GONE);
                    }
                    // 判断对当前user,当前user 能否设置，能否follow
                    else {
                        // The settings button appears only when myRole is non-negative and
                        // strictly less than the member's role. An equal or greater value, or a
                        // negative myRole, leaves just the follow button.
                        if (myRole >= user.role || myRole < 0) {
                            // The whole UserInfo goes into the tag so onClick can read its
                            // followStatus and role, and change them in place.
                            holder.followView.setTag(user);
                            holder.setView.setVisibility(View.GONE);
                            holder.followView.setVisibility(View.VISIBLE);
                            holder.followView.setOnClickListener(this);
                        } else {
                            holder.setView.setTag(user);
                            holder.setView.setOnClickListener(this);
                            holder.followView.setTag(user);
                            holder.followView.setOnClickListener(this);
                            holder.followView.setVisibility(View.VISIBLE);
                            holder.setView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                break;
            case 3:
            case 4:
            case 5:

                RoleHolder holderRole;
                MemeberListData roleData = items.get(position);
                // The same recycling check as for member rows, here for the header layout.
                if (convertView == null || !(convertView.getTag() instanceof RoleHolder)) {

                    holderRole = new RoleHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member_role,
                            null);
                    holderRole.roleTextView = ((TextView) convertView.findViewById(R.id.layout_member_role_txt));

                    convertView.setTag(holderRole);
                } else {
                    holderRole = (RoleHolder) convertView.getTag();
                }

                // The label follows the header type: 3 owner, 4 admin, 5 member.
                switch (roleData.type) {
                    case 3:
                        holderRole.roleTextView.setText(R.string.group_master);
                        break;
                    case 4:
                        holderRole.roleTextView.setText(R.string.group_admin);
                        break;
                    case 5:
                        holderRole.roleTextView.setText(R.string.group_member);
                        break;
                }
                break;
            case 6:
                AtAllHolder holderAtAll;
                MemeberListData atAllData = items.get(position);
                if (convertView == null || !(convertView.getTag() instanceof AtAllHolder)) {

                    holderAtAll = new AtAllHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_atall,
                            null);
                    holderAtAll.atAllNumberView = ((TextView) convertView.findViewById(R.id.layout_atall_number));

                    convertView.setTag(holderAtAll);
                } else {
                    holderAtAll = (AtAllHolder) convertView.getTag();
                }
                // Unboxes the Integer stored by addAtAllItem.
                int atCount = (int) atAllData.value;
                // The count is passed as a string argument to the at_all_last format resource.
                holderAtAll.atAllNumberView.setText(context.getString(R.string.at_all_last, atCount
                        + ""));

                // The row is tappable only while the count is above zero.
                if (atCount > 0) {
                    convertView.setClickable(true);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A placeholder user stands for everyone: userId "-1" and the
                            // localized "all" text as the nickname.
                            UserInfo user = new UserInfo();
                            user.userId = "-1";
                            user.userNickName =context.getString(R.string.all);
                            atItemListener.onItemChose(user);
                        }
                    });
                } else {
                    // Clearing both the flag and the listener stops a recycled view from keeping a
                    // click handler from a positive count.
                    convertView.setClickable(false);
                    convertView.setOnClickListener(null);
                }

                break;
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Branches on view id. The follow and settings views carry a UserInfo tag, while the name
        // and avatar carry a userId String.
        switch (v.getId()) {
            case R.id.img_member_user_follow:
                final UserInfo tag = (UserInfo) v.getTag();
                //如果是跟自己联系人 聊天
                if (tag.followStatus == 50001
                        || tag.followStatus == 50008) {
                    // Casts context to Activity, so this needs an Activity host.
                    LetterChatAct.startChat((Activity) context, 101, tag, 3);
                }else{
                    // followed is false when FollowAdapter.isTypeOne accepts the current status
                    // and true otherwise; it is passed unchanged to FollowCommonManager.follow.
                    boolean followed = FollowAdapter.isTypeOne(tag.followStatus) ? false
                            : true;
                    FollowCommonManager.follow(tag.userId, followed, new FollowCommonManager.FollowCommonCallBack() {
                        @Override
                        public void onSuccess(Object o, final boolean success) {
                            // The callback may arrive off the main thread, so the status change
                            // and the redraw are posted to it.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Changes the shared UserInfo in place, so the next bind of
                                    // this row shows the new icon: 50001 after success, 50009
                                    // otherwise.
                                    tag.followStatus = success ? 50001 : 50009;
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
                break;
            case R.id.img_member_user_set:

                final UserInfo tag1 = (UserInfo) v.getTag();

                // The dialog gets both roles to decide what it offers. Its callback delivers the
                // chosen action as an Integer.
                Dialog dlg = DialogUtils.createGroupMemberDialog((Activity) context, myRole,
                        tag1.role,new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object object) {
                        Integer type = (Integer) object;
                        // Action 1 toggles admin status; any other value removes the member.
                        if (type == 1) {
                            // Derived from the member's current role. For example, role 2 gives
                            // adminFlag 1, and on success role becomes 1 with the admin_added
                            // toast; role 1 gives adminFlag 0, and role becomes 2 with
                            // admin_remove.
                            final int adminFlag = tag1.role - 1;
                            GroupPresenter.getInstance().manageAdmin(
                                    groupDetail.mGroupUserInfo.userId,
                                    tag1.userId,
                                    adminFlag, new AsyncActionCallback() {
                                        @Override
                                        public void onResult(int result,
                                                             Object object) {
                                            Runnable widgetAction = null;
                                            // Result 1 is success, 8 shows the no-permission
                                            // toast, and anything else shows the network toast.
                                            // Each outcome is posted as a Runnable.
                                            if (result == 1) {
                                                widgetAction = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (adminFlag == 1) {
                                                            tag1.role = 1;
                                                            Toast.makeText(
                                                                    context,
                                                                    R.string.admin_added,
                                                                    Toast.LENGTH_LONG).show();
                                                        } else {
                                                            tag1.role = 2;
                                                            Toast.makeText(
                                                                    context,
                                                                    R.string.admin_remove,
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                        // Only the changed user is passed on, with the
                                                        // second argument true, unlike the false used when
                                                        // the whole list is loaded.
                                                        ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
                                                        userInfos.add(tag1);
                                                        DataController
                                                                .getInstance()
                                                                .updateUserInfos(
                                                                        userInfos,
                                                                        true);
                                                        // Re-sorting moves the member into its new role
                                                        // section. Headers are rebuilt, so an admin header
                                                        // disappears when no admins remain.
                                                        sortByRole();
                                                        notifyDataSetChanged();
                                                    }
                                                };
                                            } else if (result == 8) {
                                                widgetAction = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(
                                                                context,
                                                                R.string.no_permission_manage,
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                };
                                            } else {
                                                widgetAction = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(
                                                                context,
                                                                R.string.network_unstable,
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                };
                                            }
                                            MainThreadHandler.post(widgetAction);
                                        }
                                    });
                        } else {
                            // Removing an admin needs a confirmation dialog first; other members
                            // are removed at once.
                            if (tag1.role == GroupDetailBo.ROLE_GROUP_ADMIN) {
                                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
                                        context);
                                builder.setMessage(R.string.group_delete_member);
                                // Cancel only closes the dialog; no request is sent.
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                });
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        GroupPresenter.getInstance()
                                                .deleteMember(
                                                        groupDetail.mGroupUserInfo.userId,
                                                        tag1.userId,
                                                        new AsyncActionCallback() {
                                                            @Override
                                                            public void onResult(
                                                                    int result,
                                                                    Object object) {
                                                                Runnable widgetAction;
                                                                if (result == 1) {
                                                                    widgetAction = new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(
                                                                                    context,
                                                                                    R.string.member_removed,
                                                                                    Toast.LENGTH_LONG)
                                                                                    .show();
                                                                            // Matches the member row through
                                                                            // MemeberListData.equals, which for type 2 compares
                                                                            // the UserInfo objects.
                                                                            items.remove(new MemeberListData(
                                                                                    2,
                                                                                    tag1));

                                                                            // Passes the group id and the removed user's id to
                                                                            // DataController.setGroupSetting.
                                                                            DataController
                                                                                    .getInstance()
                                                                                    .setGroupSetting(
                                                                                            groupDetail.mGroupUserInfo.userId,
                                                                                            tag1.userId);
                                                                            // The member count and the detail's member list are
                                                                            // both updated so groupDetail stays consistent with
                                                                            // the rows shown.
                                                                            groupDetail.memberCount = groupDetail.memberCount - 1;
                                                                            groupDetail.mMemberList
                                                                                    .remove(tag1);
                                                                            // Rebuilds the headers, so a role section left empty
                                                                            // by the removal loses its header.
                                                                            sortByRole();
                                                                            notifyDataSetChanged();
                                                                        }
                                                                    };
                                                                } else {
                                                                    widgetAction = new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(
                                                                                    context,
                                                                                    R.string.network_unstable,
                                                                                    Toast.LENGTH_LONG)
                                                                                    .show();
                                                                        }
                                                                    };
                                                                }
                                                                MainThreadHandler
                                                                        .post(widgetAction);
                                                            }
                                                        });
                                    }
                                });

                                // Nothing is sent to the server until the positive button is
                                // pressed.
                                builder.createAndShow(true);
                            } else {
                                // The same removal flow as the confirmed branch above, without the
                                // confirmation step.
                                GroupPresenter
                                        .getInstance()
                                        .deleteMember(
                                                groupDetail.mGroupUserInfo.userId,
                                                tag1.userId,
                                                new AsyncActionCallback() {

                                                    @Override
                                                    public void onResult(
                                                            int result,
                                                            Object object) {
                                                        Runnable widgetAction;
                                                        if (result == 1) {
                                                            widgetAction = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(context,
                                                                            R.string.member_removed,
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                                    items.remove(new MemeberListData(
                                                                            2,
                                                                            tag1));
                                                                    DataController
                                                                            .getInstance()
                                                                            .setGroupSetting(
                                                                                    groupDetail.mGroupUserInfo.userId,
                                                                                    tag1.userId);
                                                                    groupDetail.memberCount = groupDetail.memberCount - 1;
                                                                    groupDetail.mMemberList
                                                                            .remove(tag1);
                                                                    sortByRole();
                                                                    notifyDataSetChanged();
                                                                }
                                                            };
                                                        } else {
                                                            widgetAction = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(
                                                                            context,
                                                                            R.string.network_unstable,
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                                }
                                                            };
                                                        }
                                                        MainThreadHandler
                                                                .post(widgetAction);
                                                    }
                                                });
                            }
                        }
                    }});

                dlg.show();
                break;

            case R.id.layout_member_username:
            case R.id.layout_member_user_avater:
                // A userId String set in getView; the viewer's own id opens nothing.
                String userId = (String) v.getTag();
                if(userId.equals(AccountManager.getInstance().getUid())){
                    return ;
                }
                // Opens the profile screen for the tapped member.
                AnchorAct.start(context,userId,null,0);
                break;
        }
    }

    public static final class MemeberListData {
        public MemeberListData(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public final boolean equals(Object o) {
            MemeberListData other = (MemeberListData) o;
            boolean equal = false;
            if (type != 2) {
                if (type == other.type) {
                    equal = true;
                }
            } else {
                equal = ((UserInfo) value).equals((UserInfo) other.value);
            }
            return equal;
        }

        int type;
        Object value;
    }

    // 按照role 排序
    final void sortByRole() {
        // Three passes over items build the new order: owners, then admins, then members, each
        // kept in its current relative order. Entries with a null value, the headers, are skipped
        // and rebuilt only in displayMode 1.
        List<MemeberListData> temps = new ArrayList<MemeberListData>();
        for(int i = 0; i < items.size();i++){
            if(items.get(i).value !=null&&((UserInfo)items.get(i).value).role == GroupDetailBo.ROLE_GROUP_OWNER){
                // An owner header is added before every owner, while admin and member headers are
                // added once, before the first row of their role.
                if (displayMode == 1) {
                    temps.add(new MemeberListData(
                            3, null));
                }
                temps.add(items.get(i));
            }
        }
        boolean isAdminAdd = false;
        for(int i = 0; i < items.size();i++){
            if(items.get(i).value !=null&&((UserInfo)items.get(i).value).role == GroupDetailBo.ROLE_GROUP_ADMIN){
                // isAdminAdd is set even outside mode 1, but it only matters for the header check.
                if (!isAdminAdd && displayMode == 1) {
                    temps.add(new MemeberListData(
                            4, null));
                }
                isAdminAdd = true;
                temps.add(items.get(i));
            }
        }

        boolean isMemberAdd = false;
        for(int i = 0; i < items.size();i++){
            if(items.get(i).value !=null&&((UserInfo)items.get(i).value).role == GroupDetailBo.ROLE_GROUP_MEMBER){
                if (!isMemberAdd && displayMode == 1) {
                    temps.add(new MemeberListData(
                            5, null));
                }
                isMemberAdd = true;
                temps.add(items.get(i));
            }
        }
        // Members whose role is none of the three constants are not copied to temps, so they
        // disappear from the list here.
        items.clear();
        items.addAll(temps);

    }
}
