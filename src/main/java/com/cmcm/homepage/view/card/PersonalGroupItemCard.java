/*
 * Renders a group entry card through both the ListView getView path and the RecyclerView path.
 * Both paths resolve the card data by position and then call bindGroup. bindGroup reads a
 * GroupDetailBo from the data to fill the avatar, first tag, live marker, member count and name,
 * and picks a background from the group's user id. A click opens the group info screen for
 * non-members, or starts a group chat otherwise. GroupViewHolder stores itself as its view's plain
 * tag when constructed, and bindGroup and the reuse check in getView both rely on that tag.
 */
package com.cmcm.homepage.view.card;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.activity.GroupInfoActivity;
import com.cmcm.letter.view.adapter.MyFamAdapter;
import com.cmcm.letter.view.chat.GroupTagLocalConfig;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;

public class PersonalGroupItemCard extends BaseCard {

    public int layoutType = 1;

    @Override
    public View getView(final int position, View convertView, String currentUid, final Context context) {
        View result;
        // Reuse depends on the plain tag being a GroupViewHolder, which the holder's constructor
        // sets.
        if (convertView != null && convertView.getTag() instanceof GroupViewHolder){//复用view
            result = convertView;
        } else {//新建view
            result = LayoutInflater.from(context).inflate(R.layout.item_anchor_group, null);
            // The new holder is not kept here because its constructor already tags the view with
            // itself, which is how bindGroup finds it.
            new GroupViewHolder(result);
        }

        // No range check here, so position must be inside the card list or List.get throws.
        final CardDataBO bo = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).get(position);

        bindGroup(result, bo, context);
        //记录当前bo
        cardData = bo;

        return result;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String currentUid) {
        int layoutId = R.layout.item_anchor_group;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The card is tagged under the card_id key, which is separate from the plain tag that the
        // holder sets, so both tags coexist on the view.
        view.setTag(R.id.card_id,this);
        return new GroupViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, final Context context, String currentUid) {
        if (holder == null ||holder.itemView == null) return;
        if (context == null) return;
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).size();
        // Only indexes inside the card list pass; anything else returns before binding.
        if (position < 0 || position > size - 1) return;
        CardDataBO bo = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).get(position);
        bindGroup(holder.itemView, bo, context);
    }

    private void bindGroup(View convertView, CardDataBO bo, final Context context) {
        // The plain tag is null for a view not built through GroupViewHolder, and then the method
        // returns without binding.
        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();

        if(bo == null || holder == null) return;

        // bo.data must be a GroupDetailBo, and its mGroupUserInfo must be non-null because it is
        // dereferenced below.
        final GroupDetailBo detail = (GroupDetailBo) bo.data;

        holder.avatar.loadImage(detail.mGroupUserInfo.icon, R.drawable.fam_default_avatar);
        // A null or empty tag list hides the tag label. Otherwise only the first tag is shown,
        // with its name looked up by id in the local tag config.
        if(detail.mTagList == null || detail.mTagList.size() <= 0){
            holder.tagText.setVisibility(View.GONE);
        } else {
            holder.tagText.setVisibility(View.VISIBLE);
            holder.tagText.setText(GroupTagLocalConfig.getInstance().getTagName(detail.mTagList.get(0).id));
        }
        if (detail.brdcst) {
            holder.liveText.setVisibility(View.VISIBLE);
        } else {
            holder.liveText.setVisibility(View.GONE);
        }
        // The count is turned into text by string concatenation; for example, 12 becomes "12".
        holder.numText.setText("" + detail.memberCount);
        holder.nameText.setText(detail.mGroupUserInfo.userNickName);

        // The background resource is chosen from the group's user id, so the same group always
        // gets the same background.
        holder.background.setBackgroundResource(MyFamAdapter.getRootBgRes(detail.mGroupUserInfo.userId));
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stranger goes to the group info screen. Otherwise the shared mGroupUserInfo
                // object is changed in place, getting type 4, the role and the member count,
                // before the chat opens. For the chat, the context must be an Activity or the cast
                // throws.
                if(detail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_STRANGER){
                    GroupInfoActivity.start(context, detail.mGroupUserInfo.userId, 1);
                } else {
                    UserInfo userInfo = detail.mGroupUserInfo;
                    userInfo.userType = 4;
                    userInfo.role = detail.mRoleInGroup;
                    userInfo.memberCount = detail.memberCount;
                    LetterChatAct.startChat(((Activity) context),
                            201, userInfo, 1);
                }
            }
        });
    }

    /**
     * Extends RecyclerView.ViewHolder so the same holder serves both the getView path and the
     * RecyclerView path.
     */
    static final class GroupViewHolder extends RecyclerView.ViewHolder{
        View background;
        RoundImageView avatar;
        TextView nameText;
        TextView tagText;
        TextView numText;
        TextView liveText;

        public GroupViewHolder(View view) {
            super(view);
            background = view.findViewById(R.id.item_anchor_group_bg);
            avatar = (RoundImageView) view.findViewById(R.id.item_anchor_group_img);
            nameText = (TextView) view.findViewById(R.id.group_name);

            tagText = (TextView) view.findViewById(R.id.group_tag);
            numText = (TextView) view.findViewById(R.id.group_num);
            liveText = (TextView) view.findViewById(R.id.my_fam_list_item_my_group_host_live);
            // Tagging the view with the holder here is what lets getView's reuse check and
            // bindGroup find the holder later.
            view.setTag(this);
        }
    }
}
