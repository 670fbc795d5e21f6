/*
 * Holds the views of one list row, looking up only the views that exist in the layout chosen for
 * its view type. Types 3 and 5 share the root, host and info lookups through findHostViews and
 * findInfoViews, and types 1 and 4 look up nothing. Every field a type does not look up stays
 * null, so binding code may touch only the fields of the type it was built for.
 */
package com.cmcm.letter.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;

public class MyFamViewHolder extends RecyclerView.ViewHolder {
    public View createButton;
    public View itemRoot;
    public RoundImageView hostImg;
    public View hostLive;
    public TextView groupName;
    public TextView groupTag;
    public TextView groupNum;
    public TextView activityTime;
    public ViewGroup imgList;
    public RoundImageView userImg1;
    public RoundImageView userImg2;
    public RoundImageView userImg3;
    public RoundImageView userImg4;
    public TextView recommendText;
    public TextView joinButton;
    public MyFamViewHolder(View itemView, int type) {
        super(itemView);
        if (type == 1) {


        } else if (type == 2) {
            // Type 2 needs only the create button.
            createButton = itemView.findViewById(R.id.my_fam_create_button);
        } else if (type == 3) {
            // Type 3 and type 5 layouts both need this root id, the two host ids and the
            // group_name, group_tag and group_num ids, because the same lookups serve both.
            itemRoot = itemView.findViewById(R.id.my_fam_list_item_my_group_root);
            findHostViews(itemView);
            findInfoViews(itemView);
            activityTime = (TextView) itemView.findViewById(R.id.group_activity_time);
            imgList = (ViewGroup) itemView.findViewById(R.id.group_img_list);
            // The adapter's member loop fills these four slots in order.
            userImg1 = (RoundImageView) itemView.findViewById(R.id.group_user_img_01);
            userImg2 = (RoundImageView) itemView.findViewById(R.id.group_user_img_02);
            userImg3 = (RoundImageView) itemView.findViewById(R.id.group_user_img_03);
            userImg4 = (RoundImageView) itemView.findViewById(R.id.group_user_img_04);
        } else if (type == 4) {

        } else if (type == 5) {
            itemRoot = itemView.findViewById(R.id.my_fam_list_item_my_group_root);
            findHostViews(itemView);
            findInfoViews(itemView);
            recommendText = (TextView) itemView.findViewById(R.id.group_recommend);
            joinButton = (TextView) itemView.findViewById(R.id.group_join_in);
        }
    }
    /**
     * findViewById gives null when the layout lacks the id, and the adapter's bindHost tolerates
     * that for these two views.
     */
    private void findHostViews(View itemView) {
        hostImg = (RoundImageView) itemView.findViewById(R.id.my_fam_list_item_my_group_host_img);
        hostLive = itemView.findViewById(R.id.my_fam_list_item_my_group_host_live);
    }
    private void findInfoViews(View itemView) {
        groupName = (TextView) itemView.findViewById(R.id.group_name);
        groupTag = (TextView) itemView.findViewById(R.id.group_tag);
        groupNum = (TextView) itemView.findViewById(R.id.group_num);
    }
}
