/*
 * Drives a ListView for a group-detail screen. Which rows appear, and in what order, comes from
 * the codes a caller puts in itemTypes, and every row binds fields of the shared public
 * groupDetail. getView picks a layout for each code and reuses convertView only when its tag holds
 * the matching holder class. Every clickable view uses this adapter as its listener. onClick
 * dispatches by view id to open the member, invite, tag or join-permission screens, to confirm
 * dissolving or leaving, or to toggle do-not-disturb and pinning. groupDetail must be set before
 * rows are drawn, and finishListener is called after a successful dissolve or quit.
 */
package com.cmcm.letter.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.activity.GroupInviteActivity;
import com.cmcm.letter.view.activity.GroupMemeberListActivity;
import com.cmcm.letter.view.activity.GroupQuaSetActivity;
import com.cmcm.letter.view.activity.GroupTagAct;
import com.cmcm.letter.view.chat.GroupTagLocalConfig;
import com.cmcm.letter.view.ui.MyRecylerView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.ixvatra.security.util.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Row-type codes stored in itemTypes; getView has one case for each of these six values.
     */
    private static final int TYPE_MEMBER = 1;
    private static final int TYPE_INVITE = 2;
    private static final int TYPE_TAG = 3;
    private static final int TYPE_QUA = 4;
    private static final int TYPE_BTN = 5;
    private static final int TYPE_NOTIFICATION = 6;
    /**
     * Shared by every row and by onClick; the toggles change isDisturb and isTop on this object in
     * place and then redraw.
     */
    public GroupDetailBo groupDetail;
    /**
     * Replaced with a new instance each time a member row is bound, so it points at the most
     * recently bound grid.
     */
    private GridMemberAdapter memberAdapter;
    /**
     * Column count of the member grid; it also caps the grid at two rows of members.
     */
    private int spanCount;
    /**
     * One entry per list row, in display order; getCount is just its size.
     */
    public List<Integer> itemTypes = new ArrayList<>();
    /**
     * Optional; called only in the success branch of the dissolve and quit callbacks.
     */
    public GroupFinishListener finishListener;

    public interface GroupFinishListener {
        void onFinish();
    }

    public GroupInfoAdapter(Context context) {
        this.context = context;

        // Number of 64dp cells that fit after a 24dp margin, using integer division. For example,
        // a 1080px screen at density 3 gives (1080 - 72) / 192 = 5 columns.
        spanCount = (DimenUtils.getScreenWidth() - DimenUtils.dp2px(24f)) / DimenUtils.dp2px(64f);
    }

    @Override
    public int getCount() {
        return itemTypes.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified only by position through itemTypes, so getItem returns null and
        // every id is 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getViewTypeCount is not overridden, so all rows share one recycle pool; that is why each
        // case checks the holder class on convertView's tag before reusing it.
        switch (itemTypes.get(position)) {
            case TYPE_MEMBER:
                // 成员列表
                MemberViewHolder holder;
                if (convertView != null && convertView.getTag() instanceof MemberViewHolder) {
                    holder = (MemberViewHolder) convertView.getTag();
                } else {
                    holder = new MemberViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_info_member, null);
                    holder.countText = (TextView) convertView.findViewById(R.id.txt_info_member_num);
                    holder.memberList = (MyRecylerView) convertView.findViewById(R.id.txt_info_member_list);
                    holder.layout = convertView.findViewById(R.id.layout_info_member);
                    holder.divider = convertView.findViewById(R.id.line_info_member_list);
                    // Captures the height from the inflated layout before any code changes it, so
                    // restoreMemberListHeight can undo a one-row shrink when this view is reused.
                    holder.defaultHeight = holder.memberList.getLayoutParams().height;

                    convertView.setTag(holder);
                }

                // A new layout manager and a new adapter are attached on every bind, so any span
                // change applies immediately.
                holder.memberList.setLayoutManager(new GridLayoutManager(context, spanCount));
                memberAdapter = new GridMemberAdapter(context);
                holder.memberList.setAdapter(memberAdapter);

                // 陌生人不显示分割线
                if (groupDetail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_STRANGER) {
                    holder.divider.setVisibility(View.GONE);
                }

                // 最多显示两行成员
                List<UserInfo> subMembers;
                // With spanCount 5: 12 members exceed 10, so only the first 10 are shown at
                // default height; 7 members exceed 5, so all are shown on two rows; 3 members fit
                // one row, and the grid is shrunk to a single 64dp cell height.
                if (groupDetail.mMemberList.size() > spanCount * 2) {
                    subMembers = groupDetail.mMemberList.subList(0, spanCount * 2);
                    restoreMemberListHeight(holder);
                } else if (groupDetail.mMemberList.size() > spanCount) {
                    subMembers = groupDetail.mMemberList;
                    restoreMemberListHeight(holder);
                } else {
                    subMembers = groupDetail.mMemberList;
                    ViewGroup.LayoutParams params = holder.memberList.getLayoutParams();
                    params.height = DimenUtils.dp2px(64f);
                    holder.memberList.setLayoutParams(params);
                }

                // The list is assigned directly, and the sublist in the first branch is a view
                // over mMemberList rather than a copy.
                memberAdapter.members = subMembers;
                memberAdapter.notifyDataSetChanged();
                memberAdapter.notifyDataSetChanged();

                // Shows the memberCount field rather than the list size, so it can be larger than
                // the number of avatars drawn.
                holder.countText.setText(groupDetail.memberCount + "");

                // set click listener
                holder.layout.setTag(groupDetail);
                holder.layout.setOnClickListener(this);
                break;
            case TYPE_INVITE:
                // 邀请入口
                InviteViewHolder inviteViewHolder;
                if (convertView != null && convertView.getTag() instanceof InviteViewHolder) {
                    inviteViewHolder = (InviteViewHolder) convertView.getTag();
                } else {
                    inviteViewHolder = new InviteViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_info_invite, null);
                    inviteViewHolder.inviteLayout = convertView.findViewById(R.id.layout_info_invite);

                    convertView.setTag(inviteViewHolder);
                }

                inviteViewHolder.inviteLayout.setTag(groupDetail);
                inviteViewHolder.inviteLayout.setOnClickListener(this);
                break;
            case TYPE_TAG:
                // 标签
                TagViewHolder tagViewHolder;
                if (convertView != null && convertView.getTag() instanceof TagViewHolder) {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                } else {
                    tagViewHolder = new TagViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_info_tag, null);
                    tagViewHolder.tagLayout = convertView.findViewById(R.id.layout_info_tag);
                    tagViewHolder.tagName = (TextView) convertView.findViewById(R.id.layout_info_name);

                    convertView.setTag(tagViewHolder);
                }

                // Only the first tag is shown, with its name looked up by id; an empty tag list
                // shows the placeholder string.
                if (groupDetail.mTagList.size() > 0) {
                    tagViewHolder.tagName.setText(GroupTagLocalConfig.getInstance().getTagName(groupDetail.mTagList.get(0).id));
                } else {
                    tagViewHolder.tagName.setText(R.string.group_tag_null);
                }

                tagViewHolder.tagLayout.setTag(groupDetail);
                tagViewHolder.tagLayout.setOnClickListener(this);
                break;
            case TYPE_QUA:
                // 入群权限
                QuaViewHolder quaViewHolder;
                if (convertView != null && convertView.getTag() instanceof QuaViewHolder) {
                    quaViewHolder = (QuaViewHolder) convertView.getTag();
                } else {
                    quaViewHolder = new QuaViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_info_qua, null);
                    quaViewHolder.qualityLayout = convertView.findViewById(R.id.layout_info_qua);
                    quaViewHolder.qualityText = (TextView) convertView.findViewById(R.id.tv_info_qua);

                    convertView.setTag(quaViewHolder);
                }

                // 0 shows the open-to-all text, 1 the friends-only text, and any other value the
                // closed text.
                if (groupDetail.invitepolicy == 0) {
                    quaViewHolder.qualityText.setText(R.string.group_apply_all);
                } else if (groupDetail.invitepolicy == 1) {
                    quaViewHolder.qualityText.setText(R.string.group_apply_friend);
                } else {
                    quaViewHolder.qualityText.setText(R.string.group_apply_none);
                }

                quaViewHolder.qualityLayout.setTag(groupDetail);
                quaViewHolder.qualityLayout.setOnClickListener(this);
                break;
            case TYPE_BTN:
                // 底部解散/退出按钮
                BottomBtnViewHolder btnViewHolder;

                if (convertView != null && convertView.getTag() instanceof BottomBtnViewHolder) {
                    btnViewHolder = (BottomBtnViewHolder) convertView.getTag();
                } else {
                    btnViewHolder = new BottomBtnViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_info_btn, null);
                    btnViewHolder.dismissButton = (TextView) convertView.findViewById(R.id.tv_info_dismiss);

                    convertView.setTag(btnViewHolder);
                }

                // Role 0 gets the dissolve label and any other role the quit label; onClick tests
                // the same condition, so the label and the action agree.
                if (groupDetail.mRoleInGroup == 0) {
                    btnViewHolder.dismissButton.setText(R.string.group_dismiss);
                } else {
                    btnViewHolder.dismissButton.setText(R.string.group_quit);
                }

                btnViewHolder.dismissButton.setTag(groupDetail);
                btnViewHolder.dismissButton.setOnClickListener(this);
                break;
            case TYPE_NOTIFICATION:
                // 群消息设置
                NotifiSetViewHolder notifiHolder;

                if (convertView != null && convertView.getTag() instanceof NotifiSetViewHolder) {
                    notifiHolder = (NotifiSetViewHolder) convertView.getTag();
                } else {
                    notifiHolder = new NotifiSetViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_info_notifi, null);
                    notifiHolder.notifyIcon = (ImageView) convertView.findViewById(R.id.img_info_notifi);
                    notifiHolder.topIcon = (ImageView) convertView.findViewById(R.id.img_info_top);

                    convertView.setTag(notifiHolder);
                }

                // A value of 1 shows the checked icon; any other value shows unchecked.
                if (groupDetail.isDisturb == 1) {
                    notifiHolder.notifyIcon.setImageResource(R.drawable.check_on);
                } else {
                    notifiHolder.notifyIcon.setImageResource(R.drawable.check_off);
                }

                if (groupDetail.isTop == 1) {
                    notifiHolder.topIcon.setImageResource(R.drawable.check_on);
                } else {
                    notifiHolder.topIcon.setImageResource(R.drawable.check_off);
                }

                // The tags carry the current 0/1 values, which onClick reads back to request the
                // opposite value (1 - value).
                notifiHolder.notifyIcon.setTag(groupDetail.isDisturb);
                notifiHolder.notifyIcon.setOnClickListener(this);
                notifiHolder.topIcon.setTag(groupDetail.isTop);
                notifiHolder.topIcon.setOnClickListener(this);
                break;
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so each listener registered in getView must sit on the view with
        // the matching id.
        switch (v.getId()) {
            case R.id.layout_info_member:
                // The context is cast to Activity, so the adapter must be built with an Activity;
                // 12 is passed through unchanged.
                GroupMemeberListActivity.start((Activity) context, groupDetail, 12);
                break;
            case R.id.layout_info_invite:
                // fam012 入口打开邀请好友页面
                BaseTracerImpl tracer012 = new BaseTracerImpl("shorts_fam012");
                // Reports the viewer's role as kid, with source 2.
                tracer012.put("kid",groupDetail.mRoleInGroup).put("source",2).report();
                GroupInviteActivity.launch(context, groupDetail);
                break;
            case R.id.layout_info_tag:
                // The view's tag is the same groupDetail object that getView set.
                GroupTagAct.start((Activity) context, (GroupDetailBo) v.getTag());
                break;
            case R.id.layout_info_qua:
                GroupQuaSetActivity.start((Activity) context, groupDetail);
                break;
            case R.id.tv_info_dismiss:
                // Captured in a local so the dialog lambdas act on the object as it was at click
                // time, even if the field is reassigned later.
                GroupDetailBo detail = groupDetail;
                if (groupDetail.mRoleInGroup == 0) {
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
                    builder.setMessage(R.string.group_dimiss_confirm);
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // fam013 解散群弹框展示 如果按钮为取消解散的弹框就是click=2 如果按钮解散这个弹框就是click=1
                        BaseTracerImpl shorts_fam013 = new BaseTracerImpl("shorts_fam013");
                        shorts_fam013.put("click",2).report();
                    });
                    // On OK, asks the presenter to dissolve the group. A callback type of 1 is
                    // treated as success: local messages are removed, click=1 is reported and the
                    // screen is told to finish. Any other type does nothing.
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> GroupPresenter.getInstance().dismissGroup(detail.mGroupUserInfo.userId, (type, data) -> {
                        if (type == 1) {
                            // 删除本地缓存
                            MsgPresenter.getInstance().removeGroupMsg(detail.mGroupUserInfo.userId);

                            BaseTracerImpl shorts_fam013 = new BaseTracerImpl("shorts_fam013");
                            shorts_fam013.put("click",1).report();
                            if (finishListener != null) {
                                finishListener.onFinish();
                            }
                        }
                    }));
                    builder.createAndShow(true);
                } else {
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
                    builder.setMessage(R.string.group_quit_confirm);
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // fam021 退出群弹框展示 如果按钮为取消退出的弹框就是click=2 如果按钮解散这个弹框就是click=1
                        BaseTracerImpl shorts_fam021 = new BaseTracerImpl("shorts_fam021");
                        shorts_fam021.put("click",2).report();
                    });
                    // The quit path removes the current account's uid from the group, then handles
                    // success the same way as dissolving.
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> GroupPresenter.getInstance().deleteMember(detail.mGroupUserInfo.userId, AccountManager.getInstance().getUid(), (type, data) -> {
                        if (type == 1) {
                            // 删除本地缓存
                            MsgPresenter.getInstance().removeGroupMsg(detail.mGroupUserInfo.userId);

                            BaseTracerImpl shorts_fam021 = new BaseTracerImpl("shorts_fam021");
                            shorts_fam021.put("click",1).report();
                            if (finishListener != null) {
                                finishListener.onFinish();
                            }
                        }
                    }));
                    builder.createAndShow(true);
                }
                break;
            case R.id.img_info_notifi:
                // 消息免打扰
                int disturb = (int) v.getTag();
                // Requests the flipped disturb value and keeps isTop as it is; local state changes
                // only after a success callback.
                GroupPresenter.getInstance().updateGroupPrefs(groupDetail.mGroupUserInfo.userId, 1 - disturb, groupDetail.isTop, (type, data) -> {
                    if (type == 1) {
                        BaseTracerImpl shorts_fam009 = new BaseTracerImpl("shorts_fam009");
                        // kid records the previous state: a previous value of 0 reports 1, and a
                        // previous value of 1 reports 2.
                        shorts_fam009.put("kid", 1 + disturb).report();
                        // Posted to the main thread because it changes adapter data and calls
                        // notifyDataSetChanged, which must run on the UI thread.
                        MainThreadHandler.post(() -> {
                            groupDetail.isDisturb = 1 - disturb;
                            notifyDataSetChanged();
                            LetterDispatcher.getInstance().putState(groupDetail.mGroupUserInfo.userId, groupDetail.isDisturb);
                            syncGroupDetail();
                        });
                    }
                });
                break;
            case R.id.img_info_top:
                // 消息置顶
                int isTop = (int) v.getTag();
                // Same flow as the disturb toggle, but flips isTop and keeps the current
                // isDisturb.
                GroupPresenter.getInstance().updateGroupPrefs(groupDetail.mGroupUserInfo.userId,
                        groupDetail.isDisturb, 1 - isTop, (status, data) -> {
                            // 置顶
                            if (status == 1) {
                                MainThreadHandler.post(() -> {
                                    groupDetail.isTop = 1 - isTop;
                                    LetterDispatcher.getInstance().putNotify(groupDetail.mGroupUserInfo.userId,
                                            groupDetail.isTop);
                                    notifyDataSetChanged();
                                    syncGroupDetail();
                                });
                            }
                        });
                break;
        }
    }

    /**
     * Hands the changed groupDetail to the presenter's cache after each successful toggle.
     */
    private void syncGroupDetail() {
        GroupPresenter.getInstance().cacheGroupDetail(groupDetail);
    }

    /**
     * Resets the grid to the height captured when the row was inflated.
     */
    private void restoreMemberListHeight(MemberViewHolder holder) {
        ViewGroup.LayoutParams params = holder.memberList.getLayoutParams();
        params.height = holder.defaultHeight;
        holder.memberList.setLayoutParams(params);
    }

    /**
     * Views cached per member row; defaultHeight is the grid's layout height from XML.
     */
    public static class MemberViewHolder {
        TextView countText;
        MyRecylerView memberList;
        View layout;
        View divider;
        int defaultHeight;
    }

    public static class InviteViewHolder {
        View inviteLayout;
    }

    public static class TagViewHolder {
        View tagLayout;
        TextView tagName;
    }

    public static class QuaViewHolder {
        View qualityLayout;
        TextView qualityText;
    }

    public static class BottomBtnViewHolder {
        TextView dismissButton;
    }

    public static class NotifiSetViewHolder {
        ImageView notifyIcon;
        ImageView topIcon;
    }
}
