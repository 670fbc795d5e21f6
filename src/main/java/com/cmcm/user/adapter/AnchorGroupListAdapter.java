/*
 * Shows a list of groups in a RecyclerView, one row per GroupDetailBo, and each row binds only the
 * group's avatar image. setGroups swaps in the caller's list and refreshes every row. Clicking an
 * avatar opens the group info screen when the entry's role is -1; otherwise it starts a group chat
 * using the group's UserInfo.
 */
package com.cmcm.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.activity.GroupInfoActivity;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class AnchorGroupListAdapter extends RecyclerView.Adapter {

    /**
     * The list starts empty so getItemCount works before setGroups is called. setGroups stores the
     * caller's list itself, and getItemCount throws if that list is null.
     */
    private List<GroupDetailBo> groups = new ArrayList<>();
    Context context;
    private LayoutInflater inflater;

    public AnchorGroupListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    // 绑定数据
    public final void setGroups(List<GroupDetailBo> videoDetailsList) {
        this.groups = videoDetailsList;
        notifyDataSetChanged();
    }

    // 管理内部视图缓存，这里把ViewHodler写到内部
    public class ViewHolder extends RecyclerView.ViewHolder {

        RoundImageView avatar;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.anchor_group_img);
        }
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }

    // 创建Item视图，加载xml布局文件
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = this.inflater.inflate(R.layout.item_anchor_group_list, null);
        ViewHolder viewHolder = new ViewHolder(inflate);
        return viewHolder;
    }

    // 在ViewHodler类里初始化子Item View并赋值
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates this ViewHolder type.
        ViewHolder holder = (ViewHolder) viewHolder;
        final GroupDetailBo bo = groups.get(position);
        holder.avatar.loadImage(bo.mGroupUserInfo.icon, R.drawable.default_group_avatar);
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (bo.role == -1) {
                    GroupInfoActivity.start(context, bo.mGroupUserInfo.userId, 1);
                } else {
                    // This is the UserInfo object stored in the GroupDetailBo, so the assignments
                    // below change it in place for later binds and clicks.
                    UserInfo info = bo.mGroupUserInfo;
                    info.userType = 4;
                    info.role = bo.mRoleInGroup;
                    info.memberCount = bo.memberCount;
                    // The context passed to the constructor must be an Activity, because the cast
                    // here throws ClassCastException on click otherwise.
                    LetterChatAct.startChat((Activity) context, 201, info, 1);
                }
            }
        });
    }
}
