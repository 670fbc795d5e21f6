/*
 * Shows group members in RecyclerView cells, each with an avatar, a verification label and a badge
 * that only the group owner gets. The members list is read on each count and bind, and nothing in
 * this class adds to it. onCreateViewHolder inflates the cell and looks up its views once, and
 * onBindViewHolder fills them for each position.
 */
package com.cmcm.letter.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class GridMemberAdapter extends RecyclerView.Adapter{
	
	List<UserInfo> members = new ArrayList<>();
	private Context context;
	
	private LayoutInflater inflater;

	public GridMemberAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);

	}
	
	@Override public int getItemCount() {
		return members.size();
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = inflater.inflate(R.layout.item_info_member, null);
		return new ViewHolder(view);
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		ViewHolder holder = (ViewHolder) viewHolder;
		
		UserInfo member = members.get(position);
		
		holder.avatar.loadImage(member.icon, R.drawable.default_icon);
		holder.avatar.setVirefiedType(member.verifyType);
		// The verification label is set to a 16dp square on every bind.
		holder.avatar.setLabelSize(DimenUtils.dpToPx(16.0F), DimenUtils.dpToPx(16.0F));
		
		// The badge is set both ways because cells are recycled, so an owner's visible badge would
		// otherwise stay on a reused cell for a plain member.
		if (member.role == GroupDetailBo.ROLE_GROUP_OWNER) {
			holder.ownerBadge.setVisibility(View.VISIBLE);
		} else {
			holder.ownerBadge.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Looks up the avatar and badge views once per inflated cell so binds skip findViewById.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		RoundImageView avatar;
		ImageView ownerBadge;

		public ViewHolder(View itemView) {
			super(itemView);
			
			avatar = (RoundImageView) itemView.findViewById(R.id.group_info_member_img);
			ownerBadge = (ImageView) itemView.findViewById(R.id.group_info_member_icon);
		}
		
	}
}
